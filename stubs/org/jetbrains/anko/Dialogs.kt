// Stand-in for Anko's dialog helper (org.jetbrains.anko.alert), which no registry here serves.
// Only what the app calls: alert(message) { title; positiveButton(resId); negativeButton(resId); ctx }.show()
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Carries only a title and resource-id buttons; Anko's AlertBuilder also has a message, icon,
 * custom views, items, neutral and string-labelled buttons, cancel handling and build().
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var title: CharSequence?

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

private class PlatformAlertBuilder(override val ctx: Context, private val message: CharSequence) : AlertBuilder<AlertDialog> {
    override var title: CharSequence? = null
    private var positive: Pair<Int, (DialogInterface) -> Unit>? = null
    private var negative: Pair<Int, (DialogInterface) -> Unit>? = null

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonTextResource to onClicked
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = buttonTextResource to onClicked
    }

    override fun show(): AlertDialog {
        val builder = AlertDialog.Builder(ctx).setMessage(message)
        title?.let { builder.setTitle(it) }
        positive?.let { (text, onClicked) -> builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
        return builder.show()
    }
}

fun Context.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = PlatformAlertBuilder(this, message).apply {
    if (title != null) this.title = title
    init?.invoke(this)
}
