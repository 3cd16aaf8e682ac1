/*
 * Wraps a task that lives on another thread controller. The target can be an existing task, a
 * factory that builds the task on the target thread at start, or a plain runnable. Listeners
 * attached to the target hop to this task's controller with callNextFrame and re-check this task's
 * state there, because it may have changed in between. Errors are re-dispatched as a new event
 * whose async-response and completion callbacks are relayed back to the target's original event.
 * doFinish detaches the listeners on the target thread and drops the controller.
 */
package rs.lib.task

import rs.lib.core.CrashLogger
import rs.lib.core.RsRunnable
import rs.lib.defer.Controller
import rs.lib.core.event.Listener

/**
 * Runs a target task on its own thread controller and mirrors the target's
 * start, progress, error and finish events on this task's thread.
 */
class WrapperTask : Task2 {
    /**
     * When false, doStart attaches the listeners but leaves starting the target to other code; the
     * startListener then starts this wrapper.
     */
    private var autoStart = true
    /**
     * The guard covers a start event that arrives after this wrapper was already started or
     * finished by another path.
     */
    private val startListener: Listener<rs.lib.core.event.Event> = Listener<rs.lib.core.event.Event> { _ ->
        if (getThreadController().isDisposed()) return@Listener
        getThreadController().callNextFrame {
            if (isFinished() || isRunning()) return@callNextFrame
            start()
        }
    }
    /**
     * The figures are read from the event in the later frame, not at the moment it was dispatched.
     */
    private val progressListener: Listener<rs.lib.core.event.Event> = Listener<rs.lib.core.event.Event> { event ->
        val taskEvent = event as TaskEvent
        if (getThreadController().isDisposed()) return@Listener
        getThreadController().callNextFrame {
            if (!isRunning()) return@callNextFrame
            progress(taskEvent.getProgressValue(), taskEvent.getTotalValue())
        }
    }
    private val errorListener: Listener<rs.lib.core.event.Event> = Listener<rs.lib.core.event.Event> { event ->
        val taskEvent = event as TaskEvent?
        if (getThreadController().isDisposed()) return@Listener
        // This count is raised synchronously, before the hop, so the target's error event cannot
        // complete until this wrapper's own error event has been resolved.
        taskEvent!!.setPendingAsyncResponseCount(taskEvent.getPendingAsyncResponseCount() + 1)
        getThreadController().callNextFrame {
            val errorEvent = TaskEvent(TaskEvent.errorType)
            errorEvent.target = this@WrapperTask
            val targetTask = getTypedTask()!!
            setError(targetTask.getError())
            setErrorEvent(errorEvent)
            errorEvent.setCompletionRunnable(object : RsRunnable {
                override fun run() {
                    // The flag is captured on this thread; it is then copied to the target's event
                    // and the pending count decremented on the target's controller.
                    val wasCompleted = errorEvent.isCompleted()
                    val task = getTypedTask()!!
                    task.getThreadController().callNextFrame {
                        if (wasCompleted) {
                            taskEvent.markCompleted()
                        }
                        taskEvent.onAsyncResponseDone()
                    }
                }
            })
            // clearError clears this wrapper's error at once, then the same arguments go to the
            // target event's completion listener on the target thread; that listener must be set,
            // or the !! throws.
            errorEvent.setCompletionListener(object : TaskEvent.FinishCallback {
                override fun onComplete(clearError: Boolean, cancelled: Boolean) {
                    if (clearError) {
                        setError(null)
                    }
                    val task = getTypedTask()!!
                    task.getThreadController().callNextFrame {
                        val listener = taskEvent.getCompletionListener()!!
                        listener.onComplete(clearError, cancelled)
                    }
                }
            })
            getOnErrorSignal().dispatch(errorEvent)
        }
    }
    /**
     * A finished target is mapped onto this task: cancelled becomes cancel, an error becomes
     * errorFinish, anything else becomes done.
     */
    private val finishListener: Listener<rs.lib.core.event.Event> = Listener<rs.lib.core.event.Event> { _ ->
        if (getThreadController().isDisposed()) return@Listener
        getThreadController().callNextFrame {
            if (!isRunning()) return@callNextFrame
            val targetTask = getTypedTask()!!
            if (targetTask.isCancelled()) {
                cancel()
                return@callNextFrame
            }
            val t = getTypedTask()!!.getError()
            if (t != null) {
                errorFinish(t)
            } else {
                done()
            }
        }
    }
    /**
     * The constructors set task, taskBuilder or runnable; threadController always belongs to the
     * target side.
     */
    private var task: Task2? = null
    private var threadController: Controller? = null
    private var taskBuilder: TaskFactory? = null
    private var runnable: RsRunnable? = null

    constructor(target: Task2?) {
        if (target == null) {
            throw RuntimeException("target is null")
        }
        this.task = target
        this.threadController = target.getThreadController()
        if (this.threadController == null) {
            error("myTargetThreadController is null")
        }
    }

    /**
     * The task is built lazily, on the target thread, when this wrapper starts.
     */
    constructor(targetThreadController: Controller, targetTaskBuilder: TaskFactory) {
        this.threadController = targetThreadController
        this.taskBuilder = targetTaskBuilder
    }

    /**
     * The runnable runs on the target thread; this task then finishes with done one callSoon later
     * on its own controller.
     */
    constructor(targetThreadController: Controller, runnable: RsRunnable) {
        this.threadController = targetThreadController
        this.runnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        setName(name)
    }

    fun setAutoStart(value: Boolean) {
        autoStart = value
    }

    fun getTypedTask(): Task2? = task

    override fun doStart() {
        if (isFinished()) {
            error("Already finished")
        }
        if (threadController == null) {
            CrashLogger.log("running", isRunning())
            CrashLogger.log("finished", isFinished())
            CrashLogger.log("name", getName())
            error("myTargetThreadController is null")
        }
        // Everything below runs on the target thread; a disposed wrapper controller turns into
        // cancel.
        threadController?.callNextFrame {
            if (getThreadController().isDisposed()) {
                cancel()
                return@callNextFrame
            }
            if (isCancelled()) return@callNextFrame
            if (runnable != null) {
                val runnable = runnable
                runnable?.run()
                getThreadController().callSoon {
                    if (!isRunning()) return@callSoon
                    done()
                }
                return@callNextFrame
            }
            val taskBuilder = taskBuilder
            if (taskBuilder != null) {
                // A builder wrapper supports only one start, because a second build would find
                // task already set.
                task?.let { error("myTarget is not null") }
                task = taskBuilder.build()
            }
            val t = task!!
            // A target that has already finished will send no more events, so its outcome is
            // copied here directly.
            if (t.isFinished()) {
                getThreadController().callSoon {
                    if (!isRunning()) return@callSoon
                    if (task!!.isCancelled()) {
                        cancel()
                        return@callSoon
                    }
                    val error = getTypedTask()!!.getError()
                    if (error != null) {
                        errorFinish(error)
                    } else {
                        done()
                    }
                }
                return@callNextFrame
            }
            // Listeners are added before start so that the target's own start event is seen.
            t.getOnStartSignal().add(startListener)
            t.getOnProgressSignal().add(progressListener)
            t.getOnErrorSignal().add(errorListener)
            t.getOnFinishSignal().add(finishListener)
            if (autoStart && !t.isRunning()) {
                t.start()
            }
        }
    }

    /**
     * The request is forwarded on the target thread, and only to a running target; with no task
     * yet nothing happens.
     */
    override fun doCancel() {
        if (task == null) return
        threadController!!.callNextFrame {
            if (task!!.isRunning()) {
                task!!.cancel()
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (threadController == null) throw RuntimeException("myTargetThreadController is null, myTarget=${task!!}")
        threadController?.callSoon {
            if (task != null) {
                task!!.getOnStartSignal().remove(startListener)
                task!!.getOnProgressSignal().remove(progressListener)
                task!!.getOnErrorSignal().remove(errorListener)
                task!!.getOnFinishSignal().remove(finishListener)
            }
        }
        threadController = null
    }
}
