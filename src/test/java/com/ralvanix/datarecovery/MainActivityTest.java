/*
 * Checks the type list and the hand-off from it to the search screen. With storage mounted, the
 * list has nine rows, and the last shows the pdf label. Tapping row 2 starts SearchActivity with
 * type 3, whose title then shows R.string.type_movice.
 */
package com.ralvanix.datarecovery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvanix.datarecovery.google.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void pickingATypeOpensItsSearch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = main.getListView();
		assertEquals(9, list.getAdapter().getCount());
		assertEquals(main.getString(R.string.type_pdf), list.getAdapter().getItem(8));

		shadowOf(list).performItemClick(2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The row index plus one; 0 is only the fallback for a missing extra, so it would show
		// that nothing was sent.
		assertEquals(3, intent.getIntExtra("type", 0));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		assertEquals(main.getString(R.string.type_movice), ((TextView) search.findViewById(R.id.title)).getText().toString());
	}
}
