/*
 * Holds one pixel buffer and its size for a TextureManager, and remembers where the pixels came
 * from: a file or asset path, a context with a resource id, or nothing when a buffer or bitmap was
 * passed in directly. That origin decides ownership: pixels found by path or resource come from
 * BitmapManager and are handed back to it, while a buffer with no origin is released directly.
 * Each setPixelBuffer call updates the size, registers the texture with the manager the first
 * time, and fires onReload.
 */
package rs.lib.texture;

import android.content.Context;
import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.AppLog;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.IntPixelBuffer;
import rs.lib.bitmap.NativeBuffer;
import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.TextureUtil;

public class Texture {
    public static final TextureCompanion Companion = new TextureCompanion((DefaultConstructorMarker) null);
    /**
     * Values for memoryPolicy; nothing in this class branches on them.
     */
    public static final int MEMORY_POLICY_DEFAULT = 0;
    public static final int MEMORY_POLICY_FREE = 2;
    public static final int MEMORY_POLICY_KEEP = 1;
    private int dpiId = -1;
    private int filtering;
    private int glTextureName = -1;
    /**
     * Width and height stay -1 until the first pixel buffer is set.
     */
    private int height = -1;
    private boolean isDisposed;
    private boolean isAssetsPath;
    private float hackScale = 1.0f;
    private int memoryPolicy;
    /**
     * Set once registerTexture2 has been called, so later buffers do not register the texture
     * again.
     */
    private boolean myIsRegistered;
    private boolean myMipMapGenerated;
    private NativeBuffer myPixelBuffer;
    private String name;
    private EventDispatcher<Event> onReload = new EventDispatcher<>();
    private int originalHeight = -1;
    /**
     * Minimum reported height; when it exceeds the buffer's height, height is raised to it and
     * originalHeight keeps the buffer's own height.
     */
    private int extraHeight = -1;
    private int pixelFormat = 6408;
    private boolean repeatMode;
    /**
     * A resourceId of -1 together with a null path and a null context marks the buffer as owned by
     * this texture rather than by BitmapManager.
     */
    private int resourceId = -1;
    private int sampleSize = 1;
    private Context context;
    private TextureNode.Builder loadTaskBuilder;
    private String path;
    private final TextureManager textureManager;
    private int width = -1;

    public static final class TextureCompanion {
        private TextureCompanion() {
        }

        public TextureCompanion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    public final NativeBuffer getPixelBuffer() {
        return this.myPixelBuffer;
    }

    /**
     * The buffer must not be null, or this throws after storing it. For a 256x200 buffer with
     * extraHeight 256, width becomes 256, height 256 and originalHeight 200; with extraHeight -1
     * the height is simply 200.
     */
    public final void setPixelBuffer(NativeBuffer pixelBuffer) {
        boolean needsRegistration = true;
        this.myPixelBuffer = pixelBuffer;
        NativeBuffer widthSource = this.myPixelBuffer;
        if (widthSource == null) {
            Intrinsics.throwNpe();
        }
        this.width = widthSource.getWidth();
        NativeBuffer heightSource = this.myPixelBuffer;
        if (heightSource == null) {
            Intrinsics.throwNpe();
        }
        this.height = heightSource.getHeight();
        if (this.extraHeight > this.height) {
            this.originalHeight = this.height;
            this.height = this.extraHeight;
        }
        if (this.myIsRegistered) {
            needsRegistration = false;
        }
        if (needsRegistration) {
            this.textureManager.registerTexture2(this);
            this.myIsRegistered = true;
        }
        // Fires on every buffer change, the first included, so listeners hear of each new buffer.
        this.onReload.dispatch(null);
    }

    public final EventDispatcher<Event> getOnReload() {
        return this.onReload;
    }

    public final void setOnReload(EventDispatcher<Event> eventDispatcher) {
        this.onReload = eventDispatcher;
    }

    public final TextureNode.Builder getLoadTaskBuilder() {
        return this.loadTaskBuilder;
    }

    public final void setLoadTaskBuilder(TextureNode.Builder loadTaskBuilder) {
        this.loadTaskBuilder = loadTaskBuilder;
    }

    public final int getGlTextureName() {
        return this.glTextureName;
    }

    public final void setGlTextureName(int glTextureName) {
        this.glTextureName = glTextureName;
    }

    public final int getDpiId() {
        return this.dpiId;
    }

    public final void setDpiId(int dpiId) {
        this.dpiId = dpiId;
    }

    public final int getFiltering() {
        return this.filtering;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final int getMemoryPolicy() {
        return this.memoryPolicy;
    }

    public final void setMemoryPolicy(int memoryPolicy) {
        this.memoryPolicy = memoryPolicy;
    }

    public final float getHackScale() {
        return this.hackScale;
    }

    public final void setHackScale(float hackScale) {
        this.hackScale = hackScale;
    }

    public final int getSampleSize() {
        return this.sampleSize;
    }

    public final void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getOriginalHeight() {
        return this.originalHeight;
    }

    public final void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public final int getExtraHeight() {
        return this.extraHeight;
    }

    public final void setExtraHeight(int extraHeight) {
        this.extraHeight = extraHeight;
    }

    public final String getPath() {
        return this.path;
    }

    public final boolean isAssetsPath() {
        return this.isAssetsPath;
    }

    public final Context getContext() {
        return this.context;
    }

    public final int getResourceId() {
        return this.resourceId;
    }

    protected final boolean getMyIsRegistered() {
        return this.myIsRegistered;
    }

    protected final void setMyIsRegistered(boolean myIsRegistered) {
        this.myIsRegistered = myIsRegistered;
    }

    public final int getWidth() {
        return this.width;
    }

    protected final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    protected final void setHeight(int height) {
        this.height = height;
    }

    public final boolean isDisposed() {
        return this.isDisposed;
    }

    public final int getPixelFormat() {
        return this.pixelFormat;
    }

    public final void setPixelFormat(int pixelFormat) {
        if (this.pixelFormat != pixelFormat) {
            this.pixelFormat = pixelFormat;
        }
    }

    public final boolean getRepeatMode() {
        return this.repeatMode;
    }

    public final void setRepeatMode(boolean repeatMode) {
        if (this.repeatMode != repeatMode) {
            this.repeatMode = repeatMode;
        }
    }

    public final boolean getMyMipMapGenerated() {
        return this.myMipMapGenerated;
    }

    public final void setMyMipMapGenerated(boolean myMipMapGenerated) {
        this.myMipMapGenerated = myMipMapGenerated;
    }

    public Texture(TextureManager textureManager) {
        this.textureManager = textureManager;
    }

    /**
     * When BitmapManager already holds this path's bitmap, it is requested and used at once;
     * otherwise the texture stays empty, with size -1, until a task from loadTaskBuilder supplies
     * pixels.
     */
    public Texture(TextureManager manager, String path, boolean isAssetsPath) {
        this(manager);
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        NativeBuffer buffer = BitmapManager.getInstance().getBitmap(path, isAssetsPath);
        if (buffer != null) {
            // Paired with releaseBitmap2 in releasePixelBuffer, which hands the bitmap back by the
            // same path.
            BitmapManager.getInstance().requestBitmap2(path, isAssetsPath);
            setPixelBuffer(buffer);
        }
        this.loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
    }

    public Texture(TextureManager manager, Context context, int resourceId, int extraHeight) {
        this(manager);
        this.context = context;
        this.resourceId = resourceId;
        // Stored before setPixelBuffer so that the height raise also applies to a bitmap found in
        // the cache.
        this.extraHeight = extraHeight;
        NativeBuffer buffer = BitmapManager.getInstance().getBitmap(context, resourceId);
        if (buffer != null) {
            BitmapManager.getInstance().requestBitmap3(context, resourceId);
            setPixelBuffer(buffer);
        }
        this.loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
    }

    /**
     * With no path, context or resource id, the given buffer counts as owned and is released
     * directly.
     */
    public Texture(TextureManager manager, NativeBuffer source) {
        this(manager);
        this.path = null;
        setPixelBuffer(source);
    }

    public Texture(TextureManager manager, Bitmap bitmap) {
        this(manager);
        selectBitmap(bitmap);
    }

    /**
     * A second call only logs. Otherwise doDispose runs first, while the buffer and registration
     * are still in place; then the texture is marked disposed, its pixels are released, it is
     * unregistered and its load task factory is dropped.
     */
    public final void dispose() {
        if (this.isDisposed) {
            AppLog.log("texture is already disposed, skipped, path=" + this.path);
            return;
        }
        doDispose();
        this.isDisposed = true;
        releasePixelBuffer();
        this.textureManager.unregisterTexture(this);
        this.loadTaskBuilder = (TextureNode.Builder) null;
    }

    protected void doDispose() {
    }

    /**
     * Adopts a buffer tied to a path, so a later release returns it to BitmapManager by that path;
     * the resource origin is cleared so it cannot be chosen instead. A null path throws
     * IllegalStateException.
     */
    public final void setPixelBuffer(NativeBuffer source, String path, boolean isAssetsPath) {
        if (path == null) {
            throw new IllegalStateException("path is null");
        }
        this.path = path;
        this.isAssetsPath = isAssetsPath;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer(source);
    }

    /**
     * Clears every origin, so the new buffer counts as owned and releasePixelBuffer releases it
     * directly.
     */
    public final void setPixelBufferAndResetPath(NativeBuffer buffer) {
        this.path = null;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer(buffer);
    }

    /**
     * Turns the bitmap into a pixel buffer labelled with name, then treats it as owned, the same
     * way setPixelBufferAndResetPath does.
     */
    public final void selectBitmap(Bitmap bitmap) {
        IntPixelBuffer source = TextureUtil.createPixelBuffer(bitmap, this.name);
        this.path = null;
        this.context = null;
        this.resourceId = -1;
        setPixelBuffer(source);
    }

    /**
     * Owned buffers (no path, context or resource id) are released directly, using name as the
     * label. Otherwise the reference is dropped and BitmapManager is told, by path when one is set
     * and else by context and resource id. A context without an id, or an id without a context,
     * throws IllegalStateException. With no buffer, nothing happens.
     */
    public final void releasePixelBuffer() {
        boolean release = true;
        if (this.path == null && this.context == null && this.resourceId == -1) {
            if (this.myPixelBuffer != null) {
                NativeBuffer nativeBuffer = this.myPixelBuffer;
                if (nativeBuffer == null) {
                    Intrinsics.throwNpe();
                }
                nativeBuffer.release(this.name);
                this.myPixelBuffer = null;
            }
        } else if (this.myPixelBuffer != null) {
            // Cleared before BitmapManager is called, so the texture holds no buffer reference
            // even if that call throws.
            this.myPixelBuffer = null;
            if (this.path != null) {
                BitmapManager.getInstance().releaseBitmap2(this.path, this.isAssetsPath);
            } else {
                if (this.context == null || this.resourceId == -1) {
                    release = false;
                }
                if (release) {
                    BitmapManager.getInstance().releaseBitmap3(this.context, this.resourceId);
                } else {
                    throw new IllegalStateException("Unexpected input, myPath=" + this.path + ", myResourceId=" + this.resourceId);
                }
            }
        }
    }

    public final void invalidateMipMapsGenerated() {
        this.myMipMapGenerated = false;
    }
}
