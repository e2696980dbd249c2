/*
 * Builds MaterialDialog prompts: simple titled dialogs with optional buttons, and a file chooser
 * over one folder. The chooser keeps the chosen row in a local index that is shared by the list
 * callback, the buttons and onShow, where -1 means nothing is chosen. Before calling deleteFile,
 * it confirms the delete through showMessageDialog.
 */
package app.billing

import android.content.Context
import android.util.Log
import app.common.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton.NEGATIVE
import com.afollestad.materialdialogs.WhichButton.POSITIVE
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.callbacks.onShow
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import java.io.File

object DialogUtils {

    /**
     * The message is shown as the title; the positive button defaults to btn_ok, and the negative
     * button appears only when a resource is given.
     */
    fun showResourceDialog(ctx: Context,
                           messageResId: Int,
                           positiveResId: Int?,
                           negativeResId: Int?,
                           onPositive: (() -> Unit)?) {

        MaterialDialog(ctx).show {
            title(messageResId)
            positiveButton(positiveResId ?: R.string.btn_ok) {
                onPositive?.invoke()
            }
            negativeResId?. let { resId ->
                negativeButton(resId)
            }
        }
    }

    fun showMessageDialog(
            ctx: Context,
            message: String,
            positiveText: String? = null,
            negativeText: String? = null,
            onPositive: (() -> Unit)?
    ) {
        MaterialDialog(ctx).show {
            title(text = message)
            positiveButton(text = positiveText ?: context.resources.getString(R.string.btn_ok)) {
                onPositive?.invoke()
            }
            // Unlike showResourceDialog, this always shows a negative button and falls back to
            // btn_cancel.
            if (negativeText != null) {
                negativeButton(text = negativeText)
            } else {
                negativeButton(R.string.btn_cancel)
            }
        }
    }


    fun deleteFile(folder: String, selectedFile: String) {
        try {
            File(folder, selectedFile).delete()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("file dialog delete", e.message!!)
        }
    }

    private fun listFileNames(folder: String): List<String> {
        // listFiles returns null when the path is not a readable directory, which becomes an empty
        // list; subfolder names are listed too.
        return File(folder).listFiles()?.map { it.name } ?: listOf()
    }

    fun showFileChooser(context: Context, folder: String,
                        message: String?,
                        positiveText: String?,
                        negativeText: String?,
                        neutralText: String?,
                        onSelected: ((String) -> Unit)?) {
        val files = listFileNames(folder)

        // A lone file is preselected so it can be opened at once; otherwise nothing is chosen.
        var selectedIndex = if (files.size == 1) 0 else -1

        MaterialDialog(context).show {
            title(text = message)
            // Buttons no longer close the dialog on their own; each handler dismisses it only when
            // its action goes ahead.
            noAutoDismiss()
            // waitForPositiveButton = false makes this callback run on every tap, keeping the Open
            // and Delete buttons in step with the selection.
            listItemsSingleChoice(items = files, initialSelection = selectedIndex, waitForPositiveButton = false) { _, index, text ->
                selectedIndex = index
                Log.d("DialogUtils", "Select index = $selectedIndex")
                getActionButton(POSITIVE).isEnabled = selectedIndex > -1
                getActionButton(NEGATIVE).isEnabled = selectedIndex > -1
            }
            positiveButton(text = positiveText) {
                Log.d("DialogUtils", "Open index = $selectedIndex")
                if (selectedIndex > -1) {
                    onSelected?.invoke(files[selectedIndex])
                    it.dismiss()
                }
            }
            negativeButton(text = negativeText) {
                Log.d("DialogUtils", "Delete index = $selectedIndex")
                if (selectedIndex > -1) {
                    val selectedFile = files[selectedIndex]
                    // Confirming the delete dismisses the chooser itself, so its file list, read
                    // once when it opened, is never left showing the removed file.
                    showMessageDialog(context, "Delete $selectedFile ?", onPositive = {
                        deleteFile(folder, selectedFile)
                        it.dismiss()
                    })
                }
            }
            neutralButton(text = neutralText) { it.dismiss() }
            onShow {
                // Sets the starting enabled state, since the list callback runs only after a tap.
                getActionButton(POSITIVE).isEnabled = selectedIndex > -1
                getActionButton(NEGATIVE).isEnabled = selectedIndex > -1
            }
        }
    }
}
