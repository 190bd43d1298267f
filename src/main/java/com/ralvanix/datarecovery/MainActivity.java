/*
 * Lists the recovery type labels and opens a search for the tapped one. The list leaves out entry
 * 0 of Recovery.typeNames, so row p maps back to index p + 1.
 */
package com.ralvanix.datarecovery;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MainActivity extends ListActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] types = new String[Recovery.typeNames.length - 1];
		for (int i = 1; i < Recovery.typeNames.length; i++) {
			types[i - 1] = getResources().getString(Recovery.typeNames[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, types));
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, SearchActivity.class);
		// This undoes the skipped entry: tapping row 0 sends type 1.
		intent.putExtra("type", position + 1);
		startActivity(intent);
	}
}
