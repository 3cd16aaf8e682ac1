/*
 * Drives a 2D stage from GLSurfaceView callbacks. onSurfaceCreated builds the render context and,
 * if none exists, the stage; the next onSurfaceChanged resets textures, builds a fresh
 * StageRenderer, sets the projection and dispatches a "created" event. Each onDrawFrame then takes
 * one of two paths. If redrawRequested was set by the ticker's tick signal, it dispatches
 * drawEvents. Otherwise it runs queued runnables, renders the stage with frame-rate throttling and
 * FPS counting, then runs deferred runnables and the frame callback. Texture state in the
 * TextureManager and sprite registrations in registeredIds are cleared together by reset.
 */
package rs.lib.texture;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.crashlytics.android.Crashlytics;


import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.core.BuildFlags;
import rs.lib.display.DisplayObject;
import rs.lib.display.MathUtils;
import rs.lib.display.Rectangle;
import rs.lib.display.SignalSource;
import rs.lib.display.Stage;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.timer.RsTimer;
import rs.lib.sound.DebugFactory;
import rs.lib.sound.DebugLabel;
import rs.lib.event.EventDispatcher;
import rs.lib.gl.GlThread;
import rs.lib.thread.GlThreadController;

public abstract class SceneRenderer extends SignalSource implements GLSurfaceView.Renderer {

   private static final Boolean debugEnabled = false;
   private GlThreadController renderContext;
   private DebugLabel debugLabel;
   private DebugFactory debugFactory;
   public Stage stage;
   public GL10 gl;
   private int viewWidth;
   private int viewHeight;
   private StageRenderer stageRenderer;
   private boolean paused;
   private int frameRate;
   private long frameDelayMs;
   /**
    * Any event from the ticker's tick signal just raises redrawRequested.
    */
   private Listener eventListener = new Listener() {
      @Override
      public void onEvent(Object e) {
         this.requestRedraw((Event)e);
      }

      public void requestRedraw(Event ev) {
         SceneRenderer.this.redrawRequested = true;
      }
   };
   public EventDispatcher lifecycleEvents = new EventDispatcher();
   public EventDispatcher drawEvents = new EventDispatcher();
   public Runnable frameCallback = null;
   /**
    * queuedRunnables run just before the stage renders and deferredRunnables just after, both
    * inside onDrawFrame.
    */
   public ArrayList<Runnable> queuedRunnables = new ArrayList();
   public ArrayList<Runnable> deferredRunnables = new ArrayList();
   public float[] scratchMatrix = null;
   public Rectangle overlay = null;
   public boolean running = false;
   public boolean redrawRequested = false;
   private boolean disposed;
   public boolean shouldDraw = true;
   /**
    * Column-major 4x4 orthographic matrix mapping view pixels to clip space, filled in by
    * setViewSize.
    */
   private final float[] projection;
   /**
    * Holds sprite hashCode values, so membership is by hash rather than by identity.
    */
   private final Vector<Integer> registeredIds;
   private long lastFrameTime;
   private int frameTimeAccum;
   private int framesThisSecond;
   private int fps;
   /**
    * True from construction or surface creation until the next onSurfaceChanged performs the full
    * setup.
    */
   private boolean needsInit;
   private long lastDebugTime;
   public String name;
   private TextureManager textureManager;
   private RsTimer ticker;


   protected abstract GlThreadController createRenderContext();

   public SceneRenderer(String name) {
      this.disposed = false;
      this.projection = new float[16];
      MathUtils.instance.toMatrix4(MathUtils.instance.createMatrix(), this.projection);
      this.registeredIds = new Vector();
      this.lastFrameTime = 0L;
      this.frameTimeAccum = 0;
      this.framesThisSecond = 0;
      this.fps = 0;
      this.needsInit = true;
      this.lastDebugTime = -1L;
      this.name = name;
      this.textureManager = new TextureManager(this);
      this.ticker = new RsTimer(2000L, 1);
      this.ticker.getTickSignal().add(this.eventListener);
      // 50 frames per second gives a 20 ms minimum frame time.
      this.setFrameRate(50);
   }

   public void dispose() {
      this.disposed = true;
      // The render context is marked disposed first, so a frame that the GL device still asks
      // for draws nothing while the stage and textures go.
      if(this.renderContext != null) {
         this.renderContext.setDisposed(true);
      }
      this.ticker.getTickSignal().remove(this.eventListener);
      this.ticker = null;
      // Stage, StageRenderer and TextureManager are released next, and the render context is
      // destroyed last, after everything that uses it.
      if(this.stage != null) {
         this.stage.dispose();
         this.stage = null;
      }

      if(this.stageRenderer != null) {
         this.stageRenderer.dispose();
         this.stageRenderer = null;
      }

      this.textureManager.dispose();
      this.textureManager = null;
      if(this.renderContext != null) {
         this.renderContext.destroy();
         this.renderContext = null;
      }

   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      this.gl = gl;
      this.renderContext = this.createRenderContext();
      if(this.stage == null) {
         this.stage = new GameStage(this);
      }

      // Forces the next onSurfaceChanged down the full setup path.
      this.needsInit = true;
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      System.currentTimeMillis();
      // Frames do nothing once the render context is missing or disposed.
      if(this.renderContext != null && !this.renderContext.isDisposed())
      {
         // While running and not waiting for a redraw, a stopped ticker is disposed and restarted.
         if(this.running && !this.redrawRequested && !this.ticker.isRunning()) {
            this.ticker.dispose();
            this.ticker.start();
         }

         if(this.ticker.isRunning()) {
            ;
         }

         // This branch only dispatches drawEvents; the stage is not rendered on such a frame.
         if(this.redrawRequested) {
            if(debugEnabled != false && BuildFlags.debugMode != false) {
               long time = System.currentTimeMillis();
               if(this.lastDebugTime == -1L || time - this.lastDebugTime > 1000L) {
                  this.lastDebugTime = time;
                  if(this.debugLabel == null) {
                     this.debugLabel = new DebugLabel(this.debugFactory);
                  }

                  this.debugFactory.setVolume(0.5F);
                  this.debugLabel.play("yolib/horse_snort-03");
               }
            }

            this.drawEvents.dispatch(null);
         } else {
            // The size is taken before running, so runnables added while these run wait for the
            // next frame, and the subList clear removes only the ones already run.
            int l = this.queuedRunnables.size();
            int i;
            if(l != 0) {
               for(i = 0; i < l; ++i) {
                  this.queuedRunnables.get(i).run();
               }

               this.queuedRunnables.subList(0, l).clear();
            }

            this.render(this.stage);
            // Same snapshot rule as above; a null entry is logged and skipped rather than thrown.
            int deferredCount = this.deferredRunnables.size();
            if(deferredCount != 0) {
               for(i = 0; i < deferredCount; ++i) {
                  Runnable r = this.deferredRunnables.get(i);
                  if(r == null) {
                     Crashlytics.logException(new IllegalStateException("runnable is null, skipped"));
                  } else {
                     r.run();
                  }
               }

               this.deferredRunnables.subList(0, deferredCount).clear();
            }

            if(this.frameCallback != null) {
               this.frameCallback.run();
            }

            // The changed signal fires only when the GL thread reports no pending work.
            if(this.canHit()) {
               this.getChanged().dispatch((Event)null);
            }
         }

      }
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      // Only the first change after surface creation rebuilds the StageRenderer and dispatches
      // "created"; later ones just resize the projection and the stage.
      if(this.needsInit) {
         this.needsInit = false;
         this.reset();
         if(this.stageRenderer != null) {
            this.stageRenderer.dispose();
         }

         this.stageRenderer = new StageRenderer(this);
         this.setViewSize(width, height);
         this.lifecycleEvents.dispatch(new Event("created"));
         this.stage.resize(width, height);
      } else {
         this.setViewSize(width, height);
         this.stage.resize(width, height);
      }

   }

   public void disposeTextures() {
      // Each pending upload must not yet have a GL texture name. When binding returns true both
      // the length and the index step back by one, so the element now at slot l is checked next.
      ArrayList pendingUploads = this.textureManager.getPendingUploads();
      int i = pendingUploads.size();
      int l = 0;

      while(l < i) {
         Texture baseTexture = (Texture)pendingUploads.get(l);
         if(baseTexture.getGlTextureName() != -1) {
            throw new RuntimeException("baseTexture.glTextureName != -1");
         }

         if(disposeTexture(baseTexture, baseTexture.getFiltering())) {
            --i;
            --l;
         }

         ++l;
      }

   }

   /**
    * Delegates to the texture manager's bindTexture and returns its result.
    */
   public boolean disposeTexture(Texture texture, int filtering) {
      return this.textureManager.bindTexture(texture, filtering);
   }

   public Texture getDefaultTexture() {
      return this.textureManager.createTexture();
   }

   public Texture loadTexture(String resId, boolean createMipMap) {
      if(this.textureManager == null) {
         throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
      } else {
         return this.textureManager.createTextureFromPath(resId, createMipMap);
      }
   }

   public Texture loadTextureFromContext(Context context, int res, int options) {
      if(this.textureManager == null) {
         throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
      } else {
         return this.textureManager.createTextureFromResource(context, res, options);
      }
   }

   public void setViewSize(int w, int h) {
      if(this.viewWidth != w || this.viewHeight != h) {
         this.viewWidth = w;
         this.viewHeight = h;
         // Maps x from 0..width to -1..1 and flips y so 0..height becomes 1..-1: with width 800, x
         // 800 gives 2/800*800 - 1 = 1. Nothing changes when the size is unchanged.
         this.projection[0] = 2.0F / this.viewWidth;
         this.projection[5] = -2.0F / this.viewHeight;
         this.projection[12] = -1.0F;
         this.projection[13] = 1.0F;
      }

   }

   public void render(Stage stage) {
      // Pending texture deletes are flushed and transforms updated before drawing.
      this.textureManager.flushPendingDeletes();
      stage.updateTransform();
      GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
      StageRenderer pixiRenderer = this.getStageRenderer();
      pixiRenderer.render(stage, this.projection);
      long now = System.currentTimeMillis();
      // The first frame only records its time, with no throttling or counting.
      if(this.lastFrameTime == 0L) {
         this.lastFrameTime = now;
      } else {
         long dt = now - this.lastFrameTime;
         // A clock that moved backwards counts as zero elapsed time.
         if(dt < 0L) {
            dt = 0L;
         }

         // throttle to the configured frame rate
         if(dt < this.frameDelayMs) {
            // At 50 fps the delay is 20 ms, so a 12 ms frame sleeps 8 ms; dt is then re-read so
            // the FPS counter sees the real gap.
            try {
               Thread.sleep(this.frameDelayMs - dt);
               now = System.currentTimeMillis();
               dt = now - this.lastFrameTime;
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

         this.lastFrameTime = now;
         this.frameTimeAccum = (int)(dt + this.frameTimeAccum);
         // Frames are counted until the summed gaps reach one second, then that count becomes fps
         // and both counters restart.
         if(this.frameTimeAccum >= 1000) {
            this.fps = this.framesThisSecond;
            this.framesThisSecond = 0;
            this.frameTimeAccum = 0;
         }

         ++this.framesThisSecond;
      }

      // Queued work of the render context runs after each render.
      this.renderContext.processQueue();
   }

   public void drawObject(DisplayObject displayObject) {
      StageRenderer renderer = this.getStageRenderer();
      renderer.draw(displayObject);
      renderer.flush();
   }

   public int getFps() {
      return this.fps;
   }

   public int getSpriteCount() {
      StageRenderer pixiRenderer = this.getStageRenderer();
      return pixiRenderer.getSpriteCount();
   }

   public int getBatchCount() {
      return this.getStageRenderer().getBatchCount();
   }

   /**
    * Created lazily, so render or drawObject before onSurfaceChanged still has a renderer.
    */
   private StageRenderer getStageRenderer() {
      if(this.stageRenderer == null) {
         this.stageRenderer = new StageRenderer(this);
      }

      return this.stageRenderer;
   }

   public int getViewWidth() {
      return this.viewWidth;
   }

   public int getViewHeight() {
      return this.viewHeight;
   }

   public boolean isRegistered(TextureSprite sprite) {
      return this.registeredIds.contains(Integer.valueOf(sprite.hashCode()));
   }

   public void register(TextureSprite sprite) {
      // Registration also runs the sprite's doInit.
      this.registeredIds.add(Integer.valueOf(sprite.hashCode()));
      sprite.doInit();
   }

   public void unregister(TextureSprite sprite) {
      this.registeredIds.removeElement(Integer.valueOf(sprite.hashCode()));
   }

   public void reset() {
      // Invalidates textures and forgets all registrations, so every sprite counts as unregistered
      // afterwards.
      this.textureManager.invalidateTextures();
      this.registeredIds.clear();
   }

   public void setFrameRate(int rate) {
      if(this.frameRate != rate) {
         this.frameRate = rate;
         // Whole milliseconds, truncated: 60 gives 16 ms rather than 16.67.
         this.frameDelayMs = (long)(1000.0F / rate);
      }

   }

   public void setRunning(boolean running) {
      // Stopping also clears any pending redraw request and stops the ticker.
      if(!running) {
         this.redrawRequested = false;
         this.ticker.stop();
      }

      this.running = running;
   }

   public double getMemoryUsage() {
      return this.textureManager.usedMemoryMb;
   }

   public TextureManager getTextureManager() {
      return this.textureManager;
   }

   public GlThreadController getRenderContext() {
      return this.renderContext;
   }

   public void setDebugFactory(DebugFactory debugFactory) {
      this.debugFactory = debugFactory;
   }

   @Override
   public boolean canHit() {
      // False whenever the GL thread is not a GlThread.
      Thread thread = this.getRenderContext().getThread();
      return thread instanceof GlThread?((GlThread)thread).getPendingCount() == 0:false;
   }

   public void pause() {
      this.paused = true;
   }

   public void resume() {
      this.paused = false;
   }

   public boolean isPaused() {
      return this.paused;
   }

   public boolean isDisposed() {
      return this.disposed;
   }
}
