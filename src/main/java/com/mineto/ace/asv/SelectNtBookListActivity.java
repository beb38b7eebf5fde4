/*
 * Lists the names in the new_volumes array and returns the tapped entry's book number to the
 * caller in a "key" extra with RESULT_OK. The return button instead ends with RESULT_CANCELED and
 * an empty intent.
 */
package com.mineto.ace.asv;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.Arrays;

public class SelectNtBookListActivity extends  ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volumelist);
		
		BaseAdapterNew baseAdapterNew = new BaseAdapterNew(this);
		baseAdapterNew.setContentList(Arrays.asList(getResources().getStringArray(R.array.new_volumes)));
		baseAdapterNew.setResourceId(android.R.layout.simple_list_item_1);
		
		setListAdapter(baseAdapterNew);
		setSelection(0);
		// Multiple choice mode is set, but a single tap ends the screen at once.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Button btnRtnFromVolume = findViewById(R.id.btnRtnFromVolume);
		btnRtnFromVolume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mIntent = new Intent();
				SelectNtBookListActivity.this.setResult(RESULT_CANCELED, mIntent);
				SelectNtBookListActivity.this.finish();
			}
		});
	}

	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Numbers continue after the entries of the old_volumes array. With 39 entries there,
		// position 0 gives "40". No zero padding is added here.
		String key = "" + (position + getResources().getStringArray(R.array.old_volumes).length + 1);
		
		Intent mIntent = new Intent();
		
		Bundle bundle = new Bundle();
		bundle.putString("key", key);
		mIntent.putExtras(bundle);
		SelectNtBookListActivity.this.setResult(RESULT_OK, mIntent);  
		SelectNtBookListActivity.this.finish();
	}
}
