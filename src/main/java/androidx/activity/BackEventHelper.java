/*
 * Wraps the platform BackEvent class in a shared singleton that reads progress, swipe edge and
 * touch coordinates from an event and builds new events, passing every value straight through.
 */
package androidx.activity;

import android.window.BackEvent;

public final class BackEventHelper {
   public static final BackEventHelper INSTANCE = new BackEventHelper();

   public final float getProgress(BackEvent backEvent) {
      return backEvent.getProgress();
   }

   public final int getSwipeEdge(BackEvent backEvent) {
      return backEvent.getSwipeEdge();
   }

   public final float getTouchX(BackEvent backEvent) {
      return backEvent.getTouchX();
   }

   public final float getTouchY(BackEvent backEvent) {
      return backEvent.getTouchY();
   }

   /**
    * Arguments reach the BackEvent constructor in the order touchX, touchY, progress, swipeEdge.
    */
   public final BackEvent createBackEvent(float touchX, float touchY, float progress, int swipeEdge) {
      return new BackEvent(touchX, touchY, progress, swipeEdge);
   }
}
