/*
 * Stand-in for a library activity base class (obfuscated name) that only androidx.activity.DispatchTask
 * and ReportFullyDrawnAction name; they call plain Activity methods on it.
 */
package e;

import android.app.Activity;

public class j_2 extends Activity {
}
