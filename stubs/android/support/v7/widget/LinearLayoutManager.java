// Stand-in for the Android support library's LinearLayoutManager (not served by any registry here); hands on to the
// framework's ListView behind the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null || recyclerView.getChildCount() == 0) {
            return -1;
        }
        int first = recyclerView.getFirstVisiblePosition();
        return recyclerView.getChildAt(0).getTop() < 0 ? first + 1 : first;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.setSelection(position);
        }
    }
}
