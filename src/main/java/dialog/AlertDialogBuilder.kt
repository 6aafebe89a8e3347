/*
 * Turns a filled-in AlertParams into a platform AlertDialog. Callers set the params fields first
 * and then call create.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import ui.AlertParams

class AlertDialogBuilder(private val context: Context) {
    val params = AlertParams()

    /**
     * Every call builds a new dialog from the params as they are at that moment. Later changes to
     * params affect only dialogs created after them.
     */
    fun create(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(params.title)
        .setMessage(params.message)
        .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
        .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
        .setCancelable(params.cancelable)
        .create()
}
