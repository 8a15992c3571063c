// Stand-in for com.scottyab.showhidepasswordedittext.ShowHidePasswordEditText, which no registry
// here serves: the login screen's password field, an EditText whose text is masked.
package com.scottyab.showhidepasswordedittext

import android.content.Context
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.widget.EditText

/**
 * Masks the text only; the library also adds a show/hide toggle.
 */
class ShowHidePasswordEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {

    init {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        transformationMethod = PasswordTransformationMethod.getInstance()
    }
}
