/*
 * Turns a list of verse-row strings into TextViews for a ListView. getView reuses or inflates a
 * row view, applies textsize when it is positive, then hands the string to
 * setListItemTextWithStyle. That method builds a spannable: it colours the leading chapter:verse
 * match and, when enabled, colours the red-letter words from redLetterMap and puts the favorite
 * drawable on the right. Set the public fields key, redLetterMap, favoriteDataHelper and the show
 * flags before rows are drawn. Subclasses override setListItemTextWithStyle to restyle rows and
 * call super first.
 */
package com.mineto.ace.asv;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mineto.ace.asv.favorite.FavoriteDataHelper;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * List adapter over verse rows such as "3:16 text". Each row is one TextView inflated from
 * resourceId. The "chapter:verse" head is coloured, red-letter words are coloured red and a
 * favorite verse shows the favorite icon.
 */
public class BaseAdapterNew extends BaseAdapter {

	/**
	 * getCount and getItem read this list directly, so it must be set through setContentList
	 * before the adapter is attached to a list.
	 */
	protected List<String> contentList;
	protected Activity mainActivity;
	/**
	 * Zero, the default, leaves the text size from the inflated layout untouched.
	 */
	protected int textsize;
	protected int resourceId = R.layout.select_text;
	/**
	 * The "chapter:verse" head of a row.
	 */
	protected Pattern chapterPattern = Pattern.compile("(\\d+):(\\d+)");

	public FavoriteDataHelper favoriteDataHelper;
	public boolean showFavoriteIcon = false;
	public boolean showRedLetter = false;
	/**
	 * Two-digit book key of the rows, used for the favorite look-up.
	 */
	public String key;
	/**
	 * "chapter:verse" to the red words of that verse, several joined by "###".
	 */
	public Map<String, String> redLetterMap;

	public BaseAdapterNew(Activity mainActivity) {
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

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		// A recycled view is reused as is. Its text and drawable are always reset below, so no
		// styling from the row it showed before stays behind.
		if (convertView == null) {
			tv = (TextView) LayoutInflater.from(mainActivity).inflate(resourceId, parent, false);
		} else {
			tv = (TextView) convertView;
		}
		if (textsize > 0) {
			tv.setTextSize(textsize);
		}
		setListItemTextWithStyle(contentList.get(position), tv);
		return tv;
	}

	protected void setListItemTextWithStyle(CharSequence text, TextView tv) {
		String row = text.toString();
		SpannableStringBuilder sb = new SpannableStringBuilder(row);
		// The icon stays 0 unless a favorite is found. Passing 0 also clears a favorite drawable
		// left on a recycled view.
		int icon = 0;
		Matcher mat = chapterPattern.matcher(row);
		// lookingAt needs the match at the start of the row, not over the whole row. For "3:16
		// text" it ends at 4, with group(1) "3" and group(2) "16". A row that does not start with
		// digits gets no colour and no icon.
		if (mat.lookingAt()) {
			sb.setSpan(new ForegroundColorSpan(Color.rgb(0x33, 0xCC, 0x33)), 0, mat.end(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			String head = mat.group();
			if (showRedLetter && redLetterMap != null && redLetterMap.containsKey(head)) {
				for (String red : redLetterMap.get(head).split("###")) {
					// The search starts at mat.end(), so a red word is never matched inside the
					// chapter:verse head. Only the first occurrence of each red word after the
					// head is coloured.
					int index = row.indexOf(red, mat.end());
					if (index > -1) {
						sb.setSpan(new ForegroundColorSpan(Color.RED), index, index + red.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}
				}
			}
			if (showFavoriteIcon && favoriteDataHelper != null
					&& favoriteDataHelper.isFavorite(key, mat.group(1), mat.group(2))) {
				icon = R.drawable.favorite;
			}
		}
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
		tv.setText(sb);
	}

	public void setContentList(List<String> contentList) {
		this.contentList = contentList;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setTextsize(int textsize) {
		this.textsize = textsize;
	}
}
