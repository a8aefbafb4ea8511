// Stand-in for the support library's activity base class, kept under its hidden name: no registry
// here serves it. It is a plain android.app.Activity and nothing more.
package android.support.v7.a;

import android.app.Activity;

public class e extends Activity {
}
