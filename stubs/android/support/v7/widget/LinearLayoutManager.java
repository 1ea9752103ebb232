// Stand-in for the support library's LinearLayoutManager: finds and scrolls to the rows of its RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    // -1 when no row is shown whole
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
                    return recyclerView.getFirstVisiblePosition() + i;
                }
            }
        }
        return -1;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
