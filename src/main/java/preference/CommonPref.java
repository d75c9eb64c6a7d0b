package preference;

import android.content.SharedPreferences;

import config.BaseApplication;

public class CommonPref {
	private static final String PREF_FILE_NAME = "common_settings";

	public static String getString(String keyWord, String defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.getString(keyWord, defaultValue);
	}

	public static void setString(String keyWord, String value) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		sp.edit().putString(keyWord, value).commit();
	}

	public static int getInt(String keyWord, int defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.getInt(keyWord, defaultValue);
	}

	public static void setInt(String keyWord, int value) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		sp.edit().putInt(keyWord, value).commit();
	}

	public static boolean getBoolean(String keyWord, boolean defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.getBoolean(keyWord, defaultValue);
	}

	public static void setBoolean(String keyWord, boolean isCheck) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		sp.edit().putBoolean(keyWord, isCheck).commit();
	}

	public static long getLong(String keyWord, long defaultValue) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		return sp.getLong(keyWord, defaultValue);
	}

	public static void setLong(String keyWord, long value) {
		SharedPreferences sp = BaseApplication.getApplication().getSharedPreferences(PREF_FILE_NAME, 0);
		sp.edit().putLong(keyWord, value).commit();
	}
}
