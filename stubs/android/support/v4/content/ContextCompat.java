// Stand-in for the support library's ContextCompat (android.support.v4, not served by any
// registry here): hands on to the Context's own methods.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Always calls Context.getColor, unlike the support library, which falls back to
     * Resources.getColor below API 23.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
