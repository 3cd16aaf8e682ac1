/*
 * Records each download start, dispatches it to listeners and keeps the starts of about the last
 * minute in a list. That list guards against request loops: an automatic request for a url that
 * already has too many automatic requests in the window, counted since the last manual request,
 * throws. The list is ordered by start time because events are only appended. One shared instance
 * is reached through the companion.
 */
package rs.lib.download;

import java.util.ArrayList;
import java.util.Date;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.AppLog;
import rs.lib.core.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.util.ObjectUtils;
import rs.lib.util.PathUtil;

public final class DownloadsMonitor {
   public static final DownloadsMonitor.Companion companion = new DownloadsMonitor.Companion((DefaultConstructorMarker)null);
   /**
    * The check is count > limit and counts only earlier requests, so with 10, eleven automatic
    * requests for one url within a minute pass and the twelfth throws.
    */
   private static int maxRequestsPerMinute = 10;
   private static final DownloadsMonitor instance;
   private EventDispatcher<DownloadsMonitor.DownloadEvent> downloads;
   private final ArrayList<DownloadsMonitor.DownloadEvent> eventQueue;

   static {
      maxRequestsPerMinute = 10;
      DownloadsMonitor monitor = new DownloadsMonitor();
      instance = monitor;
   }

   public DownloadsMonitor() {
      this.downloads = new EventDispatcher();
      this.eventQueue = new ArrayList();
   }

   public static final DownloadsMonitor getInstance() {
      return companion.getInstance();
   }

   public final void notifyStart(String inUrl, Exception stack, String tag, boolean manual) {
      AppLog.log("DownloadsMonitor.notifyStart(), url=" + inUrl + ", manual=" + manual);
      // Urls that differ only in the no_cache parameter count as the same url.
      String url = PathUtil.removeParameter(inUrl, "no_cache");
      Intrinsics.checkExpressionValueIsNotNull(url, "PathUtil.stripNoCache(url)");
      DownloadsMonitor.DownloadEvent event = new DownloadsMonitor.DownloadEvent(url);
      Date now = new Date();
      event.setStartTime(now);
      event.setManual(manual);
      event.setTag(tag);
      event.setStack(stack);
      // Listeners are notified before the rate check, so they also see a request that then throws.
      this.downloads.dispatch(event);

      // Drops events older than a minute from the head of the queue
      int removed;
      // Stops at the first event no older than 60000 ms; an event with a negative age, from a
      // clock moved back, is dropped as well. At most 1000 events are removed per call.
      for(removed = 0; removed < 1000 && this.eventQueue.size() != 0; ++removed) {
         DownloadsMonitor.DownloadEvent oldest = this.eventQueue.get(0);
         Intrinsics.checkExpressionValueIsNotNull(oldest, "myEventQueue.get(0)");
         long age = now.getTime();
         Date startTime = oldest.getStartTime();
         if(startTime == null) {
            Intrinsics.throwNpe();
         }

         age -= startTime.getTime();
         if(age <= 60000L && age >= 0L) {
            break;
         }

         this.eventQueue.remove(0);
      }

      if(removed == 1000) {
         AppLog.recordNonFatal("Too many iterations", "");
      }

      if(!manual) {
         int size = this.eventQueue.size();
         int count = 0;

         // Counts automatic requests of the same url since the last manual one
         for(int index = 0; index < size; ++index) {
            DownloadsMonitor.DownloadEvent queued = this.eventQueue.get(index);
            Intrinsics.checkExpressionValueIsNotNull(queued, "myEventQueue.get(i)");
            if(queued.isManual()) {
               count = 0;
            } else if(ObjectUtils.equal(queued.getUrl(), event.getUrl())) {
               ++count;
            }
         }

         // Thrown before the add below, so a rejected request never enters the window.
         if(count > maxRequestsPerMinute) {
            throw new IllegalStateException("more than " + maxRequestsPerMinute + " requests per minute" + "\n" + "uri=" + event.getUrl() + "\n" + "last stack..." + "\n" + ObjectUtils.stackTraceToString(event.getStack()) + "\n" + "log..." + "\n" + AppLog.logBuffer);
         }
      }

      this.eventQueue.add(event);
   }

   public final EventDispatcher<DownloadsMonitor.DownloadEvent> getDownloads() {
      return this.downloads;
   }

   /**
    * Carries a request's url without no_cache, its start time, the manual flag, a caller tag and
    * an exception kept for its stack trace.
    */
   public static final class DownloadEvent extends Event {
      private Date startTime;
      private boolean manual;
      private Exception stack;
      private String tag;
      private String url;

      public DownloadEvent(String url) {
         super("download");
         Intrinsics.checkParameterIsNotNull(url, "url");
         this.url = url;
      }

      public final Date getStartTime() {
         return this.startTime;
      }

      public final String getTag() {
         return this.tag;
      }

      public final String getUrl() {
         return this.url;
      }

      public final boolean isManual() {
         return this.manual;
      }

      public final Exception getStack() {
         return this.stack;
      }

      public final void setManual(boolean manual) {
         this.manual = manual;
      }

      public final void setStack(Exception stack) {
         this.stack = stack;
      }

      public final void setStartTime(Date startTime) {
         this.startTime = startTime;
      }

      public final void setTag(String tag) {
         this.tag = tag;
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final DownloadsMonitor getInstance() {
         return DownloadsMonitor.instance;
      }
   }
}
