/*
 * Chooses which photo view the landscape shows (the default photo or a night photo) and
 * cross-fades between them as the sun elevation changes. After the manifest loads,
 * afterManifestLoad creates the default view and queues its preload. Once it succeeds, and on
 * later light or full stage changes, updateView decides whether night applies. If so, it preloads
 * the night view and then calls setTargetVisibility, which puts the night view inside a
 * FadeDisplay and subscribes onFadeTick to the stage ticker. Each tick moves the alpha toward the
 * target. At either end, finishFade removes the fade display and unsubscribes the tick listener.
 */
package yo.lib.gl.stage.landscape.photo;

import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;
import rs.lib.texture.FadeDisplay;
import rs.lib.texture.SceneRenderer;
import rs.lib.texture.TextureSprite2;
import rs.lib.AppLog;
import rs.lib.util.FloatFormatter;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeRootPart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.SkyLandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Controls view on photo stage illumination.
 * Finds correct stage view for current conditions (like night view).
 */
public class PhotoViewsController extends LandscapePart {
   /**
    * Pause before the night view starts fading in, used only when the night manifest's entrance
    * mode is 0.
    */
   private static final long NIGHT_ENTRANCE_DELAY_MS = 1000;
   private PhotoLandscapeView myNightView;
   /**
    * Non-null only while a night preload is in progress, so updateView never requests a second
    * one.
    */
   private Task2 myNightViewLoadTask;
   private FadeDisplay myFadeDisplay;
   private LandscapeView myDefaultView;
   /**
    * Alpha speed per MS
    */
   private float myAlphaSpeedPerMs;
   /**
    * View that is fading in or out.
    * If null then no fade is running.
    */
   private LandscapeView myFadingView;
   /**
    * When true fade in the fading view. When false - fade to default view.
    */
   private boolean myTargetVisibility = false;
   /**
    * Current fade alpha, kept between fades, so a reversed or restarted fade continues from where
    * the last one stopped.
    */
   private float myFadeAlpha = 0;
   /**
    * Delay before the fade starts, ms.
    */
   private long myFadeDelay = 0;
   /**
    * Sun elevation thresholds: below NIGHT the night view is wanted, and above DAY the fade speed
    * is raised to 0.1 per ms.
    */
   private static final double SUN_ELEVATION_DAY = 10;
   private static final double SUN_ELEVATION_NIGHT = 1.5;
   private Listener<Event> onNightViewPreloadFinish = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         Task2 task = ((TaskEvent)event).getTypedTarget();
         myNightViewLoadTask = null;
         // The preload is retried through updateView only on success and while attached. A failed
         // preload leaves the night view hidden until the next light change.
         if(task.isSuccess() && myIsAttached) {
            updateView();
         }
      }
   };

   private Listener<Event> onFadeTick = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         LandscapeRootPart root = getLandscape().getRootPart();

         TextureSprite2 fadeSprite = myFadeDisplay.getSprite();
         long delta = getStageModel().ticker.deltaTime;

         boolean finish = false;
         // The tick that brings the delay to zero does not change alpha. Fading starts on the
         // following tick.
         if (myFadeDelay != 0) {
            // under delay
            myFadeDelay -= delta;
            if (myFadeDelay < 0) {
               myFadeDelay = 0;
            }
         }
         else {
            // no delay
            if (myTargetVisibility) {
               // Alpha grows by speed times elapsed ms. For example, 0.002 per ms with a 16 ms
               // tick adds 0.032, so a full fade takes about 500 ms of ticks.
               myFadeAlpha += myAlphaSpeedPerMs * delta;
               if (myFadeAlpha > 1) {
                  myFadeAlpha = 1;
                  finish = true;
                  // When fully visible, the fading view's display object moves from the fade
                  // container straight into the root content, and the default view is detached.
                  root.getContentContainer().addChild(myFadingView.getDob());
                  root.remove(myDefaultView);
                  setView(myFadingView);
               }
            }
            else {
               myFadeAlpha -= myAlphaSpeedPerMs * delta;
               if (myFadeAlpha < 0) {
                  myFadeAlpha = 0;
                  finish = true;
                  // When fully hidden, the night view is detached and the default view becomes the
                  // landscape view again.
                  root.remove(myFadingView);
                  setView(myDefaultView);
               }
            }
            fadeSprite.setAlpha(myFadeAlpha);

            if (finish) finishFade();
         }
      }
   };

   @Override
   protected void doInit() {
      Landscape landscape = getLandscape();
      LandscapeView skyView = new SkyLandscapeView(landscape);
      setView(skyView);
   }

   @Override
   protected void doDispose() {
      if(myFadingView!=null) cancelFade();
      if(myNightView!=null){
         if(!myNightView.isDisposed()) myNightView.dispose();
         myNightView= null;
      }
      if(myNightViewLoadTask!=null) {
         myNightViewLoadTask.cancel();
         myNightViewLoadTask = null;
      }
      if(myDefaultView!=null){
         if(!myDefaultView.isDisposed()) myDefaultView.dispose();
         myDefaultView = null;
      }
   }

   void afterManifestLoad(CompositeTask root){
      Landscape landscape = getLandscape();
      LandscapeViewInfo viewInfo = landscape.info.getDefaultView();
      myDefaultView = new PhotoLandscapeView(landscape, viewInfo);
      myDefaultView.name = "default";
      // The preload task is registered in the caller's composite task, so the caller runs it. The
      // view itself is shown right away.
      Task2 viewTask = myDefaultView.requestCompositePreloadTask();
      setView(myDefaultView);

      viewTask.getOnFinishSignal().addOnce(e->{
         if(viewTask.isSuccess()){
            afterDefaultViewPreload();
         }
      });

      root.add(viewTask);
   }

   private void afterDefaultViewPreload(){
      updateView();
   }

   @Override
   protected void doStageModelChange(YoStageModelDelta delta) {
      // Light changes are ignored until afterManifestLoad has created the default view.
      if(myDefaultView==null) return;
      if(delta.all || delta.light) {
         updateView();
      }
   }

   private void updateView(){
      Landscape landscape = getLandscape();
      double sunElevation = getStageModel().getAstro().sunMoonState.sunPosition.elevation;
      // Fade speed follows sun elevation between the night and day thresholds, with the range
      // endpoints mapped to 1/1000 and 0.01 per ms. At 1/1000 per ms a full fade takes 1000 ms.
      myAlphaSpeedPerMs = FloatFormatter.mapRange((float)sunElevation, (float)SUN_ELEVATION_NIGHT, (float)SUN_ELEVATION_DAY, 1/1000f, 0.01f);
      if(sunElevation > SUN_ELEVATION_DAY){
         myAlphaSpeedPerMs = 0.1f; // hide night view quickly
      }
      boolean isNight =  sunElevation < SUN_ELEVATION_NIGHT;

      if(isNight){
         LandscapeViewInfo vi = landscape.info.findViewById(LandscapeViewInfo.ID_NIGHT);
         if(vi!=null) {
            if(myNightView==null) {
               myNightView = new PhotoLandscapeView(landscape, vi);
               myNightView.name = "night";
            }
            // While a preload is pending, nothing is done. The finish listener calls updateView
            // again.
            if(myNightViewLoadTask==null){
               myNightViewLoadTask = myNightView.requestCompositePreloadTask();
               // A non-null task means the night view must load first, so the default view stays
               // shown meanwhile. A null task leads straight to the fade-in.
               if(myNightViewLoadTask != null){
                  myNightViewLoadTask.getOnFinishSignal().addOnce(onNightViewPreloadFinish);
                  myNightViewLoadTask.start();
                  setView(myDefaultView);
               }
               else {
                  long delay = 0;
                  if(vi.getManifest().getEntranceMode() == 0) {
                     delay = NIGHT_ENTRANCE_DELAY_MS;
                  }
                  setTargetVisibility(myNightView, delay, true);
               }
            }
         }
      }
      else {
         if (myNightView != null){
            // Fades out at speed 0 delay. If no fade is running and the night view is detached,
            // setTargetVisibility returns at once.
            setTargetVisibility(myNightView, 0, false);
         }
         else {
            setView(myDefaultView);
         }
      }
   }

   private void setTargetVisibility(LandscapeView fadingView, long delay, boolean value) {
      // No-op when a running fade already targets this value, or when no fade runs and the night
      // view's attachment already matches the target.
      if(myFadingView!=null && myTargetVisibility==value ||
         myFadingView==null && value==(myNightView.getParent()!=null) ){
         return;
      }

      myFadeDelay = delay;
      myTargetVisibility = value;

      // Only a non-default view may be faded, since the default view is the one restored at
      // fade-out.
      if(myDefaultView == fadingView){
         throw new IllegalStateException("Default fadingView fade is not supported");
      }
      if(myFadingView==null) {
         myFadingView = fadingView;
         LandscapeRootPart root = getLandscape().getRootPart();

         // cleanup root
         if(myDefaultView.getParent()==null){
            if(fadingView.getParent()!=null){
               root.remove(fadingView);
            }
            root.add(myDefaultView);
         }
         if(fadingView.getParent()==null){
            root.add(fadingView);
         }

         SceneRenderer renderer = getLandscape().getStage().getRenderer();
         myFadeDisplay = new FadeDisplay(renderer);
         root.getContentContainer().addChild(myFadeDisplay);
         if(fadingView.getDob().isDisposed()) AppLog.logSevere("fadingView is disposed");
         if(fadingView.getDob().getThreadController() == null) AppLog.logSevere("fadingView thread-controller is null");

         myFadeDisplay.getContainer().addChild(fadingView.getDob());
         TextureSprite2 sprite2 = myFadeDisplay.getSprite();
         // The sprite starts at the stored alpha, not at 0 or 1, so a fade that reverses direction
         // has no jump.
         sprite2.setAlpha(myFadeAlpha);

         getStageModel().ticker.tickEvent.add(onFadeTick);
      } else {
         // When a fade is already running, only its target and delay change. It must be for the
         // same view.
         if(myFadingView!=fadingView) throw new IllegalStateException("myFadingView is not null");
      }
   }

   private void cancelFade() {
      finishFade();

      LandscapeRootPart root = getLandscape().getRootPart();
      // Unlike a normal finish, cancelling also detaches the night view from the root.
      root.remove(myNightView);
   }

   private void finishFade() {
      DisplayObjectContainer parent = myFadeDisplay.parent;
      if (!myFadeDisplay.isDisposed()) {
         myFadeDisplay.getContainer().removeChildren();
         parent.removeChild(myFadeDisplay);
         myFadeDisplay.dispose();
      }

      myFadeDisplay = null;

      myFadingView = null;

      getStageModel().ticker.tickEvent.remove(onFadeTick);
   }

   private void setView(LandscapeView fadingView) {
      // Skips the landscape call when the requested view is already current.
      if(myLandscape.getView()!= fadingView){
         myLandscape.setView(fadingView);
      }
   }
}
