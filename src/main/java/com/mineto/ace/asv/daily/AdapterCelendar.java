/*
 * Adapter that shows each string of a list in one TextView from the select_text_calendar layout,
 * coloured through HTML. setContentList must be called before the adapter is used, because
 * getCount and getView read the list directly. The text size is only stored and returned.
 */
package com.mineto.ace.asv.daily;

import android.app.Activity;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mineto.ace.asv.R;

import java.util.List;

public class AdapterCelendar extends BaseAdapter {

	protected List<String> contentList;
	protected Activity mainActivity;
	protected int textsize;

	public AdapterCelendar(Activity mainActivity) {
		super();
		this.mainActivity = mainActivity;
	}

	public List<String> getContentList() {
		return contentList;
	}

	public int getCount() {
		return contentList.size();
	}

	public Object getItem(int position) {
		return contentList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getTextsize() {
		return textsize;
	}

	

	public View getView(int position, View convertView, ViewGroup parent) {

		String cell = contentList.get(position);

		TextView tv;
		// Recycled views are reused as they are. The layout's root must be a TextView for either
		// cast to hold.
		if(convertView==null){
			tv = (TextView)LayoutInflater.from(mainActivity).inflate(R.layout.select_text_calendar, parent, false);
		}else{
			tv = (TextView)convertView;
		}
		
		// A cell longer than two characters shows only its part before the first space, in green,
		// so "12 note" shows "12". Shorter cells show whole in white. An empty cell clears any
		// text left on a recycled view.
		if (cell.length() > 0) {

			if (cell.length() > 2) {
				int index = cell.indexOf(" ");
				Spanned styled = Html
						.fromHtml("<font color='#00FF00'>"
								+ cell.substring(0, index)
								+ "</FONT>"
								);
				tv.setText(styled);
			} else {
				Spanned styled = Html.fromHtml("<font color='#ffffff'>" + cell
						+ "</FONT>");
				tv.setText(styled);
			}
		} else {
			tv.setText("");
		}

		return tv;
	}

	public void setContentList(List<String> contentList) {
		this.contentList = contentList;
	}

	public void setTextsize(int textsize) {
		this.textsize = textsize;
	}
}
