// Stand-in for the Android support library's LinearLayoutManager (not served by any registry
// here): scrolls the stand-in RecyclerView's vertical list of rows and reports the first row in
// full view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    public void scrollToPosition(final int position) {
        if (recyclerView == null) {
            return;
        }
        // The rows are laid out later, so the scroll waits for the next layout pass.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                View row = recyclerView.getRow(position);
                if (row != null) {
                    recyclerView.scrollTo(0, row.getTop());
                }
            }
        });
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int position = 0, count = recyclerView.getRowCount(); position < count; position++) {
            View row = recyclerView.getRow(position);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
