// Stand-in for the support library's Fragment (android.support.v4, not served by any registry
// here): hands on to the platform's android.app.Fragment.
package android.support.v4.app;

import android.content.Context;

public class Fragment extends android.app.Fragment {

    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }
}
