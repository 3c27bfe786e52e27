/*
 * Subclasses implement both outcomes; a failure may arrive without a Throwable.
 */
package com.tormelin.zone.ndaction

/** The outcome of executing an ndaction. */
abstract class ExecuteCallback {

    abstract fun onExecuteSuccess()

    abstract fun onExecuteFailed(e: Throwable?)
}
