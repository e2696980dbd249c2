/*
 * Reads and writes typed values in the app's default SharedPreferences. Each call fetches the
 * preferences again through the application context, so any Context can be passed in. Writes use
 * commit(), which saves on the calling thread before returning.
 */
package com.cydaren.ads

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object AppSettings {
    private fun getSharedPreferences(context: Context) : SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    fun read(context: Context, key: String, defaultValue: Int): Int {
        return getSharedPreferences(context).getInt(key, defaultValue)
    }

    /**
     * The return type is nullable because getString's result is typed String?.
     */
    fun read(context: Context, key: String, defaultValue: String): String? {
        return getSharedPreferences(context).getString(key, defaultValue)
    }

    fun read(context: Context, key: String, defaultValue: Boolean): Boolean {
        return getSharedPreferences(context).getBoolean(key, defaultValue)
    }

    fun write(context: Context, key: String, value: Int) {
        val editor: SharedPreferences.Editor = getSharedPreferences(context).edit()
        editor.putInt(key, value)
        // commit() returns a success flag that is ignored here, so a failed write is not reported
        // to the caller.
        editor.commit()
    }

    fun write(context: Context, key: String, value: String) {
        val editor: SharedPreferences.Editor = getSharedPreferences(context).edit()
        editor.putString(key, value)
        editor.commit()
    }

    fun write(context: Context, key: String, value: Boolean) {
        val editor: SharedPreferences.Editor = getSharedPreferences(context).edit()
        editor.putBoolean(key, value)
        editor.commit()
    }
}
