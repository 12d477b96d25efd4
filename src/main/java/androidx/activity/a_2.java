package androidx.activity;

import android.window.BackEvent;

/**
 * Each method forwards straight to the matching BackEvent accessor or constructor, through a
 * single shared instance.
 */
public final class a_2 {
   public static final a_2 a = new a_2();

   public final float b(BackEvent backEvent) {
      return backEvent.getProgress();
   }

   public final int c(BackEvent backEvent) {
      return backEvent.getSwipeEdge();
   }

   public final float d(BackEvent backEvent) {
      return backEvent.getTouchX();
   }

   public final float e(BackEvent backEvent) {
      return backEvent.getTouchY();
   }

   public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
      return new BackEvent(touchX, touchY, progress, swipeEdge);
   }
}
