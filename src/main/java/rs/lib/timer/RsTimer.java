/*
 * Repeating timer that fires its tickSignal on the thread of the controller taken from
 * SystemUtils.getActiveStage when it is built. start posts tickCallback with callWithDelay, and
 * each tick posts it again while the timer is still running, so one pending tick exists at a time.
 * stop cancels that pending post and resets firedCount. A non-zero repeat limit stops the timer
 * after that many ticks.
 */
package rs.lib.timer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.CrashLogger;
import rs.lib.core.SystemUtils;
import rs.lib.defer.Controller;
import rs.lib.core.event.Event;
import rs.lib.core.event.Signal;

public final class RsTimer {
   public static final RsTimer.Companion companion = new RsTimer.Companion((DefaultConstructorMarker)null);
   private final Controller controller;
   private long delay;
   /**
    * Ticks since the last start or stop; stop sets it to 0.
    */
   private int firedCount;
   private String name;
   private int repeatCount;
   private boolean running;
   private int resetOnStart;
   /**
    * Set by start and read by getElapsedTime.
    */
   private long startTime;
   private Signal<Event> tickSignal;
   private final Function0<Unit> tickCallback;

   public RsTimer(long delay, final int repeatLimit) {
      this.tickSignal = new Signal();
      this.controller = SystemUtils.getActiveStage();
      if(delay > Long.MAX_VALUE) {
         CrashLogger.Companion.setCustomKey("delay", delay);
         CrashLogger.Companion.logException(new IllegalStateException("RsTimer(), delay is too big, , shrinked"));
         delay = Long.MAX_VALUE;
      }

      this.running = false;
      this.delay = delay;
      // Any non-zero repeat limit also makes start reset firedCount.
      this.resetOnStart = repeatLimit;
      this.tickCallback = new Function0<Unit>() {
         public Unit invoke() {
            this.onTick();
            return Unit.INSTANCE;
         }

         // If the controller is not alive, the tick is re-posted with callSoon and checked again
         // when it runs, instead of firing.
         public void onTick() {
            Controller controller = RsTimer.this.controller;
            if(controller == null) {
               Intrinsics.throwNpe();
            }

            if(controller.isAlive()) {
               this.fireTick();
            } else {
               RsTimer.this.controller.callSoon(this);
            }

         }

         // On the last allowed tick the timer stops before dispatching, so listeners see
         // isRunning() false and firedCount already reset to 0. Example with limit 3: ticks 1 and
         // 2 reschedule, tick 3 stops and does not reschedule. A listener that calls stop also
         // prevents the next post, since isRunning is checked after dispatch.
         private final void fireTick() {
            if(RsTimer.this.isRunning()) {
               RsTimer.this.firedCount = RsTimer.this.firedCount + 1;
               // A non-zero limit stops the timer after that many ticks
               if(repeatLimit != 0 && RsTimer.this.firedCount >= repeatLimit) {
                  RsTimer.this.stop();
               }

               RsTimer.this.getTickSignal().dispatch(null);
               if(RsTimer.this.isRunning()) {
                  Controller controller = RsTimer.this.controller;
                  if(controller == null) {
                     Intrinsics.throwNpe();
                  }

                  controller.callWithDelay(this, RsTimer.this.delay);
               }
            }

         }
      };
   }

   public RsTimer(long delay) {
      this(delay, 0);
   }

   public final long getDelay() {
      return this.delay;
   }

   /**
    * A running timer is restarted: its pending tick is cancelled, firedCount and startTime are
    * reset, and the next tick comes a full new delay later.
    */
   public final void setDelay(long delay) {
      if(this.delay != delay) {
         long newDelay = delay;
         if(delay > Long.MAX_VALUE) {
            CrashLogger.Companion.setCustomKey("delay", delay);
            CrashLogger.Companion.logException(new IllegalStateException("RsTimer.setDelay(), delay is too big, shrinked"));
            newDelay = Long.MAX_VALUE;
         }

         if(this.running) {
            this.stop();
            this.delay = newDelay;
            this.start();
         } else {
            this.delay = newDelay;
         }
      }

   }

   public final long getElapsedTime() {
      return SystemUtils.getTimeMillis() - this.startTime;
   }

   public final int getFiredCount() {
      return this.firedCount;
   }

   public final int getRepeatCount() {
      return this.repeatCount;
   }

   public final Signal<Event> getTickSignal() {
      return this.tickSignal;
   }

   public final boolean isRunning() {
      return this.running;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setResetOnStart(int resetOnStart) {
      this.resetOnStart = resetOnStart;
   }

   public final void setRunning(boolean running) {
      if(this.running != running) {
         if(running) {
            this.start();
         } else {
            this.stop();
         }
      }

   }

   /**
    * The first tick comes one delay after start, not at once.
    */
   public final void start() {
      if(!this.running) {
         if(this.resetOnStart != 0) {
            this.firedCount = 0;
         }

         this.running = true;
         this.startTime = SystemUtils.getTimeMillis();
         Controller controller = this.controller;
         if(controller == null) {
            Intrinsics.throwNpe();
         }

         controller.callWithDelay(this.tickCallback, this.delay);
      }
   }

   public final void stop() {
      if(this.running) {
         this.running = false;
         Controller controller = this.controller;
         if(controller == null) {
            Intrinsics.throwNpe();
         }

         // The same tickCallback instance was posted by start and by each tick, so this cancels
         // whichever post is pending.
         controller.cancelCall(this.tickCallback);
         this.firedCount = 0;
      }
   }

   /**
    * Only stops the timer.
    */
   public final void dispose() {
      this.stop();
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
