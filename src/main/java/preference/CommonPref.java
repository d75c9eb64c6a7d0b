/*
 * Reads and writes single typed values in one private SharedPreferences file that the whole app
 * shares. Each call looks the file up again through the application object, so the application
 * must exist before any call. Each getter returns the given default when the key is absent.
 */
package preference;

import android.content.Context;
import android.content.SharedPreferences;

import config.BaseApplication;

public class CommonPref {
	private static final String PREF_FILE_NAME = "common_settings";

	public static String getString(String keyWord, String defaultValue) {
		// Reading a key with a getter of a different type from the one it was stored with throws
		// ClassCastException, so each key must keep one type.
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getString(keyWord, defaultValue);
	}

	public static void setString(String keyWord, String value) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// commit writes to disk synchronously, so the calling thread is blocked until the file is
		// saved.
		sp.edit().putString(keyWord, value).commit();
	}

	public static int getInt(String keyWord, int defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getInt(keyWord, defaultValue);
	}

	public static void setInt(String keyWord, int value) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putInt(keyWord, value).commit();
	}

	public static boolean getBoolean(String keyWord, boolean defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(keyWord, defaultValue);
	}

	public static void setBoolean(String keyWord, boolean isCheck) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putBoolean(keyWord, isCheck).commit();
	}

	public static long getLong(String keyWord, long defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		return sp.getLong(keyWord, defaultValue);
	}

	public static void setLong(String keyWord, long value) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		sp.edit().putLong(keyWord, value).commit();
	}
}
