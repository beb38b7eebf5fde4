/*
 * Supplies an empty content list, so getCount returns 0 and an attached list shows no rows.
 */
package com.mineto.ace.asv;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An adapter with no rows, set to clear a list.
 */
public class BaseAdapterNull extends BaseAdapterNew {

	public BaseAdapterNull(Activity mainActivity) {
		super(mainActivity);
		setContentList(new ArrayList<String>());
	}
}
