/*
 * Lists the names in the old_volumes array on a dialog-themed screen and returns the tapped
 * entry's number, zero-padded to two digits, in a "key" extra with RESULT_OK. The return button
 * ends the screen with RESULT_CANCELED instead.
 */
package com.mineto.ace.asv;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Arrays;

public class SelectOtBookListActivity extends  ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before setContentView so that the inflated layout is styled by it.
		setTheme(android.R.style.Theme_Dialog);
		setContentView(R.layout.volumelist);
		
		BaseAdapterNew baseAdapterNew = new BaseAdapterNew(this);
		baseAdapterNew.setContentList(Arrays.asList(getResources().getStringArray(R.array.old_volumes)));
		baseAdapterNew.setResourceId(android.R.layout.simple_list_item_1);
		
		setListAdapter(baseAdapterNew);
		setSelection(0);
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button btnRtnFromVolume = findViewById(R.id.btnRtnFromVolume);
		btnRtnFromVolume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();
				SelectOtBookListActivity.this.setResult(RESULT_CANCELED, mIntent);
				SelectOtBookListActivity.this.finish();
			}
		});
		Log.d("SelectOtBookListActivity","on create finished for SelectOtBookListActivity");
	}

	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		String key = "";
		// The key is the one-based position padded to two digits. Position 0 gives "01" and
		// position 9 gives "10", the same form the index stores in its book field.
		if(position+1>9){
			key = ""+(position+1);
		}else{
			key = "0"+(position+1);
		}
		
		Intent mIntent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		mIntent.putExtras(bundle);
		SelectOtBookListActivity.this.setResult(RESULT_OK, mIntent);  
		SelectOtBookListActivity.this.finish();
	}
}
