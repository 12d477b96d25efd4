package androidx.activity;

public final class ReportFullyDrawnAction implements a2.a_2 {
   public final e.j_2 activity;

   public ReportFullyDrawnAction(e.j_2 activity) {
      this.activity = activity;
   }

   @Override
   public final Object a() {
      // Returns null because the call has no value to give back.
      this.activity.reportFullyDrawn();
      return null;
   }
}
