/*
 * Holds a task's fields, which stay unchanged after construction; TipInfo extends it, and the
 * getters are functions, so Java callers call actionUrl() and so on.
 */
package task

/**
 * A task the user does for a reward: the action url it runs, the parameter the server knows it
 * by, the tag its result is recorded under and the least time the browse must last.
 */
open class TaskInfo(
    private val actionUrl: String?,
    private val extraParam: String?,
    private val rewardTag: String?,
    private val minBrowseMillis: Long
) {
    fun actionUrl() = actionUrl

    fun extraParam() = extraParam

    fun rewardTag() = rewardTag

    fun minBrowseMillis() = minBrowseMillis
}
