// Stand-in for the support library's AppCompatResources: the context's own colour state lists.
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Calls Context.getColorStateList without the library's compatibility handling.
        return context.getColorStateList(resId);
    }

    private AppCompatResources() {
    }
}
