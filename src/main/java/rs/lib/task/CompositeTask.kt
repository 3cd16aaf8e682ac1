/*
 * Runs a set of child tasks as one task, keeping the active children in a pool and the successive
 * children in a queue that waits until the pool is empty. Children arrive through add, which moves
 * onto this task's thread and wraps children whose thread controller is not alive. addThreadSafe
 * then records per-child data and routes each child to the pool or the queue. Listeners on the
 * pooled children combine their progress and labels, forward their errors and, when a child
 * finishes, drop it from the pool and call validatePool. validatePool promotes the next queued
 * child, or calls done once the pool and the queue are both empty.
 */
package rs.lib.task

import rs.lib.core.BuildFlags
import rs.lib.core.RsRunnable
import rs.lib.core.CrashLogger
import rs.lib.core.Logger
import rs.lib.core.SystemUtils
import rs.lib.core.event.Event
import rs.lib.core.event.Listener
import rs.lib.core.event.Signal
import rs.lib.text.Indenter

/**
 * While doInit runs, myIsInitializing stops addToPool from starting children; doStart then copies
 * the pool into myStartQueue and starts those children one by one.
 */
open class CompositeTask : Task2() {

    /**
     * addToPool and processStartQueue start children through startPoolTask, which dispatches this
     * signal only if the started child reports isRunning.
     */
    var onNewTaskSignal = Signal<TaskStartEvent>()
    private var myIsInitializing = false
    /**
     * Holds successive children; validatePool takes from the front only when the pool is empty, so
     * they run one after another.
     */
    private var myQueue = mutableListOf<Task2>()
    /**
     * A snapshot of the pool taken in doStart and consumed by processStartQueue; it stays null
     * until the first start.
     */
    private var myStartQueue: MutableList<Task2>? = null
    /**
     * When set, this task never starts its children, removes finished children and restarts itself
     * when a child is added.
     */
    private var myIsWatcher = false
    private var myIsDebugChildTracking = false
    /**
     * Holds the children this task currently listens to and counts toward progress, label and
     * doNeed.
     */
    private var myPool = mutableListOf<Task2>()
    /**
     * Reset in doStart and incremented once for each pooled child that finishes.
     */
    private var myFinishedTaskCount = 0
    /**
     * Maps a child's uin to its flags; the only key set is "skipError", and entries are dropped on
     * finish or remove.
     */
    private var myTaskDataMap = HashMap<Int, HashMap<String, String>>()
    /**
     * Only checks membership, logging when a child that is not in the pool reports a start.
     */
    private val onChildStart = object : Listener<Event> {
        override fun onEvent(e: Event) {
            val e1 = e as TaskEvent?
            val c = e1!!.typedTarget
            val index = myPool.indexOf(c)
            if (index == -1) {
                CrashLogger.log(IllegalStateException("Task started, but it does not belong to myPool"))
            }
        }
    }
    private val onChildProgress = object : Listener<Event> {
        override fun onEvent(e: Event) {
            // The progress update runs later when profiling is on or when the event arrives off
            // this task's thread; otherwise it runs at once.
            if (BuildFlags.profilingEnabled || !threadController.isAlive()) {
                threadController.callNextFrame {
                    // The deferred update can run after disposal, so the disposed state is checked
                    // first.
                    if (myIsDisposed) {
                        CrashLogger.log(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                    } else {
                        updateProgress()
                    }
                }
            } else {
                updateProgress()
            }
        }
    }
    private val onChildLabelChange = object : Listener<Event> {
        override fun onEvent(e: Event) {
            // Label changes are always applied on the next frame of this task's thread.
            threadController.callNextFrame {
                updateLabel()
            }
        }
    }
    /**
     * A child error flagged with skipError is ignored. Any other child error is raised again on
     * the next frame as this task's own error event, carrying the child's error. The child's event
     * is held open until that re-raised event completes.
     */
    private val onChildError = object : Listener<Event> {
        override fun onEvent(e: Event) {
            val c = e as TaskEvent?
            val b = c!!.typedTarget
            val id = b.uin
            val data = myTaskDataMap.get(id)
            if (data == null) {
                CrashLogger.log(IllegalStateException("CompositeTask.onChildError(), data is null, task=$b"))
            }
            if (b.error != null) {
                if (data!!.containsKey("skipError")) {
                    return
                }
            }
            // This extra pending response keeps the child's event open; onAsyncResponseDone on the
            // child's thread later balances it.
            c.setPendingAsyncResponseCount(c.getPendingAsyncResponseCount() + 1)
            threadController.callNextFrame {
                val e = TaskEvent(TaskEvent.errorType)
                e.target = this@CompositeTask
                error = b.error
                errorEvent = e
                e.setCompletionRunnable(object : RsRunnable {
                    override fun run() {
                        val f1 = e.isCompleted()
                        b.threadController.callNextFrame {
                            if (f1) {
                                c.markCompleted()
                            }
                            c.onAsyncResponseDone()
                        }
                    }
                })
                e.setCompletionListener(object : TaskEvent.FinishCallback {
                    override fun onComplete(isFullyHandled: Boolean, isAsync: Boolean) {
                        // If listeners of this task fully handled the error, this task's error is
                        // cleared, and the outcome is passed back to the child's own completion
                        // listener.
                        if (isFullyHandled) {
                            error = null
                        }
                        b.threadController.callNextFrame {
                            c.getCompletionListener()!!.onComplete(isFullyHandled, isAsync)
                        }
                    }
                })
                onErrorSignal.dispatch(e)
            }
        }
    }
    private val onChildFinish = object : Listener<Event> {
        override fun onEvent(e: Event) {
            val e1 = e as TaskEvent?
            val b = e1!!.typedTarget
            // This work is deferred to the next frame of this task's thread, so the pool changes
            // only there.
            threadController.callNextFrame {
                removeActiveTaskListeners(b)
                if (myIsWatcher) {
                    removeChild(b)
                }
                if (myIsDisposed) {
                    CrashLogger.log(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
                } else {
                    val uin = b.uin
                    val data = myTaskDataMap.get(uin)
                    myTaskDataMap.remove(uin)
                    val index = myPool.indexOf(b)
                    if (index == -1) {
                        // doFinish and doCancel empty the pool before their children finish, so a
                        // missing child is only logged while this task has not finished.
                        if (!isFinished) {
                            CrashLogger.log("task.name", b.name)
                            CrashLogger.log("name", name)
                            CrashLogger.log("cancelled", isCancelled)
                            CrashLogger.log("this.disposed", myIsDisposed)
                            CrashLogger.log(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                        }
                    } else {
                        myPool.removeAt(index)
                        myFinishedTaskCount++
                        if (!isCancelled) {
                            if (b.error != null) {
                                // A child error without skipError finishes this task with that
                                // error, unless it is a watcher; the return skips validatePool and
                                // doChildFinish.
                                if (!data!!.containsKey("skipError") && !myIsWatcher) {
                                    val error = b.error!!
                                    errorFinish(error)
                                    return@callNextFrame
                                }
                            }
                            validatePool()
                            doChildFinish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Declared lateinit and assigned in init so that the lambda can reschedule or call itself.
     */
    private lateinit var processStartQueue: () -> Unit

    init {
        processStartQueue = {
            val startQueue = myStartQueue!!
            if (startQueue.size != 0) {
                val task = myStartQueue!!.removeAt(0)
                // Children that are already running or finished are skipped, and a watcher never
                // starts them.
                if (!myIsWatcher && !task.isRunning && !task.isFinished) {
                    startPoolTask(task)
                }
                // Each pass starts one child. With a pool of three, DEBUG_ASYNC_SWITCH spreads the
                // three starts over three stage frames; otherwise they recurse at once.
                // validatePool runs after the last one.
                if (!isFinished) {
                    if (myStartQueue!!.size == 0) {
                        validatePool()
                    } else if (!isFinished) {
                        if (DEBUG_ASYNC_SWITCH) {
                            SystemUtils.getActiveStage().callNextFrame(processStartQueue)
                        } else {
                            processStartQueue()
                        }
                    }
                }
            }
        }
    }

    protected open fun doInit() {

    }

    override fun doDispose() {
        myPool.clear()
        myQueue.clear()
        myTaskDataMap.clear()
        super.doDispose()
    }

    override fun doNeed(): Boolean {
        // The task counts as needed while its own flag is set or while any child is pooled or
        // queued.
        return myIsNeed || myPool.size != 0 || myQueue.size != 0
    }

    override fun doStart() {
        if (myIsDisposed) {
            CrashLogger.log("this", toString())
            CrashLogger.log("name", name)
            CrashLogger.log(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        myIsInitializing = true
        doInit()
        myIsInitializing = false
        // doInit may already have finished this task, and then nothing more is started.
        if (isFinished) return
        myFinishedTaskCount = 0
        updateProgress()
        updateLabel()
        if (isFinished) return
        // With no children at all, the task completes at once.
        if (myPool.size == 0 && myQueue.size == 0) {
            done()
            return
        }
        // The pool is copied so that processStartQueue can consume its own list while starting
        // children adds nothing to it.
        myStartQueue = ArrayList(myPool.size)
        val n = myPool.size
        for (i in 0 until n) {
            myStartQueue!!.add(i, myPool[i])
        }
        processStartQueue()
    }

    override fun doFinish(e: TaskEvent) {
        threadController.flush()
        if (myPool.size != 0) {
            if (error == null && !isCancelled) {
                CrashLogger.log(IllegalStateException("CompositeTask.doFinish(), successfull finishing with running tasks"))
            } else {
                // The pool is swapped for a new list and the listeners are removed before each
                // cancel, so late child callbacks find no matching child.
                val pool = myPool
                myPool = ArrayList()
                for (child in pool) {
                    removeActiveTaskListeners(child)
                    child.cancel()
                }
            }
            if (myPool.size != 0) {
                CrashLogger.log(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            myQueue = ArrayList<Task2>()
        }
        updateProgress()
    }

    override fun doCancel() {
        // Same swap as in doFinish: the listeners are removed before cancelling, and then the
        // queue is discarded.
        if (myPool.size != 0) {
            val pool = myPool
            myPool = ArrayList<Task2>()
            for (child in pool) {
                removeActiveTaskListeners(child)
                child.cancel()
            }
        }
        myQueue = ArrayList<Task2>()
    }

    /**
     * A hook that runs after a pooled child finishes without a fatal error and after validatePool
     * has run.
     */
    open fun doChildFinish() {

    }

    /**
     * Adds task to execution list/pool.
     *
     * Tasks put forward for execution using this method are treated as parallel.
     * @param task task to put forward for execution
     * @see add
     * @see parallel
     */
    fun add(task: Task2) {
        add(task, false)
    }

    /**
     * Uses parallel mode, so the child joins the pool directly.
     */
    fun add(task: Task2, skipError: Boolean = false) {
        add(task, skipError, parallel())
    }

    /**
     * Adds task to execution list/pool.
     *
     * @param inputTask task to put forward for execution
     * @param skipError if true, an error of the task does not finish this task with an error.
     * @param mode execution mode - either successive or parallel. By default - parallel.
     * @see successive
     *
     * @see parallel
     */
    fun add(inputTask: Task2, skipError: Boolean, mode: String?) {
        // A finished watcher is still accepted, because addThreadSafe restarts it.
        if (isFinished && !myIsWatcher) {
            CrashLogger.log("this", toString())
            CrashLogger.log(IllegalStateException("CompositeTask is already finished"))
        } else {
            //задача добавляется в потоке этой задачи
            threadController.callNextFrame {
                if (myIsDisposed) return@callNextFrame

                if (inputTask.threadController.isAlive()) {
                    addThreadSafe(inputTask, skipError, mode)
                } else {
                    // A child whose thread controller is not alive runs inside a WrapperTask; a
                    // watcher starts the wrapper at once with autostart off.
                    var c: WrapperTask? = WrapperTask(inputTask, "CompositeTask.threadSwitch for ${inputTask.name}")
                    if (myIsWatcher) {
                        c!!.setAutoStart(false)
                        c.start()
                    }
                    addThreadSafe(c!!, skipError, mode)
                }
            }
        }
    }

    private fun addThreadSafe(task: Task2?, skipError: Boolean, mode: String?) {
        var tmode = mode
        // A null mode means successive, and DEBUG_ALL_SUCCESSIVE forces successive for every add.
        if (tmode == null) {
            tmode = successive()
        }
        if (DEBUG_ALL_SUCCESSIVE) {
            tmode = successive()
        }
        if (task == null) {
            CrashLogger.log(IllegalStateException("CompositeTask.add(), task missing, task"))
        } else if (task.isFinished) {
            // Children that have already finished are dropped without tracking.
            return
        } else if (successive() != tmode && parallel() != tmode) {
            CrashLogger.log(IllegalStateException("CompositeTask.add(), unexpected mode: \"" + tmode + "\", task is not added."))
        } else {

            addChild(task)
            val taskData = HashMap<String, String>()
            if (skipError) {
                taskData["skipError"] = "skipError"
            }
            myTaskDataMap[task.uin] = taskData

            // A running child enters the pool even in successive mode. Otherwise, successive A
            // added to an empty pool is pooled, successive B is queued, and B moves to the pool
            // when A finishes.
            if (task.isRunning || parallel() == tmode) {
                if (myPool.indexOf(task) != -1) {
                    CrashLogger.log("task", task.toString())
                    CrashLogger.log("this", toString())
                    CrashLogger.log(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
                }
                addToPool(task)
            } else if (tmode == successive()) {
                if (myPool.size == 0) {
                    addToPool(task)
                } else {
                    myQueue.add(task)
                }
            }
            updateProgress()
            updateLabel()
            if (myIsWatcher) {
                // A watcher that is not running clears isFinished and starts itself again.
                if (!isRunning) {
                    if (isFinished) {
                        isFinished = false
                    }
                    start()
                }
            }
            validatePool()
        }
    }

    /**
     * Removes the child from all tracking; its listeners are removed only if it was pooled.
     */
    fun remove(task: Task2) {
        if (myIsDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        removeChild(task)
        myTaskDataMap.remove(task.uin)
        myQueue.remove(task)
        if (myPool.remove(task)) {
            removeActiveTaskListeners(task)
        }
        if (myPool.contains(task)) CrashLogger.log(IllegalStateException(
                "Pool contains task, this=" + this + ", task=" + task))
        if (myQueue.contains(task)) CrashLogger.log(IllegalStateException(
                "Queue contains task, this=" + this + ", task=" + task))
    }

    private fun addToPool(task: Task2) {
        threadController.flush()
        if (myIsDebugChildTracking) {
            Logger.debug("addToPool(), task=" + task + ", this=" + this)
        }
        if (task.isFinished) {
            CrashLogger.log(IllegalStateException("task is finished: " + task + ", skipped"))
            return
        }
        myPool.add(task)
        addActiveTaskListeners(task)
        // A child is started here only while this task runs, is not a watcher and is not inside
        // doInit; otherwise processStartQueue or the child itself starts it.
        if (isRunning) {
            if (!myIsWatcher && !task.isRunning && !myIsInitializing) {
                startPoolTask(task)
            }
        }
        updateProgress()
    }

    private fun startPoolTask(task: Task2) {
        task.start()
        if (task.isRunning) {
            val e = TaskStartEvent(task)
            onNewTaskSignal.dispatch(e)
        }
    }

    /**
     * Sums units and totals over pooled children, skipping those with NaN units or zero totals.
     * With A at 3 of 10, B at NaN of 5 and C at 2 of 4, the result is progress(5, 14). An empty
     * pool gives (0, 0).
     */
    private fun updateProgress() {
        if (myPool.size == 0) {
            progress(0, 0)
            return
        }
        var total = 0
        var units = 0
        for (child in myPool) {
            if (child.units.toFloat().isNaN() || child.totalUnits == 0) continue
            units = (units + child.units).toInt()
            total += child.totalUnits
        }
        progress(units, total)
    }

    /**
     * Takes the label of the first pooled child that has one; if no child has a label, the label
     * stays as it was, and an empty pool clears it.
     */
    private fun updateLabel() {
        if (myPool.size != 0) {
            for (child in myPool) {
                val label = child.label
                if (label != null) {
                    setLabel(label)
                    return
                }
            }
        } else setLabel(null)
    }

    /**
     * Acts only when the pool is empty. Finished or cancelled queue heads are removed, then done
     * is called if nothing is left, or else the next queued child moves into the pool.
     */
    private fun validatePool() {
        threadController.flush()
        if (myPool.size != 0) return
        var task: Task2? = null
        while (myQueue.size != 0) {
            task = myQueue.removeAt(0)
            if (!task!!.isFinished && !task.isCancelled) {
                break
            }
            this.remove(task)
            task = null
        }
        if (task == null) {
            if (isFinished) return
            done()
            return
        }
        if (myPool.indexOf(task) != -1) {
            CrashLogger.log(IllegalStateException(
                    "CompositeTask, task is added to the pool for the second time"))
        }
        if (isCancelled) {
            CrashLogger.log(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
            return
        }
        addToPool(task)
    }

    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.add(onChildStart)
        task.onProgressSignal.add(onChildProgress)
        task.onLabelChangeSignal.add(onChildLabelChange)
        task.onErrorSignal.add(onChildError)
        task.onFinishSignal.add(onChildFinish)
    }

    private fun removeActiveTaskListeners(task: Task2) {
        task.onStartSignal.remove(onChildStart)
        task.onProgressSignal.remove(onChildProgress)
        task.onLabelChangeSignal.remove(onChildLabelChange)
        task.onErrorSignal.remove(onChildError)
        task.onFinishSignal.remove(onChildFinish)
    }

    /**
     * Should be set before children are added, because add and the listeners read it at the time
     * they run.
     */
    fun setWatcher(isWatcher: Boolean) {
        myIsWatcher = isWatcher
    }

    override fun toString(): String {
        var s = "CompositeTask, name=" + name
        if (myPool.size == 0) {
            s += ", no children"
        } else {
            for (t in myPool) {
                // Each child's description is indented under this task's name.
                s += Indenter.instance.indent("\nchild=" + t)
            }
        }
        return s
    }

    companion object {
        /**
         * These flags are shared by every CompositeTask instance.
         */
        var DEBUG_ASYNC_SWITCH = true
        var DEBUG_ALL_SUCCESSIVE = false
    }
}
