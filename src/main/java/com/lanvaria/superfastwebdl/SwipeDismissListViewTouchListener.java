/*
 * onTouch runs a small state machine for each gesture. ACTION_DOWN records the row, the start
 * point and a VelocityTracker; MOVE decides once whether the gesture is a horizontal swipe and
 * then drags the row; UP or CANCEL settles it, and reset clears the fields kept for that gesture.
 * Events are consumed only after a swipe has begun, so taps and vertical scrolls still reach the
 * ListView. The dismissal is reported only when slideOut's animation ends.
 */
package com.lanvaria.superfastwebdl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the rows of a ListView be swiped away sideways. A row dragged past half the list's width,
 * or flung sideways, slides out, and then onDismiss gets its position; a shorter drag slides it
 * back. A row whose canDismiss is false does not move. While the list scrolls (see
 * makeScrollListener), no swipe starts. Set it with ListView.setOnTouchListener.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * The sideways distance in px a finger must travel before a swipe can start.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    /**
     * Set by the scroll listener while the finger drags the list. It blocks new swipes and freezes
     * any swipe already in progress.
     */
    private boolean mPaused;
    /**
     * True from the moment the MOVE test accepts the gesture until reset; it decides whether UP
     * consumes the event.
     */
    private boolean mSwiping;
    private float mDownX, mDownY;
    /**
     * These fields are valid only between an accepted ACTION_DOWN and reset. mDownView stays null
     * when the touch misses a dismissable row, and that makes MOVE and UP ignore the gesture.
     */
    private View mDownView;
    private int mDownPosition = AbsListView.INVALID_POSITION;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so a fling can dismiss a row short of half the width
        // only if it is very fast.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The length of both the slide-back and the slide-out animations.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Suspends swiping while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the finger-driven scroll state pauses swiping; a fling or the idle state
                // turns it back on.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Clears leftovers first, so that a gesture which never delivered UP or CANCEL
                // cannot leak its tracker or row into this one.
                reset();
                if (mPaused) {
                    return false;
                }
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownPosition = position;
                    // pointToPosition gives an adapter position, while getChildAt takes an index
                    // among the visible children. For example, position 12 with first visible 10
                    // is child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // Returns false even for a swipeable row, so the ListView still sees the press;
                // the gesture is claimed only once it proves to be horizontal.
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null || mDownView == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                // A swipe starts once sideways travel passes the slop and vertical travel is under
                // half of it. With slop 24, dx 40 and dy 15 starts a swipe, but dy 25 does not.
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                    mSwiping = true;
                    // Stops the ListView's parents from intercepting, so the gesture cannot be
                    // taken over as a scroll.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list drops its own handling of this gesture (press, tap, long press).
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(dx);
                    // Fades in step with distance: on a 1000 px list, dx 250 gives alpha 0.75, and
                    // alpha reaches 0 at the full width.
                    mDownView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / mListView.getWidth()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null || mDownView == null) {
                    break;
                }
                // Saved here because reset below clears mSwiping, while the return value still
                // depends on it.
                boolean swiping = mSwiping;
                if (swiping) {
                    mVelocityTracker.addMovement(event);
                    // Velocity is measured in px per second and capped at the system's maximum
                    // fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    float deltaX = event.getRawX() - mDownX;
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    // Dismisses when the row is dragged past half the width, or when it is flung
                    // fast, more sideways than vertical and in the drag's direction. On a 1000 px
                    // list, deltaX 300 with velocityX -2000 is a fling against the drag, so the
                    // row springs back.
                    boolean dismiss = Math.abs(deltaX) > mListView.getWidth() / 2
                            || (Math.abs(velocityX) >= mMinFlingVelocity && absVelocityY < Math.abs(velocityX)
                            && (velocityX > 0) == (deltaX > 0));
                    if (dismiss) {
                        slideOut(mDownView, mDownPosition, deltaX > 0);
                    } else {
                        // setListener(null) drops any listener that an earlier slideOut left on
                        // this reused view's animator.
                        mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                    }
                }
                // reset runs before the slide-out ends, so the animation listener relies on the
                // view and position it captured, not on the fields.
                reset();
                if (swiping) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled swipe springs back like a short drag, and no dismissal is reported.
                if (mSwiping && mDownView != null) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
        }
        return false;
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        int width = mListView.getWidth();
        view.animate().translationX(toRight ? width : -width).alpha(0).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Detaches this listener so that later animations of the same view cannot
                        // report the dismissal again.
                        view.animate().setListener(null);
                        // The row view is reused by the list, so it is put back before the
                        // callback rebuilds the rows.
                        view.setTranslationX(0);
                        view.setAlpha(1);
                        // The position is the one captured at ACTION_DOWN. The list itself is not
                        // changed here; only the callback can remove the row.
                        mCallbacks.onDismiss(mListView, new int[]{position});
                    }
                });
    }

    /**
     * Returns the tracker to its pool and clears the fields kept for the gesture. mPaused is left
     * for the scroll listener to manage.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mSwiping = false;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
    }
}
