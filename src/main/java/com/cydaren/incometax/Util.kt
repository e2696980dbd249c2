/*
 * Helpers for reading attributes from an XmlPullParser with defaults, and for attaching live
 * validation to an EditText.
 */
package com.cydaren.incometax

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import org.xmlpull.v1.XmlPullParser

fun getAttribute(xpp: XmlPullParser, attributeName: String, defaultValue: String = ""): String =
    xpp.getAttributeValue(null, attributeName) ?: defaultValue

/**
 * Rechecks the text after every edit and once right away, so the error matches the starting text;
 * a passing check clears it.
 */
fun EditText.validate(message: String, validator: (String) -> Boolean) {
    this.addTextChangedListener(object: TextWatcher {
        override fun afterTextChanged(s: Editable?){
            error = if (s != null && !validator(s.toString())) message else null
        }
        override fun beforeTextChanged(s:CharSequence?, start:Int, count:Int, after:Int) {
        }
        override fun onTextChanged(s: CharSequence?, start:Int, before:Int, count:Int) {
        }
    })
    this.error = if(validator(this.text.toString())) null else message
}
fun getAttribute(xpp: XmlPullParser, attributeName: String, defValue: Int): Int {
    val attr = getAttribute(xpp, attributeName)
    return if (attr.isNotBlank()) attr.toInt() else defValue
}
fun getAttribute(xpp: XmlPullParser, attributeName: String, defValue: Double): Double {
    val attr = getAttribute(xpp, attributeName)
    return if (attr.isNotBlank()) attr.toDouble() else defValue
}
