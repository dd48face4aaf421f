package com.Mellador.bit.widget.swipelist;

import java.util.ArrayList;
import java.util.List;

/**
 * The items shown behind one row, in the order they were added; that order is the index passed to
 * SwipeMenuListView.OnMenuItemClickListener.
 */
public class SwipeMenu {

    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
