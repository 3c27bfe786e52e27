/*
 * Adds to a TaskInfo what the tip dialog and its repeat offers need; remainTimes and firstShow are
 * mutable, so code that offers the tip again updates this same object.
 */
package com.tormelin.welfare.dialog

import task.TaskInfo

/**
 * A task with the tip shown before it starts; a repeatable one is offered again while it has
 * times left. firstShow is false once the tip has been shown again.
 */
class TipInfo(
    val tip: String?,
    actionUrl: String?,
    extraParam: String?,
    rewardTag: String?,
    minBrowseMillis: Long,
    private val repeatable: Boolean,
    var remainTimes: Int
) : TaskInfo(actionUrl, extraParam, rewardTag, minBrowseMillis) {

    var firstShow = true

    fun isRepeatable() = repeatable
}
