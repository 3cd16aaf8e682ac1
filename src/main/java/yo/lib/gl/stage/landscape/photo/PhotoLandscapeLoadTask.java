/*
 * Loads one photo landscape for a stage. Init creates a PhotoLandscape for the URI and initializes
 * it with fresh info whose default view wants sky and is 1024×768 scaled by display density. It
 * then adds the landscape's preload task as a child and exposes the landscape. If the load ends
 * cancelled, that landscape is disposed and dropped.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import rs.lib.DisplayConfig;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

public class PhotoLandscapeLoadTask extends LandscapeLoadTask {
    private Uri myUrl;

    public PhotoLandscapeLoadTask(YoStage stage, Uri uri) {
        super(stage, uri.toString());
        myUrl = uri;
        setName("PhotoLandscapeLoadTask, uri:" + uri);
    }

    @Override
    protected void doInit() {
        super.doInit();

        PhotoLandscape landscape = new PhotoLandscape(myUrl);
        LandscapeInfo info = this.createCleanInfo();
        landscape.init(myYoStage, info);
        Task2 task = landscape.createPreloadTask(myYoStage);
        task.setProgressable(false);
        add(task, false);

        this.landscape = landscape;
    }

    private LandscapeInfo createCleanInfo() {
        float scale1 = DisplayConfig.density;
        LandscapeInfo landscapeInfo = new LandscapeInfo(myUrl.toString());
        LandscapeManifest manifest = new LandscapeManifest();
        LandscapeViewManifest vManifest = manifest.getDefaultView();
        vManifest.setWantSky(true);
        // The int cast truncates: density 1.5 gives 1536×1152 and density 2 gives 2048×1536.
        vManifest.setWidth((int)(1024 * scale1));
        vManifest.setHeight((int)(768 * scale1));
        landscapeInfo.setManifest(manifest);
        return landscapeInfo;
    }



    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        if ((isCancelled()) && (landscape != null)) {
            landscape.dispose();
            landscape = null;
        }
    }
}
