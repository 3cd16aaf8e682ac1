/*
 * Loads a sprite atlas made of an image and a FlatBuffers region table, then builds a SpriteAtlas
 * from the two. doInit either derives both file names from one base path, optionally inserting a
 * density bucket folder, or uses two raw resource ids. The image and table loads then run side by
 * side inside mainTask. When mainTask finishes without error, a glTask child is added and the
 * atlas is built on the render context's thread, after which glTask is marked done. requestAtlas
 * can instead build the atlas directly from the two finished subtasks.
 */
package rs.lib.gl.sprite;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AppLog;
import rs.lib.gl.atlas.fb.AtlasData;
import rs.lib.gl.atlas.fb.AtlasEntry;
import rs.lib.gl.atlas.fb.FbObjectLoadTask;
import rs.lib.core.DisplayDensity;
import rs.lib.display.Rectangle;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.SimpleTextureLoadTask;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureNode;
import rs.lib.task2.LoadTask;
import rs.lib.util.ObjectUtils;

public class TextureAtlasLoadTask extends CompositeTask {
    private String path;
    /**
     * Applied to the texture in buildAtlas, together with dpiId, hackScale and path.
     */
    public int filtering = 0;
    /**
     * Index into DisplayDensity's bucket names; -1 leaves the path without a density folder.
     */
    public int dpiId = -1;
    public float hackScale = 1.0f;
    /**
     * Used only by the resource-id constructor, where it is passed to the image load.
     */
    public int pngDpi = -1;
    /**
     * Added after a dot to the base path to name the image file.
     */
    public String extension = "png";
    public boolean premultiplied = false;
    public int pixelFormat = -1;
    private boolean isAsset;
    private CompositeTask mainTask;
    private Context context;
    private int binResourceId = -1;
    private int pngResourceId = -1;
    private String pngPath;
    private SceneRenderer scheduler;
    private FbObjectLoadTask<AtlasData> binTask;
    private SpriteAtlas atlas;
    private TextureNode pngTask;
    /**
     * Runs when both subloads finish. On cancel or error it returns without adding glTask, and the
     * error is only logged here.
     */
    private Task2.OnFinishListener mainTaskListener = e -> {
            if (mainTask.isCancelled()) {
                return;
            }
            if (mainTask.getError() != null) {
                AppLog.log("TextureAtlasLoadTask error=" + mainTask.getError() + ", path=" + path);
                return;
            }
            LoadTask glTask = new LoadTask();
            glTask.setName("TextureAtlasLoadTask, glTask");
            // glTask is added as a child before the build is scheduled and is finished from the
            // GL-thread callback.
            add(glTask);
            // The atlas is built on the GL thread
            scheduler.getRenderContext().callSoon(() -> {
                // If the task was cancelled or disposed before the callback ran, nothing is built
                // and glTask is not marked done.
                if (isCancelled() || getMyIsDisposed()) {
                    return null;
                }
                // Skips the build when requestAtlas has already made the atlas.
                if (atlas == null) {
                    AtlasData atlasData = binTask.getResult();
                    atlas = buildAtlas(atlasData);
                    mainTask.remove(binTask);
                    binTask = null;
                }
                glTask.done();
                scheduler = null;
                return null;
            });
        };

    public TextureAtlasLoadTask(SceneRenderer scheduler, String path) {
        this(scheduler, path, true);
        setName("TextureAtlasLoadTask, path=" + path);
    }

    public TextureAtlasLoadTask(SceneRenderer scheduler, String path, boolean isAsset) {
        this.scheduler = scheduler;
        setPath(path);
        this.isAsset = isAsset;
    }

    public TextureAtlasLoadTask(SceneRenderer scheduler, Context context, int pngResourceId, int binResourceId) {
        this.scheduler = scheduler;
        this.context = context;
        this.pngResourceId = pngResourceId;
        this.binResourceId = binResourceId;
        setName("TextureAtlasLoadTask, pngResourceId=" + pngResourceId);
    }

    @Override
    protected void doDispose() {
        // Once the atlas exists it owns the texture, so disposing the atlas frees it. Before that,
        // the texture still belongs to pngTask and is freed directly.
        if (atlas != null) {
            if (atlas.getTexture() != null) {
                atlas.dispose();
            }
            atlas = null;
        } else if (pngTask != null) {
            if (!pngTask.isFinished()) {
                pngTask.cancel();
            }
            Texture baseTexture = pngTask.getTexture();
            if (baseTexture != null) {
                baseTexture.dispose();
            }
            pngTask = null;
        }

        if (binTask != null) {
            if (!binTask.isFinished()) binTask.cancel();
            binTask = null;
        }
    }

    public void setPath(String path) {
        this.path = path;
        this.setName("TextureAtlasLoadTask, path=" + path);
    }

    @Override
    protected void doInit() {
        pngPath = null;
        // With neither a path nor a context plus image resource id, no subtask is created.
        if (this.path == null) {
            if (this.context == null || this.pngResourceId == -1) {
                return;
            }
        }
        // If the renderer is already disposed, the task cancels itself before creating any
        // subtask.
        if (scheduler.isDisposed()) {
            cancel();
            return;
        }
        mainTask = new CompositeTask();
        mainTask.setName("TextureAtlasLoadTask.myMainTask");
        String binPath, dir = null;
        String short_Path = binPath = this.path;
        // Example: path "a/x/b" with bucket name B gives "a/x/B/b", and a path without "/" gives
        // "B/b".
        if (dpiId != -1) {
            // Insert the density bucket folder before the file name
            int i = binPath.lastIndexOf("/");
            if (i != -1) {
                dir = binPath.substring(0, i);
                binPath = binPath.substring(i + 1);
            }
            short_Path = DisplayDensity.instance.getBucketNames()[dpiId] + "/" + binPath;
            if (dir != null) {
                short_Path = dir + "/" + short_Path;
            }
        }

        // short_Path is null only in resource mode, where path was never set.
        if (short_Path != null) {
            // The image file takes the extension, e.g. "a/x/b.png" or "a/x/b.jpg".
            pngPath = short_Path + "." + extension;
            if (pngPath != null) {
                pngTask = new SimpleTextureLoadTask(scheduler, pngPath, isAsset);
                mainTask.add(pngTask);
            }
            // The table file shares the base name, for example "a/x/B/b.bin" beside "a/x/B/b.png".
            binPath = short_Path + ".bin";
            binTask = new FbObjectLoadTask<>(binPath, isAsset, buffer -> AtlasData.fromBuffer(buffer));
            mainTask.add(binTask);
        } else if (this.context != null && pngResourceId != -1) {
            pngTask = new SimpleTextureLoadTask(scheduler, context, pngResourceId, pngDpi);
            mainTask.add(pngTask);
            binTask = new FbObjectLoadTask<>(context, binResourceId, buffer -> AtlasData.fromBuffer(buffer));
            mainTask.add(binTask);
        }
        // The listener is attached after both subtasks are in mainTask, and mainTask is added to
        // this task last.
        mainTask.setOnFinishCallback(mainTaskListener);
        add(mainTask);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if (AppLog.frameLogging) AppLog.log("TextureAtlasLoadTask.doFinish(), path=" + path + ", name=" + this.getName());
    }

    /**
     * Hands back an existing atlas at once. Otherwise, if both loads succeeded, it builds the
     * atlas on the calling thread; if either failed it reports null. It reads binTask and pngTask
     * as set by doInit, and the callback always runs before this method returns.
     */
    private void resolveAtlas(ReadyCallback callback) {
        if (atlas != null) {
            callback.onReady(atlas);
            return;
        }
        if (!binTask.isSuccess()) {
            callback.onReady(null);
            return;
        }
        if (!pngTask.isSuccess()) {
            callback.onReady(null);
            return;
        }
        atlas = buildAtlas(binTask.getResult());
        // Removes binTask from this task, whereas the GL-thread path removes it from mainTask.
        remove(binTask);
        binTask = null;
        pngTask = null;
        callback.onReady(atlas);
    }

    private SpriteAtlas buildAtlas(AtlasData atlasData) {
        // Takes the texture out of pngTask, so ownership moves to the new atlas and doDispose no
        // longer frees it through pngTask.
        Texture texture = pngTask.getTexture();
        pngTask = null;

        if (texture == null) {
            AppLog.logSevere("baseTexture is null");
        }

        texture.setFiltering(filtering);
        texture.setDpiId(dpiId);
        texture.setHackScale(hackScale);
        texture.setName(path);
        HashMap<String, Rectangle> regions = new HashMap<>();
        fillRegions(atlasData, regions);
        return new SpriteAtlas(texture, regions);
    }

    /**
     * Maps each entry key to its frame, and a repeated key keeps the last entry. Coordinates are
     * parsed from the entry strings by ObjectUtils.parseFloat.
     */
    private void fillRegions(AtlasData data, Map<String, Rectangle> regions) {
        int i = 0;
        int count = data.getEntryCount();
        for (; i < count; i++) {
            AtlasEntry entry = data.getEntry(i);
            String region = entry.getKey();
            Rectangle frame = new Rectangle(ObjectUtils.parseFloat(entry.getX()),
                    ObjectUtils.parseFloat(entry.getY()),
                    ObjectUtils.parseFloat(entry.getWidth()),
                    ObjectUtils.parseFloat(entry.getHeight()));
            String pivotX = null;
            if (!TextUtils.isEmpty(entry.getPivotX())) {
                pivotX = entry.getPivotX();
            }
            String pivotY = null;
            if (!TextUtils.isEmpty(entry.getPivotY())) {
                pivotY = entry.getPivotY();
            }
            // A pivot is set only when both the pivot x and y fields are non-empty.
            if (pivotX != null && pivotY != null) {
                frame.setPivotX(ObjectUtils.parseFloat(pivotX));
                frame.setPivotY(ObjectUtils.parseFloat(pivotY));
            }
            regions.put(region, frame);
        }
    }

    /**
     * The callback runs synchronously, before this method returns.
     */
    public void requestAtlas(ReadyCallback callback) {
        resolveAtlas(callback);
    }

    public SpriteAtlas getAtlas() {
        return atlas;
    }

    public interface ReadyCallback {
        void onReady(SpriteAtlas atlas);
    }

}
