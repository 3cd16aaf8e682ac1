/*
 * Event that carries a task's progress figures and counts the asynchronous responses that
 * listeners still owe. The completion runnable runs once that count is zero. That happens either
 * when dispatch completes, or when the last response arrives after dispatch. A listener that
 * answers later raises the count before dispatch ends and calls onAsyncResponseDone when it is
 * done. A target set on this event overrides the base event's target.
 */
package rs.lib.task

import rs.lib.core.CrashLogger
import rs.lib.core.RsRunnable
import rs.lib.core.event.Event

open class TaskEvent(type: String) : Event(type) {
    private var myTarget: Any? = null
    private var progressValue = 0
    private var totalValue = 0
    // Number of asynchronous responses still awaited before the completion runnable may run
    private var pendingAsyncResponseCount = 0
    private var completionRunnable: RsRunnable? = null
    private var completionListener: FinishCallback? = null
    private var completed = false

    /**
     * Casts the effective target, so reading this throws if the target is null or not a Task2.
     */
    open val typedTarget: Task2
        get() = target as Task2

    fun setProgressValue(value: Int) {
        progressValue = value
    }

    fun getProgressValue(): Int = progressValue

    fun setTotalValue(value: Int) {
        totalValue = value
    }

    fun getTotalValue(): Int = totalValue

    fun setPendingAsyncResponseCount(value: Int) {
        pendingAsyncResponseCount = value
    }

    fun getPendingAsyncResponseCount(): Int = pendingAsyncResponseCount

    fun setCompletionRunnable(runnable: RsRunnable?) {
        completionRunnable = runnable
    }

    fun setCompletionListener(listener: FinishCallback?) {
        completionListener = listener
    }

    fun getCompletionListener(): FinishCallback? = completionListener

    fun isCompleted(): Boolean = completed

    fun markCompleted() {
        completed = true
    }

    /**
     * The count is decremented before the check; a negative count is only logged. Before dispatch
     * the runnable is left to doDispatchComplete. Example: count 2 after dispatch, so the first
     * call leaves 1 and the second reaches 0 and runs the runnable.
     */
    fun onAsyncResponseDone() {
        pendingAsyncResponseCount--
        if (pendingAsyncResponseCount < 0) {
            CrashLogger.logException(IllegalStateException("this.pendingAsyncResponseCount=$pendingAsyncResponseCount"))
        }
        if (myIsDispatched && pendingAsyncResponseCount == 0 && completionRunnable != null) {
            completionRunnable?.run()
        }
    }

    /**
     * With responses still pending, nothing runs here; the last onAsyncResponseDone runs the
     * runnable instead.
     */
    override fun doDispatchComplete() {
        if (completionRunnable != null && pendingAsyncResponseCount == 0) {
            completionRunnable?.run()
        }
    }

    /**
     * The locally set target wins; while it is null, the base event's target is returned.
     */
    override fun getTarget(): Any? = myTarget ?: super.getTarget()

    /**
     * Stores only the local field, so setting null exposes the base target again through
     * getTarget.
     */
    override fun setTarget(target: Any?) {
        myTarget = target
    }

    /**
     * The setters are private, so the type strings can only change inside this class.
     */
    companion object EVENT_TYPES {
        var startType = "start"
            private set
        var progressType = "progress"
            private set
        var errorType = "error"
            private set
        var finishType = "finish"
            private set
        var labelChangeType = "labelChange"
            private set
    }

    interface FinishCallback {
        fun onComplete(clearError: Boolean, cancelled: Boolean)
    }
}
