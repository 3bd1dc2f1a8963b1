/*
 * Debug screen that lists the popup IDs reported by the native config layer. Tapping a row asks
 * the engine to show that popup, then the screen closes.
 */
package com.ralvevia.gearpack.debug;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevia.gearpack.gearpackEngine;
import com.ralvevia.gearpack.gpJNIInterface;

public class PopupListActivity extends ListActivity {

	public static final String TAG = "PopupListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get all popup id
		String[] popupIdArray = gpJNIInterface.ConfigGetAllPopupID().split(",");
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, popupIdArray);
		setListAdapter(arrayAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The built-in row layout is a plain TextView, so the row's text is the popup ID itself.
		TextView t = (TextView)v;
		String popupId = t.getText().toString();
		Log.d(TAG, "selectedPopupId: " + popupId);
		gearpackEngine.getInstance().showUI(popupId, "popup", false, false);
		finish();
	}
	
}
