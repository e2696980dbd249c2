/*
 * Renders a change log as HTML and shows it in a WebView inside a MaterialDialog with cancel,
 * store and feedback buttons. Construction reads the version saved at the last run and at once
 * overwrites it with the current one, so hasVersionChanged and the filtered dialog compare against
 * the earlier value kept in memory. createDialog loads the raw changelog resource, fills the CSS
 * template with colors when the text lacks an <html> tag, and hands the result to a line parser
 * that turns prefix characters into titles, subtitles, free text and list items. The parser,
 * openList and closeOpenList share htmlBuilder and listState, so one build must finish before
 * another starts.
 */
package app.billing

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.util.TypedValue
import android.webkit.WebView
import androidx.preference.PreferenceManager
import app.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

class ChangeLogDialog(private val context: Context, private val themeId: Int = 0) {

    private val preferences: SharedPreferences
    private var savedVersion: String
    private val currentVersion: String
    private val packageName: String
    private val htmlTemplate =
        """<html>
<head>
    <style type='text/css'>
        a            { color:#a0a0e0 }
        div.title    { 
          color:{{TITLE_COLOR}}; 
          font-size:1.2em; 
          font-weight:bold; 
          margin-top:1em; 
          margin-bottom:0.5em; 
          text-align:center }
        div.subtitle { 
          color:{{SUBTITLE_COLOR}}; 
          font-size:1.0em; 
          margin-bottom:1em; 
          text-align:center }
        div.freetext { color:{{FREETEXT_COLOR}} }
        div.list     { color:{{LIST_COLOR}} }
    </style>
</head>
<body>
    {{CONTENT}}
</body>
</html>"""

    private enum class ListType {
        NONE, ORDERED, UNORDERED
    }

    private var listState = ListType.NONE
    private val htmlBuilder = StringBuilder()

    /**
     * savedVersion is read before the new value is written, so only this instance still holds the
     * previous run's version; any instance created later finds both values equal and reports no
     * change.
     */
    init {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        savedVersion = preferences.getString("PREFS_VERSION_KEY", "")!!
        val packageInfo = BillingManager.getPackageInfo(context)
        currentVersion = packageInfo.versionName
        packageName = packageInfo.packageName

        // Save the current version
        val editor = preferences.edit()
        editor.putString("PREFS_VERSION_KEY", currentVersion)
        editor.apply()
    }

    /**
     * Close the currently opened list.
     */
    private fun closeOpenList() {
        // listState tells which closing tags are owed; resetting it to NONE keeps a second call
        // from closing the same list twice.
        when (listState) {
            ListType.ORDERED -> htmlBuilder.append("</ol></div>\n")
            ListType.UNORDERED -> htmlBuilder.append("</ul></div>\n")
            else -> {}
        }
        listState = ListType.NONE
    }

    /**
     * Build the change log as an HTML page from the given text or the resource.
     */
    private fun buildChangeLogHtml(showAllChanges: Boolean, changeLogHtml: String?): String {
        // The builder is a field reused across calls, so earlier output is cleared first.
        htmlBuilder.setLength(0)
        try {
            val reader = if (changeLogHtml.isNullOrBlank()) {
                val changeLogStream: InputStream = context.resources.openRawResource(R.raw.changelog)
                BufferedReader(InputStreamReader(changeLogStream))
            } else {
                BufferedReader(StringReader(changeLogHtml))
            }
            var line: String?
            var out = false
            line = reader.readLine()
            while (line != null) {
                // The predicate strips every char up to and including space, control characters
                // too, so the first char left is the prefix tag.
                line = line.trim { it <= ' ' }
                // An empty line gets the NUL tag, which falls to the else branch, closes any list
                // and emits an empty line.
                val tag = if (line.isNotEmpty()) line[0] else '\u0000'
                // Lines starting with $ are version markers: they are never emitted, always close
                // an open list, and in filtered mode switch output on or off.
                if (tag == '$') {
                    closeOpenList()
                    val changeLogVersion = line.substring(1).trim()
                    // While out is true lines are skipped. The marker equal to savedVersion starts
                    // skipping and END_OF_CHANGE_LOG stops it. Example: saved version 1.1 and
                    // lines "$ 1.2", "* a", "$ 1.1", "* b" emit only item a.
                    if (!showAllChanges) {
                        if (savedVersion == changeLogVersion) {
                            out = true
                        } else if (changeLogVersion == "END_OF_CHANGE_LOG") {
                            out = false
                        }
                    }
                } else if (!out) {
                    when (tag) {
                        '%' -> {
                            closeOpenList()
                            htmlBuilder.append("<div class='title'>" + line.substring(1).trim() + "</div>\n")
                        }
                        '_' -> {
                            closeOpenList()
                            htmlBuilder.append("<div class='subtitle'>" + line.substring(1).trim() + "</div>\n")
                        }
                        '!' -> {
                            closeOpenList()
                            htmlBuilder.append("<div class='freetext'>" + line.substring(1).trim() + "</div>\n")
                        }
                        '#' -> {
                            // Consecutive # lines share one <ol>, since openList only opens a new
                            // list when the type changes.
                            openList(ListType.ORDERED)
                            htmlBuilder.append("<li>" + line.substring(1).trim() + "</li>\n")
                        }
                        '*' -> {
                            openList(ListType.UNORDERED)
                            htmlBuilder.append("<li>" + line.substring(1).trim() + "</li>\n")
                        }
                        else -> {
                            closeOpenList()
                            // Untagged lines pass through unchanged, so they may carry raw HTML.
                            htmlBuilder.append(line + "\n")
                        }
                    }
                }
                line = reader.readLine()
            }
            // Closes a list still open at the end of input so the tags balance.
            closeOpenList()
            reader.close()
        } catch (e: IOException) {
            // On a read error the HTML built so far is returned.
            e.printStackTrace()
        }
        return htmlBuilder.toString()
    }

    /**
     * Create the dialog from a local HTML resource file.
     */
    private fun createDialog(showAllChanges: Boolean): MaterialDialog {
        val wv = WebView(context)
        wv.setBackgroundColor(Color.TRANSPARENT)
        // With a null base URL the page is loaded as plain data, so the relative links have
        // nothing to resolve against.
        wv.loadDataWithBaseURL(
            null,
            loadChangeLogHtml(showAllChanges),
            "text/html",
            "UTF-8",
            null
        )

        // Positive opens the store and neutral opens feedback, and both then dismiss; negative
        // cancels.
        return MaterialDialog(context).customView(null, wv)
            .cancelable(true)
            .negativeButton(R.string.changelog_cancel) { dialog ->
                dialog.cancel()
            }
            .positiveButton(R.string.changelog_open_store) { dialog ->
                BillingManager.openStore(context)
                dialog.dismiss()
            }
            .neutralButton(R.string.changelog_feedback) { dialog ->
                BillingManager.openFeedback(context)
                dialog.dismiss()
            }
    }

    /**
     * Load the full changelog html from resource.
     */
    private fun loadChangeLogHtml(showAllChanges: Boolean): String {
        try {
            val changeLogStream: InputStream = context.resources.openRawResource(R.raw.changelog)
            // The buffer is sized from available() and filled by one read, then decoded as UTF-8
            // by Kotlin's String(ByteArray).
            val size = changeLogStream.available()
            val buffer = ByteArray(size)
            changeLogStream.use { it.read(buffer) }
            val changeLogHtml = String(buffer)
            // Plain text goes into the template's CONTENT slot with the colors substituted; text
            // that already holds <html> goes to the parser as it is.
            return if (!changeLogHtml.contains("<html>")) {
                // Changelog file is in text format
                val titleColor =
                    context.getColor(R.color.changelog_title)
                // The theme's foreground color keeps free text and list items readable on the
                // transparent WebView background.
                val color = context.resolveThemeColor(
                    android.R.attr.colorForeground
                )
                buildChangeLogHtml(
                    showAllChanges, htmlTemplate
                        .replace("{{CONTENT}}", changeLogHtml)
                        .replace("{{TITLE_COLOR}}", colorToHex(titleColor))
                        .replace("{{SUBTITLE_COLOR}}", colorToHex(titleColor))
                        .replace("{{FREETEXT_COLOR}}", colorToHex(color))
                        .replace("{{LIST_COLOR}}", colorToHex(color))
                )
            } else {
                buildChangeLogHtml(showAllChanges, changeLogHtml)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Reached only when reading the resource throws, which leaves an empty page.
        return ""
    }

    /**
     * Open an ORDERED or UNORDERED list.
     */
    private fun openList(newListState: ListType) {
        // Switching from one list type to the other closes the old list before opening the new
        // one; asking for NONE just closes it.
        if (listState != newListState) {
            closeOpenList()
            when (newListState) {
                ListType.ORDERED -> htmlBuilder.append("<div class='list'><ol>\n")
                ListType.UNORDERED -> htmlBuilder.append("<div class='list'><ul>\n")
                ListType.NONE -> {}
            }
            listState = newListState
        }
    }

    /**
     * Convert a color value to a simple HTML hexadecimal form.
     */
    private fun colorToHex(color: Int): String {
        var tempColor = Integer.toHexString(color)
        // Drops the first two hex digits, the alpha byte of an opaque color: 0xFF336699 gives
        // "ff336699" and then "#336699".
        tempColor = tempColor.substring(2)
        return "#$tempColor"
    }

    /**
     * Check if the app version differs from the one saved at the last start.
     */
    fun hasVersionChanged(): Boolean {
        // Compares the value read at construction, not the stored one, which the constructor has
        // already overwritten.
        return savedVersion != currentVersion
    }

    /**
     * Create the dialog with the changes newer than the saved version.
     */
    fun createNewVersionDialog(): Dialog {
        return createDialog(false)
    }

    /**
     * Create the dialog with full change log list.
     */
    fun createFullChangeLogDialog(): Dialog {
        return createDialog(true)
    }

    /**
     * Resolve theme color for given attribute.
     */
    fun Context.resolveThemeColor(attr: Int): Int {
        // resolveRefs true follows references to the final value, whose data field holds the color
        // for a color attribute.
        val typedValue = TypedValue()
        theme.resolveAttribute(attr, typedValue, true)
        return typedValue.data
    }

    companion object
}
