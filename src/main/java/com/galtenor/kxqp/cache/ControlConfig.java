/*
 * Keeps a bit mask of enabled control types that is fetched from a server and stored in the
 * "control" shared preferences. fetchControlsAsync posts the caller's parameters on a background
 * thread and, when the reply's status is "1", stores the binary "controls" string as an int mask
 * and keeps the "skip" string. isControlEnabled turns the stored mask into the controls list of
 * type numbers on first use, and a missing mask means every type is enabled. Every getInstance
 * call empties that list, so the next isControlEnabled reads the preferences again and picks up
 * any mask stored since.
 */
package com.galtenor.kxqp.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ControlConfig {

	/**
	 * 控制开关的位掩码
	 */
	private static final String KEY_CONTROLS = "controls";

	/**
	 * 存放服务器返回的skip字段
	 */
	private static final String KEY_SKIP = "downloadmode";

	/**
	 * Created on first use by getInstance under a class lock and shared by all callers afterwards.
	 */
	private static ControlConfig instance = null;

	/**
	 * 控制类型常量，类型n对应掩码的第n-1位
	 */
	static final int[] CONTROL_IDS = { 1, 2, 3, 4, 5, 6, 7, 8 };

	/**
	 * All bits set, which loadControls treats as every type enabled.
	 */
	public static final int ALL_CONTROLS = -1;

	/**
	 * Type numbers from CONTROL_IDS whose bits are set in the stored mask, held as boxed Integers,
	 * so contains(type) in isControlEnabled compares by value.
	 */
	public ArrayList controls = new ArrayList();

	public static ControlConfig getInstance() {
		if (instance == null) {
			synchronized (ControlConfig.class) {
				if (instance == null) {
					instance = new ControlConfig();
				}
			}
		}

		// Emptying the cached types on every call makes the next isControlEnabled reload from
		// preferences, so a mask written by fetchControlsAsync since the last read takes effect.
		instance.controls.clear();
		return instance;
	}

	/**
	 * Joins the entries as key=value pairs with "&" between them, in the map's iteration order,
	 * appending keys and values as they are. For example, a map iterating a="1" then b="x" gives
	 * "a=1&b=x", and an empty map gives "". A non-String key or value throws ClassCastException.
	 */
	public static String toQueryString(Map data) {
		StringBuilder queryString = new StringBuilder();

		Set keySet = data.keySet();
		Iterator itr = keySet.iterator();

		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (queryString.length() > 0) {
				queryString.append("&" + key + "=" + (String) data.get(key));
			} else {
				queryString.append(key + "=" + (String) data.get(key));
			}
		}

		return queryString.toString();
	}

	/**
	 * 从服务器获取控制信息
	 */
	public static void fetchControlsAsync(final Context context, final String postParams) {
		// Android does not allow network I/O on the main thread, so the request runs on a new
		// thread. The caller returns at once and sees the result only through the preferences.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				InputStreamReader reader = null;
				try {
					// The endpoint can be replaced by setting the kxqp.config.url system property.
					URL url = new URL(System.getProperty("kxqp.config.url", "https://config.example/ppConfig.php"));
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("POST");
					urlConnection.setConnectTimeout(30000);
					urlConnection.setReadTimeout(30000);
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					OutputStream output = urlConnection.getOutputStream();
					output.write(postParams.getBytes());
					output.flush();
					output.close();

					int responseCode = urlConnection.getResponseCode();
					// Any status other than 200 leaves the stored mask and skip value unchanged.
					if (responseCode == 200) {
						reader = new InputStreamReader(urlConnection.getInputStream());
						StringBuilder response = new StringBuilder();
						char[] buffer = new char[1024];
						int hasRead = 0;
						while ((hasRead = reader.read(buffer)) != -1) {
							response.append(buffer, 0, hasRead);
						}

						JSONObject jsonObject = new JSONObject(response.toString());
						// JSONObject.get throws when a key is missing, and the cast throws when
						// the value is not a string. Both land in the catch below, so nothing is
						// stored.
						if ("1".equals((String) jsonObject.get("status"))) {
							String controls = (String) jsonObject.get("controls");
							SharedPreferences prefs = context.getSharedPreferences(
									"control",
									Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);

							// Parsed in base 2, so "101" gives 5, which enables types 1 and 3. A
							// non-binary string, or one whose value is above Integer.MAX_VALUE,
							// throws NumberFormatException, and then the skip value below is not
							// stored either.
							prefs.edit().putInt(KEY_CONTROLS, Integer.valueOf(controls, 2)).commit();

							String skip = (String) jsonObject.get("skip");
							prefs.edit().putString(KEY_SKIP, skip).commit();
						}
					}
				} catch (Exception e) {
					// Failures are only logged, and the previously stored values stay in place.
					e.printStackTrace();
				} finally {
					try {
						if (reader != null) {
							reader.close();
						}
					} catch (Exception e) {
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * Appends the enabled types to the controls list without clearing it first. isControlEnabled
	 * calls it only while the list is empty, which keeps entries from being duplicated.
	 */
	private ArrayList loadControls(Context context, String prefsName) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, 
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
			// Default when no mask was ever stored. It is mapped to ALL_CONTROLS below, so an
			// unfetched config enables every type.
			int notStored = 0xFFFFFFFE;
			int controls = prefs.getInt(KEY_CONTROLS, notStored);
			if (controls == notStored) {
				controls = ALL_CONTROLS;
				if (controls != ALL_CONTROLS) {
					prefs.edit().putInt(KEY_CONTROLS, controls).commit();
				}
			}

			// Type n is tested against bit n-1. For example, mask 10 (binary 1010) matches flag 2
			// for type 2 and flag 8 for type 4, so the list becomes [2, 4]. A mask of 0 leaves the
			// list empty, so every isControlEnabled call reads the preferences again.
			if (controls != ALL_CONTROLS) {
				for (int type : CONTROL_IDS) {
					int flag = 1 << (type - 1);
					if ((flag & controls) == flag) {
						this.controls.add(type);
					}
				}
			} else {
				// A mask of -1 has all bits set and is handled as every type enabled, with no bit
				// tests.
				for (int type : CONTROL_IDS) {
					this.controls.add(type);
				}
			}
		} catch (Exception e) {
			// If reading fails, the list can stay empty, and isControlEnabled then returns false
			// for every type.
			e.printStackTrace();
		}
		return this.controls;
	}

	/**
	 * Reloads from preferences only when the list is empty, so the first call after getInstance
	 * fixes the answers until the next getInstance.
	 */
	public final boolean isControlEnabled(Context context, int type) {
		if (controls.isEmpty()) {
			loadControls(context, "control");
		}

		return controls.contains(type);
	}
}
