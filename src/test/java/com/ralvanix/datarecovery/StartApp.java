/*
 * Runs the app's real entry path once and reports what it shows on standard output. It resolves
 * the launch intent from the package manager, builds whatever activity that intent names, and
 * lists its rows numbered from 1. It then taps the chosen row and builds SearchActivity from the
 * intent that tap started. Unlike the tests, this does not queue AsyncTask work, so the search
 * runs on its own. The main looper is idled every 20 ms until isStop is true, with no time limit.
 */
package com.ralvanix.datarecovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvanix.datarecovery.google.R;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app in its host here, Robolectric, as Android's launcher would, on mounted storage
 * (the folder -Dstorage, else an empty one), picks the row -Dpick (1 to 9, default 1) and prints
 * what the screens show. Not a test: run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		if (System.getProperty("storage") != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The unchecked cast only satisfies buildActivity's type; the class named by the launch
		// intent is taken to be an Activity.
		Activity main = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();

		ListView types = (ListView) main.findViewById(android.R.id.list);
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			System.out.println((i + 1) + ". " + types.getAdapter().getItem(i));
		}
		// -Dpick counts from 1, as the rows are printed, while the click position counts from 0.
		shadowOf(types).performItemClick(Integer.parseInt(System.getProperty("pick", "1")) - 1);

		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		while (!search.isStop()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One more idle delivers what the search posted as it finished, such as the dialog read
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Search: " + ((TextView) search.findViewById(R.id.title)).getText()
				+ ", found " + ((TextView) search.findViewById(R.id.find_num)).getText());
		for (Object data : search.getList()) {
			System.out.println("  " + ((DataStruct) data).file);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + ((TextView) dialog.findViewById(R.id.title)).getText()
				+ ": " + ((TextView) dialog.findViewById(R.id.ctx)).getText());
	}
}
