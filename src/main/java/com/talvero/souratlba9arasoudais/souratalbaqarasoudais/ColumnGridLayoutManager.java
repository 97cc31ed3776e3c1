package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that will change the number of columns displayed depending on the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a detached RecyclerView alive. It is cleared again on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	/**
	 * Returns the span count from minCount to minCount + 8 whose column width is closest to screen
	 * width / minCount. minCount must be above 0. Example: screen 1080, minCount 2 and view 1600
	 * give a target of 540. Spans 2, 3, 4 give 800, 533, 400, so 3 wins once the difference starts
	 * rising.
	 */
	protected final int calculateSpanCount(int minCount) {
		// If recyclerView is null, return minCount
		RecyclerView rv = recyclerViewRef.get();
		if (rv == null) {
			return minCount;
		}

		// If the width of recyclerView is 0, use a listener to determine the span count,
		// and return minCount for now
		if (rv.getWidth() == 0) {
			// Width 0 means the view is not laid out yet; the listener recomputes after layout.
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
			return minCount;
		}

		Context ctx = rv.getContext();

		if (!DisplayUtils.shouldAdjustColumns(ctx)) {
			return minCount;
		}

		int width = rv.getWidth();
		int minWidth = DisplayUtils.getScreenWidth(ctx) / minCount;

		// Find the span count whose calculated width is closest to minWidth, and return that
		int currentSpanCount = minCount;
		int minDiff = Integer.MAX_VALUE;
		int prevDiff = Integer.MAX_VALUE;
		for (int i = 0; i < 9; i++) {
			int newSpanCount = minCount + i;
			int newWidth = width / newSpanCount;
			int diff = Math.abs(newWidth - minWidth);
			if (diff < minDiff) {
				minDiff = diff;
				currentSpanCount = newSpanCount;
				prevDiff = diff;
			} else {
				if (diff > prevDiff) {
					return currentSpanCount;
				}
				prevDiff = diff;
			}
		}
		return currentSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		this.recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(calculateSpanCount(this.spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Keeps the field in step, so later recalculations use a count set from outside as their
		// minimum. The recalculations themselves call super and leave it alone.
		this.spanCount = spanCount;
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}
		
		/**
		 * One of the versions of this method has been deprecated from API 16
		 */
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {
			final View view = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Removed first, so each registration runs only once.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
		}
	}
}
