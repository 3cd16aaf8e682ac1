/*
 * A node in a display tree that keeps its local transform (position, scale, pivot, rotation or a
 * custom matrix), alpha, visibility, clip rect and color transform, and derives world values from
 * them lazily. Setters only raise this object's invalid flags; the world getters recompute on the
 * next read from the parent's world value, which in turn may recompute its own, so reads walk up
 * the parent chain. Attaching to or detaching from a stage goes through the stageRoot setter,
 * which runs the subclass hooks and the lazily created signals in a fixed order. Subclasses extend
 * behaviour through the empty doX hooks and the open invalidate and update methods.
 */
package rs.lib.display

import rs.lib.core.Logger
import rs.lib.core.SystemUtils
import rs.lib.core.color.ColorTransform
import rs.lib.defer.Controller
import rs.lib.core.event.Event
import rs.lib.core.event.Signal
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

open class DisplayObject {
    @JvmField
    var buttonMode = false
    /**
     * Only subclasses can assign it; nothing in this class reads or writes it.
     */
    open var compositeColorTransform: FloatArray? = null
        protected set

    var customTransform: FloatArray? = null
        set(value) {
            // The field is stored before the transform is invalidated, so the next
            // getWorldTransform reads the new matrix.
            field = value
            customTransformUpdated()
        }

    var hitRect: Rectangle? = null

    open var isDisposed = false
        protected set

    @JvmField
    var parent: DisplayObjectContainer? = null

    @JvmField
    var mask: DisplayObject? = null

    @JvmField protected var myUpdateIsEnable = false
    @JvmField protected var myRenderable = false

    private var onAdded: Signal<*>? = null
    private var onRemoved: Signal<*>? = null
    private var onAddedToStage: Signal<Event>? = null
    private var onRemovedFromStage: Signal<*>? = null

    private var onWorldTransformChange: Signal<*>? = null
    
    // Transform fields
    @JvmField protected var myAlpha = 1f
    /**
     * Each transform setter ignores changes smaller than EPS (1e-8), so setting the same value
     * again does not invalidate the cached world transform.
     */
    open var x = 0f
        set(value) {
            if (abs(value - x) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    open var y = 0f
        set(value) {
            if (abs(value - y) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    open var scaleX = 1f
        set(value) {
            if (abs(value - scaleX) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    open var scaleY = 1f
        set(value) {
            if (abs(value - scaleY) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    var pivotX = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    var pivotY = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    var rotation = 0f
        set(value) {
            if (abs(value - field) < EPS) return
            field = value
            invalidateWorldTransform()
        }
    /**
     * Neither this field nor pseudoZ is read in this class; both start as NaN.
     */
    @JvmField
    var distance = Float.NaN
    @JvmField
    var pseudoZ = Float.NaN

    open var alpha: Float
        get() = myAlpha
        set(value) {
            if (abs(value - myAlpha) < EPS) return
            myAlpha = value
            invalidateWorldAlpha()
        }

    /**
     * Returns early when the value is unchanged, so an unchanged value does not cause
     * recomputation.
     */
    open var isVisible = true
        set(value) {
            if (isVisible == value) return
            field = value
            invalidateWorldVisible()
        }
    private var myWorldVisible = true
    @JvmField protected var myWorldVisibleInvalid = true

    /**
     * One instance is reused for the whole object's life; updateWorldClipRect writes into it, and
     * getWorldClipRect returns that same object.
     */
    private val myWorldClipRect: Rectangle
    @JvmField protected var myWorldClipRectInvalid = true

    /**
     * Only the first six entries are written by updateWorldTransform, as a row-major 2x3 affine
     * matrix: [0] [1] [2] is the x row with translation in [2], and [3] [4] [5] is the y row with
     * translation in [5].
     */
    @JvmField protected val myWorldTransform = MatrixUtil.create()
    @JvmField protected var myWorldTransformInvalid = true

    private var myWorldAlpha = 1f
    @JvmField protected var myWorldAlphaInvalid = true

    @JvmField
    var name: String? = null

    open var stageRoot: Stage? = null
        set(newValue) {
            // The controller is flushed before the equality check, so pending deferred work runs
            // even when the stage does not change.
            threadController.flush()
            if (stageRoot === newValue) return

            if (newValue != null) {
                // field and stage are set before doStageAdded and the signal, so both the hook and
                // the listeners already see the new stage.
                field = newValue
                stage = newValue
                doStageAdded()
                if (onAddedToStage != null) (onAddedToStage!!)!!.dispatch(null)

            } else {
                // On detach the signal and doStageRemoved run while stage is still set, and it is
                // cleared only afterwards.
                if (onRemovedFromStage != null) onRemovedFromStage!!.dispatch(null)
                                
                doStageRemoved()

                field = null
                stage = null
            }
        }

    var stage: Stage? = null

    val threadController: Controller

    @JvmField protected var myColorTransformInvalid = false

    @JvmField protected var myColor: Int = 0

    open var color: Int
        get() = myColor
        set(value) {
            if (myColor == value) return
            myColor = value
            // Writes into the shared color-transform array, replacing any values previously
            // written to these entries by setColorLight or the colorTransform setter.
            val ct = requestColorTransform()
            ct[0] = 0f
            ct[1] = 0f
            ct[2] = 0f
            ct[3] = 1f
            // Takes the 8-bit channels at bits 16, 8 and 0, scaled to 0..1, and ignores the higher
            // bits; for 0xFF8000 this gives ct[4]=1, ct[5]=128/255≈0.502 and ct[6]=0.
            ct[4] = (value shr 16 and 0xff) / 255f
            ct[5] = (value shr 8 and 0xff) / 255f
            ct[6] = (value and 0xff) / 255f
            ct[7] = 0f
            updateColorTransform()
        }

    var myClipRect: Rectangle? = null

    init {
        this.myWorldClipRect = Rectangle(0f, 0f, 0f, 0f)
        // The controller is captured once at construction, so the object stays tied to whichever
        // stage was active when it was created.
        this.threadController = SystemUtils.getActiveStage()
    }

    fun isWorldVisible(): Boolean {
        if (myWorldVisibleInvalid) updateWorldVisible()
        return myWorldVisible
    }

    fun getWorldTransform(): FloatArray {
        if (myWorldTransformInvalid) updateWorldTransform()
        return myWorldTransform
    }

    fun getWorldAlpha(): Float {
        if (myWorldAlphaInvalid) updateWorldAlpha()
        return myWorldAlpha
    }

    fun getWorldClipRect(): Rectangle {
        if (myWorldClipRectInvalid) updateWorldClipRect()
        return myWorldClipRect
    }

    open fun dispose() {
        // A second dispose only logs an error, so calling it twice is harmless.
        if (isDisposed) {
            Logger.error("DisplayObject() Attempt to dispose for the second time, name=" + name)
            return
        }

        isDisposed = true
        // Detaching from the parent happens before doDispose, so the subclass hook runs after
        // removeChild has been called.
        if (parent != null) parent!!.removeChild(this)

        doDispose()
    }

    /**
     * Do dispose specific processing
     */
    protected open fun doDispose() {

    }

    open fun updateTransform() {
        threadController.flush()
        // The controller is always flushed, but subclass work in doUpdateTransform runs only when
        // myUpdateIsEnable is set.
        if (!myUpdateIsEnable) return
        doUpdateTransform()
    }

    open fun wantHitTest(): Boolean {
        return hitRect != null
    }

    open fun hitTest(pointX: Float, pointY: Float): Boolean {
        // Without a hitRect this returns false, consistent with wantHitTest.
        if (hitRect == null || !hitRect!!.containsPoint(pointX, pointY)) return false
        return true
    }

    /** Do specific processing when stageRoot assigned */
    protected open fun doStageAdded() {

    }

    /** Do specific processing when stageRoot set to null */
    protected open fun doStageRemoved() {

    }

    fun setClipRect(clipRect: Rectangle) {
        this.myClipRect = clipRect
        invalidateWorldClipRect()
    }

    protected fun invalidateWorldTransform() {
        invalidateWorldTransform(false)
    }

    /** Marks the world transform and the world clip rect as invalid */
    open fun invalidateWorldTransform(concatenated: Boolean) {
        myWorldTransformInvalid = true
        // The clip rect is marked as well, because updateWorldClipRect maps the local clip through
        // the world transform.
        myWorldClipRectInvalid = true
    }

    open fun invalidateWorldAlpha() {
        myWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        myWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        myWorldVisibleInvalid = true
    }

    protected fun updateWorldAlpha() {
        if (myWorldAlphaInvalid) {
            if (parent != null) {
                // Alpha multiplies down the chain; for example, own alpha 0.5 under a parent whose
                // world alpha is 0.8 gives 0.4.
                myWorldAlpha = myAlpha * parent!!.getWorldAlpha()

            } else {
                myWorldAlpha = myAlpha
            }

            myWorldAlphaInvalid = false
        }
    }

    protected open fun updateWorldTransform() {
        if (parent == null) {
            // A node without a parent gets the identity matrix, so its own x, y, scale and
            // rotation are not applied.
            myWorldTransform[0] = 1f
            myWorldTransform[1] = 0f
            myWorldTransform[2] = 0f
            myWorldTransform[3] = 0f
            myWorldTransform[4] = 1f
            myWorldTransform[5] = 0f
            myWorldTransform[6] = 0f
            myWorldTransform[7] = 0f
            myWorldTransform[8] = 1f

        } else {
            var sr = 0f
            var cr = 1f

            val matrix = parent!!.getWorldTransform()
            val a00 = matrix[0]
            val a01 = matrix[1]
            val a02 = matrix[2]
            val a10 = matrix[3]
            val a11 = matrix[4]
            val a12 = matrix[5]

            var b00: Float
            var b01: Float
            var b02: Float
            var b10: Float
            var b11: Float
            var b12: Float
            // A custom transform replaces the local matrix completely, so x, y, scale, pivot and
            // rotation are ignored while it is set.
            if (customTransform != null) {
                b00 = customTransform!![0]
                b01 = customTransform!![1]
                b02 = customTransform!![2]
                b10 = customTransform!![3]
                b11 = customTransform!![4]
                b12 = customTransform!![5]

            } else {
                // sin and cos are computed only for non-zero rotation, given in radians; otherwise
                // sr=0 and cr=1 leave the matrix unrotated.
                if (rotation != 0f) {
                    sr = sin(rotation.toDouble()).toFloat()
                    cr = cos(rotation.toDouble()).toFloat()
                }

                b00 = cr * scaleX
                b01 = -sr * scaleY
                // The translation includes the pivot mapped through the rotation and scale; for
                // example, scale 2, pivot (10,0) and x=5 give b00=2 and b02=5-20=-15, so the local
                // pivot point lands at x=5.
                b02 = x - pivotX * b00 - pivotY * b01
                b10 = sr * scaleX
                b11 = cr * scaleY
                b12 = y - pivotY * b11 - pivotX * b10
            }

            // Computes the world matrix as parent × local for 2x3 affine matrices, with the
            // parent's translation added last.
            myWorldTransform[0] = a00 * b00 + a01 * b10
            myWorldTransform[1] = a00 * b01 + a01 * b11
            myWorldTransform[2] = a00 * b02 + a01 * b12 + a02
            myWorldTransform[3] = a10 * b00 + a11 * b10
            myWorldTransform[4] = a10 * b01 + a11 * b11
            myWorldTransform[5] = a10 * b02 + a11 * b12 + a12

            myWorldTransformInvalid = false

            // Listeners are notified only after a recompute in the branch that has a parent.
            if (onWorldTransformChange != null) onWorldTransformChange!!.dispatch(null)
        }
    }

    protected fun updateWorldClipRect() {
        if (myWorldClipRectInvalid) {
            // Without a parent, the world clip rect is left as it is; it starts as a zero rect.
            if (parent != null) {
                val parentWorldClipRect = parent!!.getWorldClipRect()

                // A parent clip of zero width and height is treated as no clip, so this object's
                // own clip rect is used alone, or an empty rect when it has none. An empty
                // intersection (negative width or height) still clips, so it hides the children.
                if (parentWorldClipRect.width != 0f || parentWorldClipRect.height != 0f) {
                    if (myClipRect == null) {
                        myWorldClipRect.x = parentWorldClipRect.x
                        myWorldClipRect.y = parentWorldClipRect.y
                        myWorldClipRect.width = parentWorldClipRect.width
                        myWorldClipRect.height = parentWorldClipRect.height
                    } else {
                        // This local clip is mapped to world coordinates and then intersected with
                        // the parent's clip; for example, parent (0,0,100,100) and own
                        // (50,50,100,100) give (50,50,50,50).
                        rectLocalToGlobal(myClipRect!!, myWorldClipRect)

                        val minx = max(parentWorldClipRect.x, myWorldClipRect.x)
                        val miny = max(parentWorldClipRect.y, myWorldClipRect.y)
                        val maxx =
                            min(parentWorldClipRect.x + parentWorldClipRect.width, myWorldClipRect.x + myWorldClipRect.width)
                        val maxy = min(
                            parentWorldClipRect.y + parentWorldClipRect.height,
                            myWorldClipRect.y + myWorldClipRect.height
                        )

                        myWorldClipRect.x = minx
                        myWorldClipRect.y = miny
                        myWorldClipRect.width = maxx - minx
                        myWorldClipRect.height = maxy - miny
                    }

                } else {
                    if (myClipRect != null) {
                        rectLocalToGlobal(myClipRect!!, myWorldClipRect)

                    } else {
                        myWorldClipRect.x = 0f
                        myWorldClipRect.y = 0f
                        myWorldClipRect.width = 0f
                        myWorldClipRect.height = 0f
                    }
                }
            }

            myWorldClipRectInvalid = false
        }
    }

    protected fun updateWorldVisible() {
        if (myWorldVisibleInvalid) {
            if (parent != null) {
                // A hidden node is not world-visible whatever its parent is, and in that case the
                // parent is not queried.
                myWorldVisible = (if (isVisible) parent!!.isWorldVisible() else false)

            } else {
                myWorldVisible = isVisible
            }

            myWorldVisibleInvalid = false
        }
    }

    /** Called from updateTransform() only when myUpdateIsEnable is true */
    protected open fun doUpdateTransform() {

    }

    /**
     * Sets scaleX and scaleY to the same value.
     */
    open fun setScale(value: Float) {
        scaleX = value
        scaleY = value
    }

    /**
     * Call this after changing the contents of the customTransform array in place, because the
     * setter only runs when the reference is assigned.
     */
    fun customTransformUpdated() {
        invalidateWorldTransform()
    }

    open fun dragged() {

    }

    fun setColorLight(colorLight: Int) {
        val cml = requestColorTransform()
        // Like the color setter, this works on the array from requestColorTransform and then calls
        // updateColorTransform.
        ColorTransform.setMultiply(cml, colorLight)
        updateColorTransform()
    }

    @JvmField protected var myColorTransform: FloatArray? = null

    var colorTransform: FloatArray?
        get() = myColorTransform
        set(value) {
            // Null removes the array; otherwise the incoming array is passed to
            // ColorTransform.instance.copy with this object's own array as the destination,
            // instead of being stored.
            if (value == null) {
                myColorTransform = null
            } else {
                if (myColorTransform == null) myColorTransform = ColorTransform.instance.identity()
                ColorTransform.instance.copy(value, myColorTransform!!)
            }
            updateColorTransform()
        }

    open fun invalidateColorTransform() {
        myColorTransformInvalid = true
    }

    fun applyColorTransform() {
        updateColorTransform()
    }

    /**
     * Empty in this class; color, setColorLight, colorTransform and applyColorTransform all call
     * it after the array changes.
     */
    open fun updateColorTransform() {

    }

    fun requestColorTransform(): FloatArray {
        // The array is created lazily as an identity transform, so objects that never get a color
        // allocate nothing.
        if (myColorTransform == null) myColorTransform = ColorTransform.instance.identity()
        return myColorTransform!!
    }

    fun getOnAdded(): Signal<*> {
        // Signals are created only when first requested, and the dispatch sites skip them while
        // they are null.
        if (onAdded == null) onAdded = Signal<Any>()
        return onAdded!!
    }

    fun afterAdded() {
        // The subclass hook runs before the listeners are notified; afterRemoved uses the same
        // order.
        this.doAdded()
        if (onAdded != null) (onAdded!!).dispatch(null)
    }

    fun getOnRemoved(): Signal<*> {
        if (onRemoved == null) onRemoved = Signal<Any>()
        return onRemoved!!
    }

    fun getOnWorldTransformChange(): Signal<*> {
        if (onWorldTransformChange == null) onWorldTransformChange = Signal<Any>()
        return onWorldTransformChange!!
    }

    fun afterRemoved() {
        this.doRemoved()
        if (onRemoved != null) (onRemoved!!).dispatch(null)
    }

    protected open fun doAdded() {

    }

    protected open fun doRemoved() {

    }

    fun getOnAddedToStage(): Signal<Event> {
        if (onAddedToStage == null) onAddedToStage = Signal()
        return onAddedToStage!!
    }

    fun getOnRemovedFromStage(): Signal<*> {
        if (onRemovedFromStage == null) onRemovedFromStage = Signal<Any>()
        return onRemovedFromStage!!
    }

    @JvmOverloads
    fun localToGlobal(source: Point2, target: Point2? = null): Point2 {
        var target = target
        if (target == null) target = Point2(0f, 0f)

        // getWorldTransform is called six times, but only the first call can trigger a recompute.
        val m00 = getWorldTransform()[0]
        val m10 = getWorldTransform()[3]
        val m01 = getWorldTransform()[1]
        val m11 = getWorldTransform()[4]
        val tx = getWorldTransform()[2]
        val ty = getWorldTransform()[5]

        val tmpX = source.x
        val tmpY = source.y
        // Applies the affine map; with m00=2, m01=0 and tx=-15, a source x of 10 maps to 5.
        target.x = m00 * tmpX + m01 * tmpY + tx
        target.y = m11 * tmpY + m10 * tmpX + ty

        return target
    }

    @JvmOverloads
    fun globalToLocal(source: Point2, target: Point2? = null): Point2 {
        var target = target
        if (target == null) target = Point2(0f, 0f)

        val m00 = getWorldTransform()[0]
        val m10 = getWorldTransform()[3]
        val m01 = getWorldTransform()[1]
        val m11 = getWorldTransform()[4]
        val tx = getWorldTransform()[2]
        val ty = getWorldTransform()[5]

        val sourceX = source.x
        // Solves the 2x2 system by eliminating x first and dividing by m00, so it needs m00 to be
        // non-zero; x is then found by substituting the new target.y.
        target.y = (source.y - m10 / m00 * sourceX + m10 / m00 * tx - ty) / (m11 - m10 * m01 / m00)
        target.x = (sourceX - target.y * m01 - tx) / m00

        return target
    }

    @JvmOverloads
    fun rectLocalToGlobal(src: Rectangle, target: Rectangle? = null): Rectangle {
        // Uses the companion's scratch points, shared by all instances, instead of allocating; tl
        // and br are those same objects.
        ourTempPoint1.x = src.x
        ourTempPoint1.y = src.y

        ourTempPoint2.x = src.x + src.width
        ourTempPoint2.y = src.y + src.height

        val tl = localToGlobal(ourTempPoint1, ourTempPoint1)
        val br = localToGlobal(ourTempPoint2, ourTempPoint2)

        if (target == null)
            // Only two corners are transformed, so under rotation or negative scale the result is
            // not a bounding box, and its width or height can be negative.
            return Rectangle(tl.x, tl.y, br.x - tl.x, br.y - tl.y)

        target.x = tl.x
        target.y = tl.y
        target.width = br.x - tl.x
        target.height = br.y - tl.y

        return target
    }

    @JvmOverloads
    fun rectGlobalToLocal(src: Rectangle, target: Rectangle? = null): Rectangle {
        // Here new points are allocated, and each point is converted in place.
        var tl = Point2(src.x, src.y)
        val br = Point2(src.x + src.width, src.y + src.height)

        tl = globalToLocal(tl, tl)
        val br2 = globalToLocal(br, br)

        if (target == null)
            return Rectangle(tl.x, tl.y, br2.x - tl.x, br2.y - tl.y)

        target.x = tl.x
        target.y = tl.y
        target.width = br2.x - tl.x
        target.height = br2.y - tl.y
        return target
    }

    fun distanceLocalToGlobal(length: Float): Float {
        ourTempPoint1.x = 0f
        ourTempPoint1.y = 0f
        ourTempPoint2.x = length
        ourTempPoint2.y = 0f

        // With no target given, localToGlobal allocates new result points, so the scratch points
        // are only used as input here.
        val p1 = localToGlobal(ourTempPoint1)
        val p2 = localToGlobal(ourTempPoint2)

        // Only the x difference is returned; with a world scale of 2 and no rotation, a length of
        // 3 gives 6.
        return p2.x - p1.x
    }

    companion object {
        /**
         * The threshold below which the transform and alpha setters treat a new value as
         * unchanged.
         */
        private var EPS = 1e-8f

        private val ourTempPoint1 = Point2()
        private val ourTempPoint2 = Point2()
    }
}
