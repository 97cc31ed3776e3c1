/*
 * A RecyclerView that, whenever it is detached from its window, swaps its adapter for null with
 * existing views removed and recycled, so it holds no adapter while off screen.
 */
package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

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

    
    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first, while the adapter is still set.
        super.onDetachedFromWindow();
        // Release the adapter once the view leaves the window.
        swapAdapter(null, true);
    }
    
}
