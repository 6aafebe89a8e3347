/*
 * A mutable holder that AlertDialogBuilder reads field by field in create. Every field is optional
 * and starts unset.
 */
package ui

import android.content.DialogInterface

/**
 * What an alert dialog shows. A button without text is left out, and a button without a listener
 * only closes the dialog.
 */
class AlertParams {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var positiveButtonText: CharSequence? = null
    var positiveButtonListener: DialogInterface.OnClickListener? = null
    var negativeButtonText: CharSequence? = null
    var negativeButtonListener: DialogInterface.OnClickListener? = null
    /**
     * Dialogs can be cancelled unless this is set. DoctorActivity's offline dialog sets it to
     * false so Back cannot dismiss it.
     */
    var cancelable = true
}
