/*
 * Null-safe emptiness check for any CharSequence.
 */
package com.tormelin.changdulib.util

object StringHelper {

    fun isEmpty(text: CharSequence?): Boolean {
        return text == null || text.isEmpty()
    }
}
