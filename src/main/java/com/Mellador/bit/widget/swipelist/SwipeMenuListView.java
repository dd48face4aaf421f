package com.Mellador.bit.widget.swipelist;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows, swiped left, show a menu built by its SwipeMenuCreator. Each row is the
 * adapter's view with the menu buttons laid out past its right edge; a swipe scrolls the row. A
 * swipe past half the menu width opens the menu, a shorter one closes it. While a menu is open,
 * the list takes every gesture: a tap on a menu button reports it and closes the menu, any other
 * touch only closes it. Plain taps on closed rows go to ListView as usual, so
 * setOnItemClickListener gets the adapter position.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private final int touchSlop;
    private float downX, downY;
    private SwipeMenuLayout touchRow;
    private SwipeMenuLayout openRow;
    private boolean swiping;
    /** The gesture started while a menu was open; it only closes the menu or picks an item. */
    private boolean closing;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Keeps a touch on an open row's menu buttons for onTouchEvent, which handles it at once.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && openRow != null) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchRow = rowAt(downX, downY);
                swiping = false;
                closing = openRow != null;
                if (closing) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (closing || drag(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (closing) {
                    closing = false;
                    int index = -1;
                    if (openRow == touchRow && Math.abs(ev.getX() - downX) < touchSlop
                            && Math.abs(ev.getY() - downY) < touchSlop) {
                        index = openRow.menuIndexAt(ev.getX());
                    }
                    if (index >= 0) {
                        onMenuItemClick(openRow, index);
                    } else {
                        closeMenu();
                    }
                    return true;
                }
                if (drag(ev)) {
                    swiping = false;
                    if (touchRow.getScrollX() > touchRow.menuWidth / 2) {
                        touchRow.scrollTo(touchRow.menuWidth, 0);
                        openRow = touchRow;
                    } else {
                        touchRow.scrollTo(0, 0);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (closing) {
                    closing = false;
                    closeMenu();
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    touchRow.scrollTo(0, 0);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Follows a left swipe on a row that has a menu. Returns true once the gesture is a swipe
     * (more than the touch slop to the left, and more sideways than up or down); ListView then
     * gets a cancel, so the swipe neither scrolls the list nor clicks the row.
     */
    private boolean drag(MotionEvent ev) {
        float dx = downX - ev.getX();
        if (!swiping && touchRow != null && touchRow.menuWidth > 0
                && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            swiping = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (swiping) {
            touchRow.scrollTo((int) Math.max(0, Math.min(dx, touchRow.menuWidth)), 0);
        }
        return swiping;
    }

    private SwipeMenuLayout rowAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View view = getChildAt(position - getFirstVisiblePosition());
        return view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
    }

    private void closeMenu() {
        if (openRow != null) {
            openRow.scrollTo(0, 0);
            openRow = null;
        }
    }

    private void onMenuItemClick(SwipeMenuLayout row, int index) {
        closeMenu();
        if (onMenuItemClickListener != null) {
            onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        }
    }

    /**
     * Wraps the caller's adapter so each row carries its menu. Changes to the caller's adapter
     * are passed on to the list.
     */
    private class MenuAdapter extends BaseAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null || row.content != content) {
                SwipeMenu menu = new SwipeMenu();
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(getContext(), content, menu);
            }
            if (row == openRow) {
                openRow = null;
            }
            row.scrollTo(0, 0);
            row.position = position;
            return row;
        }
    }

    /**
     * One row: the content fills the row's width and the menu buttons sit to its right, shown by
     * scrolling the row left by up to menuWidth.
     */
    private class SwipeMenuLayout extends ViewGroup {

        final View content;
        final SwipeMenu menu;
        final LinearLayout menuView;
        final int menuWidth;
        int position;

        SwipeMenuLayout(Context context, View content, SwipeMenu menu) {
            super(context);
            this.content = content;
            this.menu = menu;
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            menuView = new LinearLayout(context);
            int width = 0;
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                TextView button = new TextView(item.getContext());
                button.setBackground(item.getBackground());
                button.setText(item.getTitle());
                button.setTextSize(item.getTitleSize());
                button.setTextColor(item.getTitleColor());
                button.setGravity(Gravity.CENTER);
                final int index = i;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(SwipeMenuLayout.this, index);
                    }
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
                width += item.getWidth();
            }
            menuWidth = width;
            addView(menuView);
        }

        /** The index of the menu button under x (in list coordinates), or -1. */
        int menuIndexAt(float x) {
            int left = getLeft() + getWidth() - getScrollX();
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                int right = left + menu.getMenuItems().get(i).getWidth();
                if (x >= left && x < right) {
                    return i;
                }
                left = right;
            }
            return -1;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? content.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, content.getMeasuredHeight());
            menuView.layout(width, 0, width + menuWidth, b - t);
        }
    }
}
