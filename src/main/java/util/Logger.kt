/*
 * Writes any value's string form to the debug log under a tag.
 */
package util

import android.util.Log

object Logger {

    fun log(tag: String, value: Any? = "") {
        Log.d(tag, value.toString())
    }
}
