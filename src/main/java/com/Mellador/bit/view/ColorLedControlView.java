/*
 * A custom View that draws nine colour buttons in a 3×3 grid over a background bitmap and reports
 * which one was tapped. onLayout works out square bounds for every cell from the view width, and
 * onDraw loads each bitmap from resources on first use and stretches it into its cell. clickAt
 * hit-tests a point, swaps in that colour's pressed bitmap and passes the colour constant to
 * ClickCallBack, and restore puts all nine unpressed bitmaps back. Neither clickAt nor restore
 * calls invalidate, so their bitmap changes show only on the next draw.
 */
package com.Mellador.bit.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.tellavan.wonderbit.R;

/**
 * Grid rows from top: black, white, yellow; then red, blue, green; then violet, purple, orange.
 */
public class ColorLedControlView extends View {
    // 颜色编号
    public static final int BLACK = 0;
    /**
     * These codes are what ClickCallBack.onClick receives; no constant here has the value 6.
     */
    public static final int RED = 1;
    public static final int ORANGE = 2;
    public static final int YELLOW = 3;
    public static final int GREEN = 4;
    public static final int BLUE = 5;
    public static final int VIOLET = 7;
    public static final int PURPLE = 8;
    public static final int WHITE = 9;

    private static final String TAG = ColorLedControlView.class.getSimpleName();
    private int bgRadius;
    /**
     * Half the side of each square button, recomputed in each onLayout.
     */
    private int colorRadius;
    /**
     * Centre of the view, and therefore of the grid.
     */
    private Point bgPoint;
    private Paint paint;
    private ClickCallBack callBack;

    private Rect bgRect;
    private  Rect redRect;
    private  Rect blueRect;
    private  Rect greenRect;
    private  Rect blackRect;
    private  Rect purpleRect;
    private  Rect whiteRect;
    private  Rect yellowRect;
    private  Rect orangeRect;
    private  Rect violetRect;

    /**
     * Cached bitmaps stay null until the first onDraw; clickAt and restore later replace them with
     * pressed or normal images.
     */
    private Bitmap bgBmp;
    private Bitmap redBmp;//红色
    private Bitmap greenBmp;
    private Bitmap blueBmp;//蓝色
    private Bitmap yellowBmp;
    private Bitmap orangeBmp;//橙色
    private Bitmap violetBmp;//紫色
    private Bitmap purpleBmp;//灰色
    private Bitmap blackBmp;
    private Bitmap whiteBmp;

    /**
     * 设置点击回调
     * @param callBack
     */
    public void setClickCallBack(ClickCallBack callBack) {
        // May be null; clickAt then still swaps the bitmap but reports nothing.
        this.callBack = callBack;
    }

    /**
     * All three constructors go through init, because onLayout writes into the Rect and Point
     * objects and needs them to exist.
     */
    public ColorLedControlView(Context context) {
        super(context);
        init(context);
    }

    public ColorLedControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorLedControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All rects start empty and get their real bounds only in onLayout, so clickAt matches
     * nothing before the first layout.
     */
    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        blackRect= new Rect(0, 0, 0, 0);
        whiteRect= new Rect(0, 0, 0, 0);
        redRect= new Rect(0, 0, 0, 0);
        yellowRect= new Rect(0, 0, 0, 0);
        greenRect= new Rect(0, 0, 0, 0);
        blueRect= new Rect(0, 0, 0, 0);
        orangeRect= new Rect(0, 0, 0, 0);
        purpleRect= new Rect(0, 0, 0, 0);
        violetRect= new Rect(0, 0, 0, 0);
        bgRect = new Rect(0, 0, 0, 0);
        bgPoint = new Point();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        // Three dp in pixels, used as the gap between cells; at density 2.0 this is 6 px.
        int padding = (int) dpToPx(3, getResources());
        //颜色按钮的半径
        colorRadius = (width - padding * 4) / 8;
        // Example: width 300 and padding 6 give colorRadius (300 - 24) / 8 = 34 by integer
        // division, and a 300-high view gives the centre (150, 150). Only the width sets the
        // button size; the height only moves the grid up or down.
        bgPoint.x = width / 2;
        bgPoint.y = (bottom - top) / 2;

        //背景框
        bgRect.top = bgPoint.y - colorRadius * 3 - padding * 2;
        // The background reaches 3 radii plus 2 paddings from the centre on every side, one
        // padding beyond the outer buttons: in the example, 36..264 on both axes.
        bgRect.right = bgPoint.x + colorRadius * 3 + padding * 2;
        bgRect.bottom = bgPoint.y + colorRadius * 3 + padding * 2;
        bgRect.left = bgPoint.x - colorRadius * 3 - padding * 2;

        //黑色按钮
        blackRect.top = bgPoint.y - colorRadius * 3 - padding;
        // Each button is a square 2 × colorRadius wide. In the example black spans 42..110 on both
        // axes, and white starts at 116, leaving a 6 px gap.
        blackRect.right = bgPoint.x - padding - colorRadius;
        blackRect.bottom = bgPoint.y - colorRadius - padding;
        blackRect.left = bgPoint.x - padding - colorRadius * 3;

        // The middle column has no padding term, so it is centred exactly on bgPoint.x: 116..184
        // in the example.
        whiteRect.top = bgPoint.y - padding - colorRadius * 3;
        whiteRect.right = bgPoint.x + colorRadius;
        whiteRect.left = bgPoint.x - colorRadius;
        whiteRect.bottom = bgPoint.y - colorRadius - padding;

        // Right column, mirroring black: 190..258 horizontally in the example.
        yellowRect.top = bgPoint.y - padding - colorRadius * 3;
        yellowRect.right = bgPoint.x + padding + colorRadius * 3;
        yellowRect.bottom = bgPoint.y - colorRadius - padding;
        yellowRect.left = bgPoint.x + colorRadius + padding;

        //红色按钮
        redRect.top = bgPoint.y - colorRadius;
        // The middle row is centred on bgPoint.y: 116..184 vertically in the example.
        redRect.right = bgPoint.x - padding - colorRadius;
        redRect.bottom = bgPoint.y + colorRadius;
        redRect.left = bgPoint.x - padding - colorRadius * 3;

        blueRect.top = bgPoint.y - colorRadius;
        blueRect.right = bgPoint.x + colorRadius;
        blueRect.bottom = bgPoint.y + colorRadius;
        blueRect.left = bgPoint.x - colorRadius;

        greenRect.top = bgPoint.y - colorRadius;
        greenRect.right = bgPoint.x + padding + colorRadius * 3;
        greenRect.bottom = bgPoint.y + colorRadius;
        greenRect.left = bgPoint.x + colorRadius + padding;

        // The bottom row starts one padding below the middle row: 190..258 vertically in the
        // example.
        violetRect.top = bgPoint.y + padding + colorRadius;
        violetRect.right = bgPoint.x - colorRadius - padding;
        violetRect.bottom = bgPoint.y + padding + colorRadius * 3;
        violetRect.left = bgPoint.x - padding - colorRadius * 3;

        purpleRect.top = bgPoint.y + padding + colorRadius;
        purpleRect.right = bgPoint.x + colorRadius;
        purpleRect.bottom = bgPoint.y + padding + colorRadius * 3;
        purpleRect.left = bgPoint.x - colorRadius;

        // Orange sits in the bottom-right cell, even though its constant is 2.
        orangeRect.top = bgPoint.y + colorRadius + padding;
        orangeRect.right = bgPoint.x + padding + colorRadius * 3;
        orangeRect.bottom = bgPoint.y + padding + colorRadius * 3;
        orangeRect.left = bgPoint.x + colorRadius + padding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each bitmap is decoded once and then reused; both branches draw, the first also fills
        // the cache.
        if (bgBmp == null) {
            bgBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.led_bg_white)).getBitmap();
            // A null source Rect draws the whole bitmap scaled into the destination cell, so the
            // image size does not need to match the cell.
            canvas.drawBitmap(bgBmp, null, bgRect, null);
        } else {
            canvas.drawBitmap(bgBmp, null, bgRect, null);
        }

        if (blackBmp == null) {
            blackBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.black)).getBitmap();
            canvas.drawBitmap(blackBmp, null, blackRect, null);
        } else {
            canvas.drawBitmap(blackBmp, null, blackRect, null);
        }

        if (whiteBmp == null) {
            whiteBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.white)).getBitmap();
            canvas.drawBitmap(whiteBmp, null, whiteRect, null);
        } else {
            canvas.drawBitmap(whiteBmp, null, whiteRect, null);
        }

        if (redBmp == null) {
            redBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.red)).getBitmap();
            canvas.drawBitmap(redBmp, null, redRect, null);
        } else {
            canvas.drawBitmap(redBmp, null, redRect, null);
        }

        if (yellowBmp == null) {
            yellowBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.yellow)).getBitmap();
            canvas.drawBitmap(yellowBmp, null, yellowRect, null);
        } else {
            canvas.drawBitmap(yellowBmp, null, yellowRect, null);
        }

        if (greenBmp == null) {
            greenBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.green)).getBitmap();
            canvas.drawBitmap(greenBmp, null, greenRect, null);
        } else {
            canvas.drawBitmap(greenBmp, null, greenRect, null);
        }

        if (blueBmp == null) {
            blueBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.blue)).getBitmap();
            canvas.drawBitmap(blueBmp, null, blueRect, null);
        } else {
            canvas.drawBitmap(blueBmp, null, blueRect, null);
        }

        if (orangeBmp == null) {
            orangeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.orange)).getBitmap();
            canvas.drawBitmap(orangeBmp, null, orangeRect, null);
        } else {
            canvas.drawBitmap(orangeBmp, null, orangeRect, null);
        }

        if (purpleBmp == null) {
            purpleBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.purple)).getBitmap();
            canvas.drawBitmap(purpleBmp, null, purpleRect, null);
        } else {
            canvas.drawBitmap(purpleBmp, null, purpleRect, null);
        }

        if (violetBmp == null) {
            violetBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.violet)).getBitmap();
            canvas.drawBitmap(violetBmp, null, violetRect, null);
        } else {
            canvas.drawBitmap(violetBmp, null, violetRect, null);
        }
    }

    public void clickAt(float clickX, float clickY) {
        // The comparisons are strict, so taps on a cell edge or in the padding gaps match no
        // colour; cells do not overlap, so at most one branch can match.
        if (clickX > blackRect.left && clickX < blackRect.right && clickY > blackRect.top && clickY < blackRect.bottom) {
            Log.e(TAG, "点击了黑色");
            // The pressed image replaces the cached one and stays in place until restore runs, or
            // until clickAt sets this same colour again.
            blackBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.black_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(BLACK);
        } else if (clickX > whiteRect.left && clickX < whiteRect.right && clickY > whiteRect.top && clickY < whiteRect.bottom) {
            Log.e(TAG, "点击了白色");
            whiteBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.white_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(WHITE);
        } else if (clickX > redRect.left && clickX < redRect.right && clickY > redRect.top && clickY < redRect.bottom) {
            Log.e(TAG, "点击了红色");
            redBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.red_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(RED);
        } else if (clickX > yellowRect.left && clickX < yellowRect.right && clickY > yellowRect.top && clickY < yellowRect.bottom) {
            Log.e(TAG, "点击了黄色");
            yellowBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.yellow_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(YELLOW);
        } else if (clickX > greenRect.left && clickX < greenRect.right && clickY > greenRect.top && clickY < greenRect.bottom) {
            Log.e(TAG, "点击了绿色");
            greenBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.green_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(GREEN);
        } else if (clickX > blueRect.left && clickX < blueRect.right && clickY > blueRect.top && clickY < blueRect.bottom) {
            Log.e(TAG, "点击了蓝色");
            blueBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.blue_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(BLUE);
        } else if (clickX > orangeRect.left && clickX < orangeRect.right && clickY > orangeRect.top && clickY < orangeRect.bottom) {
            Log.e(TAG, "点击了靛蓝色");
            orangeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.orange_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(ORANGE);
        } else if (clickX > purpleRect.left && clickX < purpleRect.right && clickY > purpleRect.top && clickY < purpleRect.bottom) {
            Log.e(TAG, "点击了灰色");
            purpleBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.purple_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(PURPLE);
        } else if (clickX > violetRect.left && clickX < violetRect.right && clickY > violetRect.top && clickY < violetRect.bottom) {
            Log.e(TAG, "点击了紫罗兰色");
            violetBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.violet_pressed)).getBitmap();
            if (callBack != null) callBack.onClick(VIOLET);
        }
    }

    public void restore() {
        // Resets all nine colour bitmaps to their normal images; the background bitmap is left as
        // it is.
        blackBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.black)).getBitmap();
        whiteBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.white)).getBitmap();
        redBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.red)).getBitmap();
        yellowBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.yellow)).getBitmap();
        greenBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.green)).getBitmap();
        blueBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.blue)).getBitmap();
        orangeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.orange)).getBitmap();
        purpleBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.purple)).getBitmap();//灰色8
        violetBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.violet)).getBitmap();//紫色7
    }

    /**
     * Implemented by the owner of the view to receive the colour constant of the tapped cell.
     */
    public interface ClickCallBack {
        //颜色编号
        void onClick(int colorNum);
    }



    /**
     * 像素转换
     */
    public float dpToPx(float dp, Resources resources) {
        // applyDimension multiplies dp by the display density, so 3 dp at density 2.0 gives 6.0
        // px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
        return px;
    }
}
