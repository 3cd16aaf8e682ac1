/*
 * Provides a stage that registers itself under its creating thread and turns platform key and
 * touch events into the stage's own input objects. The constructor adds the instance to a shared
 * thread-keyed map that getCurrentStage reads and doDispose clears. Key events reach the focus
 * manager only when the key dispatcher leaves them unconsumed.
 */
package rs.lib.texture

import android.view.KeyEvent
import android.view.MotionEvent
import rs.lib.display.Stage
import rs.lib.display.StageSignalHolder
import rs.lib.render.font.FontManager
import rs.lib.l.c.host.ViewController
import rs.lib.l.c.stagebase.StageHolder
import rs.lib.gl.display.BoxManager
import rs.lib.gl.control.ControlManager
import rs.lib.gl.control.FocusManager

class GameStage(renderer: SceneRenderer) : Stage(renderer) {
    protected var thread: Thread? = Thread.currentThread()

    init {
        // A second stage built on the same thread replaces this entry, so getCurrentStage returns
        // the newest one.
        threadStages.put(thread!!, this)
    }

    override fun doDispose() {
        super.doDispose()
        (threadStages as MutableMap<Thread?, Stage>).remove(thread)
        thread = null
    }

    override fun createInteractionManager(): StageSignalHolder {
        return TouchHandler(this)
    }

    override fun createFontManager(): FontManager {
        return FontManager(this.renderer as SceneRenderer)
    }

    override fun createViewController(): ViewController {
        return ControlManager(this)
    }

    override fun createStageHolder(): StageHolder {
        return BoxManager(this)
    }

    fun dispatchKeyEvent(event: KeyEvent, timestampMs: Long): Boolean {
        val keyInput = KeyInput(event, timestampMs)
        this.keyDispatcher.dispatch(keyInput)
        if (keyInput.consumed) return true
        // Returns whatever the focus manager reports, so a key that neither the dispatcher nor the
        // focus manager handles yields false.
        return (this.viewController!!.dispatcher as FocusManager).handleKeyEvent(keyInput)
    }

    fun dispatchMotionEvent(event: MotionEvent, timestampMs: Long) {
        val pointerEvent = PointerEvent(event, timestampMs)
        (interactionManager as TouchHandler).dispatchTouch(pointerEvent, timestampMs)
    }

    companion object {
        private val threadStages = HashMap<Thread, Stage>()

        @Synchronized
        fun getCurrentStage(): Stage? {
            return threadStages.get(Thread.currentThread())
        }
    }
}
