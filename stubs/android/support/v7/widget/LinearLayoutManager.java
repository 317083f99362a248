// Stand-in for the support library's LinearLayoutManager: scrolls the RecyclerView stand-in's
// vertical list and tells which row is first in full view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * The context is ignored and the list is always vertical, as with the library's default.
     */
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.list.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        for (int i = 0; i < recyclerView.list.getChildCount(); i++) {
            View row = recyclerView.list.getChildAt(i);
            if (row.getTop() >= 0 && row.getBottom() <= recyclerView.list.getHeight()) {
                return recyclerView.list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
