/*
 * Loads the UI sprite atlas that matches the display density. doInit picks a density index, maps
 * it to a PNG resource and a binary resource, and adds a single TextureAtlasLoadTask child
 * configured with a scale correction and a target pixel size. When the composite finishes it
 * copies the child's cancellation, and the loaded atlas is read through getTexture. getView and
 * getTexture return a task only after doInit has run, and getTexture must not be called after
 * clear.
 */
package yo.host;

import rs.lib.DisplayConfig;
import rs.lib.Engine;
import rs.lib.core.DisplayDensity;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.texture.SceneRenderer;
import app.R;

public class DpiUiLoadTask extends CompositeTask {
    /**
     * The density index actually used for resources, which differs from DisplayConfig.uiDpiId when
     * index 5 is folded into 4.
     */
    public int dpiId;
    private TextureAtlasLoadTask view;
    private SceneRenderer resourceLoader;

    public DpiUiLoadTask(SceneRenderer resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    protected void doInit() {
        int dpiId = DisplayConfig.uiDpiId;
        float hackScale = 1;
        // Index 5 has no resources of its own, so the index-4 assets are used and hackScale
        // carries the ratio between the two densities. For example, scales of 4 and 3 give a
        // hackScale of about 1.33.
        if (dpiId == 5) {
            hackScale = DisplayDensity.instance.getScale(5) / DisplayDensity.instance.getScale(4);
            dpiId = 4;
        }
        this.dpiId = dpiId;
        this.view = new TextureAtlasLoadTask(this.resourceLoader, Engine.getInstance().getContext(), pngResId(dpiId), binResId(dpiId));
        this.view.hackScale = hackScale;
        this.view.pngDpi = scaledSize(dpiId);
        add(this.view);
    }

    /**
     * Only indices 0 to 4 have resources; any other index throws, naming the index and its scale.
     * binResId follows the same mapping.
     */
    private int pngResId(int dpiId) {
        int resId;
        if (dpiId == 0) {
            resId = R.raw.ldpi_ui_png;
        } else if (dpiId == 1) {
            resId = R.raw.mdpi_ui_png;
        } else if (dpiId == 2) {
            resId = R.raw.hdpi_ui_png;
        } else if (dpiId == 3) {
            resId = R.raw.xhdpi_ui_png;
        } else if (dpiId == 4) {
            resId = R.raw.xxhdpi_ui_png;
        } else {
            throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DisplayDensity.instance.getScale(dpiId));
        }
        return resId;
    }

    private int binResId(int dpiId) {
        int resId;
        if (dpiId == 0) {
            resId = R.raw.ldpi_ui_bin;
        } else if (dpiId == 1) {
            resId = R.raw.mdpi_ui_bin;
        } else if (dpiId == 2) {
            resId = R.raw.hdpi_ui_bin;
        } else if (dpiId == 3) {
            resId = R.raw.xhdpi_ui_bin;
        } else if (dpiId == 4) {
            resId = R.raw.xxhdpi_ui_bin;
        } else {
            throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DisplayDensity.instance.getScale(dpiId));
        }
        return resId;
    }

    /**
     * The atlas pixel size at the given density is the 512 base times the scale, truncated; a
     * scale of 1.5 gives 768.
     */
    private int scaledSize(int dpiId) {
        return (int) (DisplayDensity.instance.getScale(dpiId) * 512);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // After the base finish handling, a cancelled child marks the whole composite cancelled,
        // so a cancelled load is not reported as a success.
        super.doFinish(e);
        if (this.view.isCancelled()) {
            setCancelled(true);
        }
    }

    public void clear() {
        this.view = null;
    }

    public TextureAtlasLoadTask getView() {
        return this.view;
    }

    public SpriteAtlas getTexture() {
        return this.view.getAtlas();
    }
}
