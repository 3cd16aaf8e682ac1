/*
 * Builds, on first request, one composite task that loads the sky atlas, two sprite trees and six
 * textures. Each child task is stored in a public field that other code reads: YoStage.init checks
 * the sky atlas. Every field stays null until requestLoadTask runs. dispose frees the atlas and
 * textures, then the tasks, and only if the composite was built.
 */
package yo.lib.gl.stage;

import rs.lib.gl.sprite.SpriteAtlas;
import rs.lib.gl.sprite.SpriteTreeDiskLoadTask;
import rs.lib.gl.sprite.SpriteTreeTask;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.SimpleTextureLoadTask;
import rs.lib.texture.TextureNode;

public class YoStageTextureController {
    private SceneRenderer myRenderer;

    public SpriteTreeTask aircraftsTask;

    public TextureNode overcastTextureTask;
    public TextureNode starTextureTask;
    public TextureNode waveTextureTask;
    public TextureNode rainTextureTask;
    public TextureNode snowTextureTask;
    public TextureNode rainbowTextureTask;
    public TextureAtlasLoadTask skyAtlasTask;
    public SpriteTreeTask landscapeShareTask;

    /**
     * Also serves as the marker dispose checks to know the children exist.
     */
    public CompositeTask myLoadTask;


    public YoStageTextureController(SceneRenderer renderer) {
        myRenderer = renderer;
    }

    public void dispose() {
        // Nothing is freed if requestLoadTask was never called; because myLoadTask is nulled at
        // the end, a second dispose does nothing.
        if (myLoadTask != null) {
            // The atlas is skipped when it was never loaded; it is released before the task that
            // produced it.
            SpriteAtlas atlas = skyAtlasTask.getAtlas();
            if (atlas != null) atlas.dispose();
            skyAtlasTask.dispose();
            skyAtlasTask = null;

            // Each texture is disposed before its task, and each field is nulled so a stale
            // reference is not reused.
            overcastTextureTask.getTexture().dispose();
            overcastTextureTask.dispose();
            overcastTextureTask = null;

            starTextureTask.getTexture().dispose();
            starTextureTask.dispose();
            starTextureTask = null;

            waveTextureTask.getTexture().dispose();
            waveTextureTask.dispose();
            waveTextureTask = null;

            rainTextureTask.getTexture().dispose();
            rainTextureTask.dispose();
            rainTextureTask = null;

            snowTextureTask.getTexture().dispose();
            snowTextureTask.dispose();
            snowTextureTask = null;

            // The sprite tree tasks are disposed directly, without separate release of their
            // content here.
            landscapeShareTask.dispose();
            landscapeShareTask = null;

            aircraftsTask.dispose();
            aircraftsTask = null;

            rainbowTextureTask.getTexture().dispose();
            rainbowTextureTask.dispose();
            rainbowTextureTask = null;

            myLoadTask.dispose();
            myLoadTask = null;
        }
    }

    public CompositeTask requestLoadTask() {
        // Lazy: repeated calls return the same composite, which the caller runs; after dispose,
        // the next call builds a new one.
        if (myLoadTask == null) {
            CompositeTask t = new CompositeTask();
            t.setName("YoStageTextureController");

            TextureAtlasLoadTask skyAtlas = new TextureAtlasLoadTask(myRenderer, "sky");
            skyAtlas.filtering = 2;
            t.add(skyAtlas);
            // Stored so YoStage.init and dispose can reach the atlas.
            skyAtlasTask = skyAtlas;

            landscapeShareTask = new SpriteTreeDiskLoadTask(myRenderer, "landscape_share");
            t.add(landscapeShareTask);

            aircraftsTask = new SpriteTreeDiskLoadTask(myRenderer, "clip/stage/sky/aircrafts");
            t.add(aircraftsTask);

            SimpleTextureLoadTask overcastTextureTask = new SimpleTextureLoadTask(myRenderer, "oc1.png");
            t.add(overcastTextureTask);
            this.overcastTextureTask = overcastTextureTask;

            SimpleTextureLoadTask starTextureTask = new SimpleTextureLoadTask(myRenderer, "star.png");
            t.add(starTextureTask);
            this.starTextureTask = starTextureTask;

            SimpleTextureLoadTask waveTextureTask = new SimpleTextureLoadTask(myRenderer, "wave.png");
            t.add(waveTextureTask);
            this.waveTextureTask = waveTextureTask;

            SimpleTextureLoadTask rainTextureTask = new SimpleTextureLoadTask(myRenderer, "rain.png");
            t.add(rainTextureTask);
            this.rainTextureTask = rainTextureTask;

            SimpleTextureLoadTask snowTextureTask = new SimpleTextureLoadTask(myRenderer, "snow.png");
            t.add(snowTextureTask);
            this.snowTextureTask = snowTextureTask;

            SimpleTextureLoadTask rainbowTextureTask = new SimpleTextureLoadTask(myRenderer, "rainbow_gradient.png");
            t.add(rainbowTextureTask);
            this.rainbowTextureTask = rainbowTextureTask;

            // Stored only after all nine children are added.
            myLoadTask = t;
        }
        return myLoadTask;
    }
}
