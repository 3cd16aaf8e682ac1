/*
 * Runs LandscapeThumbnailHelper.generate on a background thread as an AsyncTask and reports the
 * produced file to listeners through two event dispatchers. setLandscapeId and setLandscapeInfo
 * must be called before execute, since createThumbnail reads those fields on the worker thread.
 */
package yo.skyeraser.landscape;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import rs.lib.event.EventDispatcher;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class LandscapeThumbnailTask extends AsyncTask {
  public EventDispatcher<File> fileDispatcher = new EventDispatcher();
  public EventDispatcher completionDispatcher = new EventDispatcher();
  private boolean finished;
  private static Paint dimPaint = new Paint();
  private static Paint tintPaint;
  private String landscapeId;
  private LandscapeInfo info;

  static {
    dimPaint.setAlpha(180);
    tintPaint = new Paint();
    ColorFilter tintFilter = new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN);
    tintPaint.setColorFilter(tintFilter);
  }

  /**
   * Expects three string params: the uri, the width and the height.
   */
  protected Object doInBackground(Object[] args) {
    return createThumbnail((String[]) args);
  }

  protected void onPostExecute(Object result) {
    File file = (File) result;
    finishWith(file);
  }

  /**
   * The file is dispatched only when non-null, but completion is dispatched every time, with null.
   * Both dispatchers are then cleared, so each listener fires at most once per task.
   */
  protected void finishWith(File file) {
    super.onPostExecute(file);
    finished = true;
    if (file != null) {
      this.fileDispatcher.dispatch(file);
    }
    this.completionDispatcher.dispatch(null);
    this.completionDispatcher.removeAll();
    this.fileDispatcher.removeAll();
  }

  protected File createThumbnail(String... args) {
    Uri uri = (Uri.parse(args[0]));
    // Width and height are parsed from strings; a non-numeric value throws NumberFormatException
    // on the worker thread.
    int width = Integer.parseInt(args[1]);
    int height = Integer.parseInt(args[2]);
    LandscapeThumbnailHelper helper = new LandscapeThumbnailHelper(this.landscapeId);
    return helper.generate(uri, this.info, width, height);
  }

  public void setLandscapeId(String id) {
    this.landscapeId = id;
  }

  public void setLandscapeInfo(LandscapeInfo info) {
    this.info = info;
  }
}
