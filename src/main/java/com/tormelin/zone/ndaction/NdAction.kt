/*
 * Parses an ndaction url into its type and parameter; TO_BROWSER names the browser action.
 */
package com.tormelin.zone.ndaction

import android.os.Bundle

/**
 * An in-app action written as a url: "ndaction:<type>(<parameter>)", for example
 * "ndaction:tobrowser(https://example.com/page)" opens the page in a browser.
 */
object NdAction {

    const val TO_BROWSER = "tobrowser"

    /**
     * The match is greedy, so the parameter runs to the last closing parenthesis:
     * "ndaction:a(b(c))" gives type a and parameter "b(c)". \w+ allows only letters, digits and
     * underscores in the type.
     */
    private val FORMAT = Regex("ndaction:(\\w+)\\((.*)\\)")

    class Action(private val type: String, private val parameter: String) {

        fun type() = type

        fun parameter() = parameter

        companion object {
            /** The action a url names, or null when the url is no ndaction. */
            @JvmStatic
            fun parse(url: String?, extras: Bundle?): Action? {
                val match = FORMAT.matchEntire(url ?: return null) ?: return null
                return Action(match.groupValues[1], match.groupValues[2])
            }
        }
    }
}
