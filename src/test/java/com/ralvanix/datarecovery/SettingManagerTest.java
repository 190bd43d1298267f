/*
 * Checks that SettingManager mirrors settings into filezw/.userdata on external storage, with
 * entries such as "name":"abc", and leaves the recovery_num and install_time keys out of that
 * file. After the default preferences are cleared, the next init restores the mirrored settings,
 * while recovery_num falls back to its default.
 */
package com.ralvanix.datarecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {
	@Test
	public void settingsAreMirroredToStorageAndReadBackButCountersStayPrivate() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		SettingManager.init(context);
		SettingManager.instance().setString("name", "abc");
		SettingManager.instance().setBoolean("showad", true);
		SettingManager.instance().setInt("recovery_num", 7);
		SettingManager.instance().setString("install_time", "1000");

		// The file is read as UTF-8 and searched as text, so the checks hold whatever order the
		// entries are in.
		String mirrored = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "filezw/.userdata").toPath()), "UTF-8");
		assertTrue(mirrored, mirrored.contains("\"name\":\"abc\""));
		assertFalse(mirrored, mirrored.contains("recovery_num") || mirrored.contains("install_time"));

		// The next start, on a device whose own preferences were wiped, reads the file back.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		SettingManager.init(context);
		assertEquals("abc", SettingManager.instance().getString("name"));
		assertTrue(SettingManager.instance().getBoolean("showad", false));
		// A result of 0 means recovery_num, set to 7 above, was not brought back from the file.
		assertEquals(0, SettingManager.instance().getInt("recovery_num", 0));
	}
}
