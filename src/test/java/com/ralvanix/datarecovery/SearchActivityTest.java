/*
 * Drives SearchActivity over files written under the mounted external storage directory. It checks
 * which files a search keeps, the rows of three that show them, selection, recovery into
 * datarcvy/<type label>, leaving, and the storage look-ups. AsyncTask work is queued in tasks
 * instead of being run, so each test decides when it runs: start opens the screen and leaves the
 * work queued, while search opens it and runs the work to the end. Going by the labels asserted
 * below, type 1 is the image search and type 7 the text search.
 */
package com.ralvanix.datarecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvanix.datarecovery.google.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchActivityTest {
	// The searcher's and the recovery's background work, run when the test says so.
	private final List<Runnable> tasks = new ArrayList<Runnable>();
	private File root;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// From here on, every AsyncTask executed is only appended to tasks; nothing runs until
		// runTasks.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		root = Environment.getExternalStorageDirectory();
	}

	/**
	 * Runs queued work until a pass ends with the queue empty. A task, or a main-looper message
	 * handled here, may queue more work, such as a new search after stop, so one pass is not
	 * enough.
	 */
	private void runTasks() {
		do {
			while (!tasks.isEmpty()) {
				tasks.remove(0).run();
			}
			// Searcher.cancel(true) interrupts the thread that ran it: this one.
			Thread.interrupted();
			// Delivers what the background work posted to the main thread, such as its completion
			// callbacks.
			shadowOf(Looper.getMainLooper()).idle();
		} while (!tasks.isEmpty());
	}

	private SearchActivity start(int type) {
		return Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("type", type)).setup().get();
	}

	private SearchActivity search(int type) {
		SearchActivity activity = start(type);
		runTasks();
		return activity;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private String dialogText() {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ctx);
	}

	/**
	 * Creates the file and any missing parent folders under root, with the path text as its
	 * content, so a copy can later be matched against its source's path.
	 */
	private File file(String path) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(path.getBytes());
		out.close();
		return f;
	}

	/**
	 * Writes a size by size red picture with one blue pixel at (0, 0) unless oneColour is set: PNG
	 * for a .png path, otherwise JPEG at quality 100.
	 */
	private File picture(String path, int size, boolean oneColour) throws Exception {
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		if (!oneColour) {
			bm.setPixel(0, 0, Color.BLUE);
		}
		// file() first writes the path text; the stream below truncates it and replaces it with
		// the image.
		File f = file(path);
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		return f;
	}

	/**
	 * Returns the view with id image in list row row. Measuring the list and laying it out at 480
	 * by 800 is what gives it row views to return.
	 */
	private View cell(SearchActivity activity, int row, int image) {
		ListView lv = (ListView) activity.findViewById(R.id.listview);
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(row).findViewById(image);
	}

	private void selectAll(SearchActivity activity) {
		// Item i sits in row i / 3, column i % 3; item 4, for example, is the second image of row
		// 1.
		for (int i = 0; i < activity.getList().size(); i++) {
			cell(activity, i / 3, new int[] { R.id.image1, R.id.image2, R.id.image3 }[i % 3]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void recover(SearchActivity activity) {
		activity.findViewById(R.id.recovery).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		runTasks();
	}

	@Test
	public void searchFindsHiddenPicturesAndReportsCount() throws Exception {
		// The .nomedia file marks DCIM/thumbs as hidden, so a.png counts although its name has no
		// leading dot; .b.jpg counts for its dot.
		file("DCIM/thumbs/.nomedia");
		picture("DCIM/thumbs/a.png", 200, false);
		picture("DCIM/.b.jpg", 200, false);

		SearchActivity activity = search(1);

		assertEquals(string(R.string.type_image), text(activity.getWindow().getDecorView(), R.id.title));
		assertEquals("2", text(activity.getWindow().getDecorView(), R.id.find_num));
		assertEquals(1, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals(string(R.string.search_17) + 2 + string(R.string.search_18), dialogText());
		assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
	}

	@Test
	public void searcherTakesMatchingNamesInHiddenFoldersAndDotNamesElsewhere() throws Exception {
		// In notes, which .nomedia hides, a.txt and .b.TXT match whatever the case of the
		// extension, while c.doc does not. The .cache folder is hidden by its own dot. In plain,
		// only the dot name .e.txt counts, and g.txt at the root does not count at all.
		file("notes/.nomedia");
		file("notes/a.txt");
		file("notes/.b.TXT");
		file("notes/c.doc");
		file(".cache/d.txt");
		file("plain/.e.txt");
		file("plain/f.txt");
		file("g.txt");

		SearchActivity activity = search(7);

		List<String> names = new ArrayList<String>();
		for (Object o : activity.getList()) {
			names.add(((DataStruct) o).name);
		}
		// Sorted so that the check does not depend on the order the files were found in.
		names.sort(null);
		assertEquals("[.b.TXT, .e.txt, a.txt, d.txt]", names.toString());
		// Rows of three: four files make a full row and a row of one.
		assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
		// The empty second slot of the last row is hidden but still takes its space.
		assertEquals(View.INVISIBLE, ((View) cell(activity, 1, R.id.image2).getParent()).getVisibility());
	}

	@Test
	public void searcherLeavesOutPicturesOfOneColourOrTooSmall() throws Exception {
		file("pics/.nomedia");
		// A picture 160 pixels square is kept and one of 159 is dropped, so the size limit lies
		// between them. flat.png is dropped for having one colour, and broken.jpg is dropped
		// because it holds only text.
		picture("pics/good.png", 160, false);
		picture("pics/flat.png", 200, true);
		picture("pics/small.png", 159, false);
		file("pics/broken.jpg");

		SearchActivity activity = search(1);

		assertEquals(1, activity.getList().size());
		assertEquals("good.png", ((DataStruct) activity.getList().get(0)).name);
	}

	@Test
	public void stopStopsTheSearchAndPressedAgainSearchesAnew() throws Exception {
		file("a/.x.txt");
		// This uses start, not search: the background work stays queued, so the screen is still
		// searching and the stop control shows R.string.search_6.
		SearchActivity activity = start(7);
		assertEquals(string(R.string.search_6), text(activity.getWindow().getDecorView(), R.id.stop));

		// Stopping before the queued search has run leaves no results and changes the control's
		// label to R.string.search_5.
		activity.findViewById(R.id.stop).performClick();
		runTasks();
		assertTrue(activity.isStop());
		assertEquals(0, activity.getList().size());
		assertEquals(string(R.string.search_5), text(activity.getWindow().getDecorView(), R.id.stop));

		// The same control now starts a fresh search, which finds the one file.
		activity.findViewById(R.id.stop).performClick();
		runTasks();
		assertEquals(1, activity.getList().size());
		assertEquals("1", text(activity.getWindow().getDecorView(), R.id.find_num));
	}

	@Test
	public void tappingAThumbnailSelectsAndDeselectsIt() throws Exception {
		file("a/.x.txt");
		SearchActivity activity = search(7);
		// The select mark stays off until the thumbnail is tapped; each tap flips both the mark
		// and the item's select flag.
		assertEquals(View.GONE, selectMark(activity));

		cell(activity, 0, R.id.image1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, selectMark(activity));
		assertTrue(((DataStruct) activity.getList().get(0)).select);

		cell(activity, 0, R.id.image1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, selectMark(activity));
	}

	private int selectMark(SearchActivity activity) {
		return ((View) cell(activity, 0, R.id.image1).getParent()).findViewById(R.id.select).getVisibility();
	}

	@Test
	public void recoverCopiesSelectedFilesIntoTheTypeFolder() throws Exception {
		file("a/.x.txt");
		SearchActivity activity = search(7);

		// With nothing selected, pressing recovery shows the R.string.search_4 toast.
		activity.findViewById(R.id.recovery).performClick();
		assertEquals(string(R.string.search_4), ShadowToast.getTextOfLatestToast());

		selectAll(activity);
		recover(activity);

		// Copies go to datarcvy/<label of the type> under root with the name unchanged, here
		// keeping its leading dot, and hold the source's bytes.
		File copy = new File(root, "datarcvy/" + string(R.string.type_text) + "/.x.txt");
		assertEquals("a/.x.txt", new String(java.nio.file.Files.readAllBytes(copy.toPath())));
		assertEquals(string(R.string.search_9) + 1 + string(R.string.search_10) + activity.getRecoverPath(), dialogText());
	}

	@Test
	public void recoveryNumbersASecondCopyAndCountsAMissingSourceAsFailed() throws Exception {
		File source = file("a/.report.txt");
		SearchActivity activity = search(7);
		selectAll(activity);
		// Recovering the same file twice leaves two files in the folder, one of them under the
		// plain name.
		recover(activity);
		recover(activity);

		File folder = new File(root, "datarcvy/" + string(R.string.type_text));
		assertEquals(2, folder.list().length);
		assertTrue(new File(folder, ".report.txt").exists());

		// With its source gone, a third recovery ends in the R.string.search_8 dialog.
		source.delete();
		recover(activity);
		assertEquals(string(R.string.search_8), dialogText());
	}

	@Test
	public void recoveredPicturesLoseTheirDotAndAreRegisteredInMediaStore() throws Exception {
		picture("DCIM/.b.jpg", 200, false);
		SearchActivity activity = search(1);
		selectAll(activity);
		recover(activity);

		// A recovered picture drops its leading dot, so .b.jpg becomes b.jpg, and it is inserted
		// into MediaStore's external images table with its MIME type and full path.
		File copy = new File(root, "datarcvy/" + string(R.string.type_image) + "/b.jpg");
		assertTrue(copy.exists());
		assertEquals(1, SearchActivity.succ_num);
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
		assertEquals(copy, new File(values.getAsString(MediaStore.Images.Media.DATA)));
	}

	@Test
	public void leavingAsksFirstAndConfirmingStopsTheSearch() throws Exception {
		file("a/.x.txt");
		SearchActivity activity = start(7);

		// Back asks first. Closing the dialog keeps the activity open, and the hardware back key,
		// which is handled and returns true, opens the confirm dialog again.
		activity.findViewById(R.id.back).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.search_11), text(dialog.getWindow().getDecorView(), R.id.title));
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		// Confirming finishes the activity; when the search that was left queued then runs, it
		// produces no results and no further dialog.
		assertTrue(activity.isFinishing());
		int shown = ShadowDialog.getShownDialogs().size();
		runTasks();
		assertEquals(0, activity.getList().size());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void tappingTheLoadingOverlayWhileSearchingAsksToWait() {
		SearchActivity activity = start(7);
		activity.findViewById(R.id.loading).performClick();
		assertEquals(string(R.string.search_15), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutStorageItSaysSoAndDoesNotSearch() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SearchActivity activity = start(7);

		assertEquals(string(R.string.search_1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The stop control, pressed twice, starts no search either.
		activity.findViewById(R.id.stop).performClick();
		activity.findViewById(R.id.stop).performClick();
		assertTrue(tasks.isEmpty());
	}

	@Test
	public void storageLookUps() {
		// isMounts reports /proc as mounted and a path that does not exist as not mounted.
		assertTrue(SearchActivity.isMounts("/proc"));
		assertFalse(SearchActivity.isMounts("/no/such/mount/point"));
		// Here there is no /system/etc/vold.fstab, so no volume is listed.
		assertNull(SearchActivity.getStorageByFstab());

		Context context = RuntimeEnvironment.getApplication();
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		// A volume that is not removable is not returned; once a removable volume at /proc is
		// added, its path is returned.
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("internal", new File("/"), "Internal", UserHandle.CURRENT, "mounted").build());
		assertNull(SearchActivity.getStorageByReflex(context));
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", new File("/proc"), "Card", UserHandle.CURRENT, "mounted").setIsRemovable(true).build());
		assertEquals("/proc", SearchActivity.getStorageByReflex(context));
	}

	@Test
	public void resumeAndPauseAreReportedToAnalytics() throws Exception {
		// pause() after setup() takes the activity through resume and pause. The entry is read
		// back from a shared preferences file, polled up to 100 times 50 ms apart (about 5 s)
		// until its activities list names the class. The failure message shows the last value
		// read.
		Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("type", 7)).setup().pause();
		String activities = "";
		for (int i = 0; i < 100 && !activities.contains("SearchActivity"); i++) {
			Thread.sleep(50);
			activities = RuntimeEnvironment.getApplication().getSharedPreferences("umeng_general_config", 0).getString("activities", "");
		}
		assertTrue(activities, activities.contains(SearchActivity.class.getName()));
	}
}
