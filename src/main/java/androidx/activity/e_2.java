package androidx.activity;

public final class e_2 implements a2.a_2 {
   public final e.j_2 a;

   public e_2(e.j_2 activity) {
      this.a = activity;
   }

   @Override
   public final Object a() {
      // Returns null because the call has no value to give back.
      this.a.reportFullyDrawn();
      return null;
   }
}
