package com.Mellador.bit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DragBubbleView extends View {

    public static boolean isViewDrag;

    public DragBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
