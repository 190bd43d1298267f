/*
 * Keeps app settings in two stores: the default SharedPreferences and a JSON object mirrored to a
 * hidden ".userdata" file in a "filezw" folder on external storage. Readers look in the JSON
 * object first and fall back to preferences. Writers commit to preferences, then update the JSON
 * object and rewrite the whole file. Keys listed in unkeystr skip the JSON and the file entirely.
 * init must run before instance(), which otherwise returns null.
 */
package com.ralvanix.datarecovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager{

	private static SettingManager instance = null;
	private Context ctx = null;
	private SharedPreferences settings;
	private JSONObject userdata = new JSONObject();
	// keys stored only in SharedPreferences, never mirrored to the external file
	private String[] unkeystr = { "recovery_num","install_time" };
	/**
	 * Used only as a set for fast containsKey checks; each key maps to itself.
	 */
	private HashMap<String, String> unkey = new HashMap<String, String>();

	public Context getCtx() {
		return this.ctx;
	}

	private SettingManager(Context ctx) {
		this.ctx = ctx;
		this.settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		// readFile does not consult unkey, so it can run before the loop below fills it; any key
		// found in the file is loaded.
		this.readFile();

		for (int i = 0; i < unkeystr.length; i++) {
			unkey.put(unkeystr[i], unkeystr[i]);
		}
	}
	
	
	
	/**
	 * Each call builds a new instance, which replaces the old one and reads the file again.
	 */
	public static void init(Context ctx) {
		SettingManager.instance = new SettingManager(ctx);
	}
	public static SettingManager instance() {
		return SettingManager.instance;
	}

	public String getString(String key) {
		// If the JSON value can't be returned as a string, the exception is caught and the
		// preference value is used, with "" as the default.
		if (unkey.containsKey(key) == false) {
			try {
				if (userdata.has(key)) {
					return userdata.getString(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this.settings.getString(key, "");
	}

	public String getString(String key, String def) {
		if (unkey.containsKey(key) == false) {
			try {
				if (userdata.has(key)) {
					return userdata.getString(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return this.settings.getString(key, def);
	}

	public void setString(String key, String val) {
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putString(key, val);
		// commit writes synchronously, so the preference is stored before the file is rewritten.
		editor.commit();

		if (unkey.containsKey(key) == false) {
			try {
				userdata.put(key, val);
				this.writeFile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean getBoolean(String key, boolean def) {
		if (unkey.containsKey(key) == false) {
			try {
				if (userdata.has(key)) {
					// getBoolean throws for values such as "yes"; the catch then falls through to
					// preferences.
					return userdata.getBoolean(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return this.settings.getBoolean(key, def);
	}

	public void setBoolean(String key, boolean val) {
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putBoolean(key, val);
		editor.commit();

		if (unkey.containsKey(key) == false) {
			try {
				userdata.put(key, val);
				this.writeFile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public int getInt(String key, int def) {
		if (unkey.containsKey(key) == false) {
			try {
				if (userdata.has(key)) {
					return userdata.getInt(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return this.settings.getInt(key, def);
	}

	public void setInt(String key, int val) {
		SharedPreferences.Editor editor = this.settings.edit();
		editor.putInt(key, val);
		editor.commit();

		if (unkey.containsKey(key) == false) {
			try {
				userdata.put(key, val);
				this.writeFile();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void save() {
		SharedPreferences.Editor editor = this.settings.edit();
		// The edit holds no changes; the real work is rewriting the file from the in-memory JSON.
		editor.commit();
		this.writeFile();
	}

	private void readFile() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/filezw/";
		File f = new File(path, ".userdata");
		if (f.exists()) {
			try {
				FileInputStream fin = new FileInputStream(f);
				// The whole file is read in one call, sized by available().
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = new String(buffer, "UTF-8");

				fin.close();

				// If parsing fails, userdata stays the empty object from its field initializer.
				userdata = new JSONObject(res);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void writeFile() {

		String path = Environment.getExternalStorageDirectory().getPath()+ "/filezw/";
		File ff = new File(path);
		if (ff.exists() == false) {
			ff.mkdirs();
		}
		File f = new File(path, ".userdata");

		// The file is truncated and fully rewritten on each call.
		try (FileOutputStream fout = new FileOutputStream(f)) {
			String str = userdata.toString();
			fout.write(str.getBytes());

			fout.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
