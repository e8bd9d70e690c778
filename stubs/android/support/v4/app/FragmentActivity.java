// Stand-in for the support library's FragmentActivity (android.support.v4, not served by any
// registry here): hands on to the platform's Activity and its FragmentManager.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    /**
     * Returns the platform FragmentManager, unlike the support library, which returns its own
     * support FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
