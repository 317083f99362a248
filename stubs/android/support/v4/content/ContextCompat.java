// Stand-in for the support library's ContextCompat: the permission check asks the context.
package android.support.v4.content;

import android.content.Context;

public final class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    private ContextCompat() {
    }
}
