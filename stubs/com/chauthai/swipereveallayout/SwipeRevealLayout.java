// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout:swipe-reveal-layout), which is
// not served here: a row with two children, the back view (first) and the front view (second).
// The back view sits at the right edge under the front view; dragging the front view to the left
// reveals it. Drags are tracked by androidx ViewDragHelper. It reads no XML attributes.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

public class SwipeRevealLayout extends ViewGroup
{
    /**
     * Told whenever the row is set to open or to closed, by a drag or by open/close.
     */
    interface StateListener
    {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final ViewDragHelper dragHelper;
    // Moves a sliding front view on by one step each animation frame until it is in place.
    private final Runnable settleStep = new Runnable()
    {
        @Override
        public void run()
        {
            if (dragHelper.continueSettling(true))
            {
                ViewCompat.postOnAnimation(SwipeRevealLayout.this, this);
            }
        }
    };
    private View backView;
    private View frontView;
    private boolean opened;
    private boolean lockDrag;
    private StateListener stateListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        backView = getChildAt(0);
        frontView = getChildAt(1);
    }

    public void open(boolean animation)
    {
        setOpened(true);
        moveFront(openedLeft(), animation);
    }

    public void close(boolean animation)
    {
        setOpened(false);
        moveFront(closedLeft(), animation);
    }

    /**
     * A locked row cannot be dragged; open and close still work.
     */
    public void setLockDrag(boolean lock)
    {
        lockDrag = lock;
    }

    void setStateListener(StateListener listener)
    {
        stateListener = listener;
    }

    private void setOpened(boolean newOpened)
    {
        if (opened == newOpened)
        {
            return;
        }
        opened = newOpened;
        if (stateListener != null)
        {
            stateListener.onStateChanged(this, opened);
        }
    }

    private int closedLeft()
    {
        return getPaddingLeft();
    }

    private int openedLeft()
    {
        return closedLeft() - backView.getMeasuredWidth();
    }

    private void moveFront(int left, boolean animation)
    {
        if (animation && dragHelper.smoothSlideViewTo(frontView, left, frontView.getTop()))
        {
            keepSettling();
            return;
        }
        dragHelper.abort();
        // Before the first layout the front view has no place yet; onLayout puts it by the state.
        if (frontView.getWidth() > 0)
        {
            frontView.offsetLeftAndRight(left - frontView.getLeft());
        }
        requestLayout();
    }

    private void keepSettling()
    {
        removeCallbacks(settleStep);
        ViewCompat.postOnAnimation(this, settleStep);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        measureChild(frontView, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(frontView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                widthMeasureSpec);
        int height = resolveSize(frontView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The back view is measured within the row; match_parent makes it as tall as the row.
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int contentHeight = height - getPaddingTop() - getPaddingBottom();
        LayoutParams backParams = backView.getLayoutParams();
        int backWidthSpec = getChildMeasureSpec(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0, backParams.width);
        int backHeightSpec = getChildMeasureSpec(
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY), 0, backParams.height);
        backView.measure(backWidthSpec, backHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        backView.layout(right - backView.getMeasuredWidth(), top, right,
                top + backView.getMeasuredHeight());

        // While a drag or a slide is under way the front view stays where it is.
        int frontLeft = dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                ? (opened ? openedLeft() : closedLeft())
                : frontView.getLeft();
        frontView.layout(frontLeft, top, frontLeft + frontView.getMeasuredWidth(),
                top + frontView.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (lockDrag)
        {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (lockDrag)
        {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    private class DragCallback extends ViewDragHelper.Callback
    {
        @Override
        public boolean tryCaptureView(View child, int pointerId)
        {
            if (lockDrag)
            {
                return false;
            }
            if (child == backView)
            {
                // A drag that starts on, or moves over, the revealed back view moves the front view.
                dragHelper.captureChildView(frontView, pointerId);
                return false;
            }
            return child == frontView;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
        {
            // Once the finger moves the row sideways, the gesture is no longer the list's to take.
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING && getParent() != null)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child)
        {
            return backView.getMeasuredWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx)
        {
            return Math.max(openedLeft(), Math.min(left, closedLeft()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy)
        {
            return child.getTop();
        }

        /**
         * A fling decides; otherwise the row opens when more than half of the back view shows.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel)
        {
            boolean open;
            if (Math.abs(xvel) > dragHelper.getMinVelocity())
            {
                open = xvel < 0;
            }
            else
            {
                open = closedLeft() - releasedChild.getLeft() > backView.getMeasuredWidth() / 2;
            }
            setOpened(open);
            if (dragHelper.settleCapturedViewAt(open ? openedLeft() : closedLeft(), releasedChild.getTop()))
            {
                keepSettling();
            }
        }
    }
}
