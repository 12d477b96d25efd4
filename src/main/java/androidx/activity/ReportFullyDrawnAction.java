/*
 * Wraps an activity as a Kotlin Function0 whose invoke calls its reportFullyDrawn and then returns
 * null.
 */
package androidx.activity;

import kotlin.jvm.functions.Function0;

public final class ReportFullyDrawnAction implements Function0<Object> {
   public final e.j_2 activity;

   public ReportFullyDrawnAction(e.j_2 activity) {
      this.activity = activity;
   }

   @Override
   public final Object invoke() {
      this.activity.reportFullyDrawn();
      return null;
   }
}
