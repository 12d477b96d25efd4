/*
 * Stand-in for a library activity base class (obfuscated name) that only androidx.activity.d_2
 * and e_2 name; they call plain Activity methods on it.
 */
package e;

import android.app.Activity;

public class j_2 extends Activity {
}
