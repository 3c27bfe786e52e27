/*
 * Callbacks the reading screen gets when its leave dialog ends.
 */
package com.tormelin.bookread.text

class ExitReadingPopupWindow {

    /**
     * What the reader does when a dialog shown on leaving the reader ends: confirmed (paid),
     * exit the reader, or cancelled.
     */
    interface Listener {
        fun onConfirm()
        fun onExit()
        fun onCancel()
    }
}
