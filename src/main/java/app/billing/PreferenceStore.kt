/*
 * Values go in through Editor, which encrypts each one as a string, and come out through the
 * getters, which decrypt and then parse. Numbers are stored as their decimal text, so putInt with
 * 3 is read back by getInt as 3.
 */
package app.billing

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences whose values are kept encrypted with AesCipher, under a key made from the
 * given secret. A value that can't be read back gives the default.
 */
class PreferenceStore(context: Context, private val prefs: SharedPreferences, secret: String) {
    private val key = AesCipher.hash(secret)

    /**
     * An absent name skips decryption and gives the default; a stored value that fails to decrypt
     * is caught and also gives the default.
     */
    fun getString(name: String, defaultValue: String?): String? =
        try {
            prefs.getString(name, null)?.decrypt(key) ?: defaultValue
        } catch (e: Exception) {
            defaultValue
        }

    /**
     * Stored text that is not an integer gives the default too.
     */
    fun getInt(name: String, defaultValue: Int): Int = getString(name, null)?.toIntOrNull() ?: defaultValue

    fun getLong(name: String, defaultValue: Long): Long = getString(name, null)?.toLongOrNull() ?: defaultValue

    fun edit() = Editor(prefs.edit())

    inner class Editor(private val editor: SharedPreferences.Editor) {
        fun putString(name: String, value: String): Editor {
            editor.putString(name, value.encrypt(key))
            return this
        }

        fun putInt(name: String, value: Int) = putString(name, value.toString())

        fun putLong(name: String, value: Long) = putString(name, value.toString())

        fun remove(name: String): Editor {
            editor.remove(name)
            return this
        }

        fun apply() = editor.apply()

        fun commit() = editor.commit()
    }
}
