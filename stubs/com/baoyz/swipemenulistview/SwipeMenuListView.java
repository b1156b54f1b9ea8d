// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView of the SwipeMenuListView library
// (not served by any registry here): a small working replacement written from the app's callers.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows swipe sideways to show a menu made by the SwipeMenuCreator. Dragging a
 * row left past half its menu's width leaves the menu open; tapping a menu item calls the
 * OnMenuItemClickListener with the row and the item's index (the menu closes unless it returns
 * true); a touch anywhere else closes the open menu. Plain taps still reach the list's
 * OnItemClickListener.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mMenuItemClickListener;
	private OnSwipeListener mSwipeListener;

	private final int mTouchSlop;
	private float mDownX, mDownY, mStartOffset;
	private int mTouchPosition;
	private RowLayout mTouchRow, mOpenRow;
	private boolean mSwiping, mScrolling, mSwallow;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenRow = null;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mScrolling = false;
			mSwallow = false;
			mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
			View child = mTouchPosition == INVALID_POSITION ? null
					: getChildAt(mTouchPosition - getFirstVisiblePosition());
			mTouchRow = child instanceof RowLayout ? (RowLayout) child : null;
			if (mOpenRow != null
					&& !(mOpenRow == mTouchRow && mOpenRow.isOnMenu(mDownX - mTouchRow.getLeft()))) {
				// a touch outside the open menu only closes it
				mOpenRow.setOffset(0);
				mOpenRow = null;
				mSwallow = true;
			}
			mStartOffset = mTouchRow == null ? 0 : mTouchRow.offset;
		}
		if (mSwallow) {
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && !mSwiping && !mScrolling && mTouchRow != null
				&& mTouchRow.menuWidth > 0) {
			float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
			if (dy > mTouchSlop && dy >= dx) {
				mScrolling = true;
			} else if (dx > mTouchSlop) {
				mSwiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				if (mSwipeListener != null) {
					mSwipeListener.onSwipeStart(mTouchPosition);
				}
			}
		}
		if (!mSwiping) {
			return super.dispatchTouchEvent(ev);
		}
		mTouchRow.setOffset(mStartOffset + ev.getX() - mDownX);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSwiping = false;
			boolean open = action == MotionEvent.ACTION_UP
					&& mTouchRow.offset < -mTouchRow.menuWidth / 2f;
			mTouchRow.setOffset(open ? -mTouchRow.menuWidth : 0);
			if (open) {
				mOpenRow = mTouchRow;
			} else if (mOpenRow == mTouchRow) {
				mOpenRow = null;
			}
			if (mSwipeListener != null) {
				mSwipeListener.onSwipeEnd(mTouchPosition);
			}
		}
		return true;
	}

	private void onMenuItemClick(RowLayout row, int index) {
		boolean keepOpen = mMenuItemClickListener != null
				&& mMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
		if (!keepOpen) {
			row.setOffset(0);
			if (mOpenRow == row) {
				mOpenRow = null;
			}
		}
	}

	/**
	 * A row: the adapter's own view, with the menu's item views laid out just past its right
	 * edge; both slide left by the swipe offset.
	 */
	private class RowLayout extends ViewGroup {
		final SwipeMenu menu = new SwipeMenu();
		final LinearLayout menuView;
		View content;
		int position, menuWidth;
		float offset;

		RowLayout(Context context, View content) {
			super(context);
			if (mMenuCreator != null) {
				mMenuCreator.create(menu);
			}
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < menu.getMenuItems().size(); i++) {
				final int index = i;
				SwipeMenuItem item = menu.getMenuItems().get(i);
				TextView itemView = new TextView(context);
				itemView.setGravity(Gravity.CENTER);
				itemView.setBackground(item.background);
				itemView.setText(item.title);
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
				itemView.setTextColor(item.titleColor);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onMenuItemClick(RowLayout.this, index);
					}
				});
				menuView.addView(itemView, new LinearLayout.LayoutParams(item.width,
						LinearLayout.LayoutParams.MATCH_PARENT));
				menuWidth += item.width;
			}
			addView(menuView);
			setContent(content);
		}

		void setContent(View view) {
			if (content == view) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			content = view;
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			setOffset(0);
		}

		void setOffset(float value) {
			// The offset jumps to its new value at once, with no animation; the library's rows
			// slide open and shut with a scroller.
			offset = Math.max(-menuWidth, Math.min(0, value));
			content.setTranslationX(offset);
			menuView.setTranslationX(offset);
		}

		boolean isOnMenu(float x) {
			return offset < 0 && x >= getWidth() + offset;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));
			int height = content.getMeasuredHeight();
			menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int width = r - l;
			content.layout(0, 0, width, content.getMeasuredHeight());
			menuView.layout(width, 0, width + menuWidth, menuView.getMeasuredHeight());
		}
	}

	/** Hands the wrapped adapter its own row views and wraps them in RowLayouts. */
	private class MenuAdapter implements ListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowLayout row = convertView instanceof RowLayout ? (RowLayout) convertView : null;
			View content = mAdapter.getView(position, row == null ? null : row.content, parent);
			if (row == null) {
				row = new RowLayout(getContext(), content);
			} else {
				if (mOpenRow == row) {
					mOpenRow = null;
				}
				row.setContent(content);
				row.setOffset(0);
			}
			row.position = position;
			return row;
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
