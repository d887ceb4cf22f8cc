/*
 * Registered views are kept in one list, added one at a time with a duplicate check or in bulk by
 * id. canChildScrollUp checks each registered view that is shown with canViewScrollUp.
 */
package es.garnelor.mylibrary.views;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * SwipeRefreshLayout que permite el gesto de refresco cuando alguno de los hijos registrados y visibles no puede desplazarse hacia arriba.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

	private List<View> mSwipeableChildren = new Vector<View>();

	public MultiSwipeRefreshLayout(Context context) {
		super(context);
	}

	public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSwipeableChildren(View view) {
		if (view != null) {
			// A view already registered is not added twice, and null is ignored.
			if (mSwipeableChildren.indexOf(view) == -1) {
				mSwipeableChildren.add(view);
			}
		}
	}

	public void setSwipeableChildren(int... ids) {
		assert (ids != null);

		for (int i = 0; i < ids.length; i++) {
			// Appends without the duplicate check; an id that is not found adds null, which
			// canChildScrollUp skips.
			mSwipeableChildren.add(findViewById(ids[i]));
		}
	}

	@Override
	public boolean canChildScrollUp() {
		// With nothing registered it reports true, so the refresh gesture stays blocked.
		if (mSwipeableChildren == null || mSwipeableChildren.size() <= 0) {
			return true;
		}

		for (View view : mSwipeableChildren) {
			if (view != null && view.isShown()) {
				if (!canViewScrollUp(view)) {
					return false;
				}
			}
		}

		return true;
	}

	private static boolean canViewScrollUp(View view) {
		// From API 14 on, the platform check is used with direction -1, meaning upward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return ViewCompat.canScrollVertically(view, -1);
		}
		if (view instanceof AbsListView) {
			final AbsListView absListView = (AbsListView) view;
			// Counts as scrolled when the first visible item is past position 0 or its top sits
			// above the top padding; for example, a top of 4 with padding 8 gives true.
			return absListView.getChildCount() > 0
					&& (absListView.getFirstVisiblePosition() > 0 || absListView
							.getChildAt(0).getTop() < absListView
							.getPaddingTop());
		} else {
			return view.getScrollY() > 0;
		}
	}

}
