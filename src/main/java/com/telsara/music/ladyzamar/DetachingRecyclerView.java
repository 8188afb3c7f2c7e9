/*
 * A RecyclerView that clears its adapter when it leaves the window, passing true so the views it
 * already holds are removed too and the view keeps no reference to the old adapter.
 */
package com.telsara.music.ladyzamar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The base class finishes its own detach work first, and only then is the adapter cleared.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter so its views and holders are released with the window
        swapAdapter(null, true);
    }

}
