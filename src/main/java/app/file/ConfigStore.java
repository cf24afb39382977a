/*
 * Thin static wrapper over one private SharedPreferences file: every getter and putter looks the
 * file up by name and reads or writes a single key. Puts use apply, so later reads see the value
 * at once while the disk write happens in the background. Reading a key with a getter of a
 * different type than it was stored with throws ClassCastException.
 */
package app.file;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置存储：所有设置都在同一个 SharedPreferences 文件 "config" 中
 */
public class ConfigStore {

    public static final String FILE_NAME = "config";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return getPreferences(context).getFloat(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // Each put opens its own editor, so several puts are separate commits, not one atomic
        // change.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putFloat(Context context, String key, float value) {
        getPreferences(context).edit().putFloat(key, value).apply();
    }
}
