/*
 * A custom View draws a ball bitmap that the user drags sideways along the view's horizontal
 * midline. It reports the drag as one of three zones: left, middle or right. Touch events move the
 * ball, onSizeChanged sets its size, and updateBallDestination turns the ball's center and radius
 * into the rectangle that onDraw paints. Lifting or cancelling the touch moves the ball back to
 * the center. The listener hears only when the zone actually changes, so repeated move events
 * inside one zone stay silent.
 */
package com.Mellador.bit.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tellavan.wonderbit.R;

public class HorizontalController extends View {

    /**
     * These are the zone values passed to the listener and returned by getCurrentPos.
     */
    public static final int ATTITUDE_LEFT = 0;
    public static final int ATTITUDE_MID = 1;
    public static final int ATTITUDE_RIGHT = 2;

    public interface HorizontalChangeListener {
        void onHorizontalChange(View controller, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect ballDestination = new Rect();
    private HorizontalChangeListener changeListener;
    private Bitmap ballBitmap;
    private int currentPosition = ATTITUDE_MID;
    private float ballCenterX;
    private float ballCenterY;
    private int ballRadius;

    public HorizontalController(Context context) {
        this(context, null);
    }

    public HorizontalController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalController, defStyleAttr, 0);
        // If the layout does not set ballImage, the scroll_ball drawable is used.
        int bitmapId = a.getResourceId(R.styleable.HorizontalController_ballImage, R.drawable.scroll_ball);
        a.recycle();
        ballBitmap = BitmapFactory.decodeResource(getResources(), bitmapId);
    }

    public void setHorizontalChangeListener(HorizontalChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public int getCurrentPos() {
        return currentPosition;
    }

    public void resetToCenter() {
        updatePosition(ATTITUDE_MID, true);
        // Before layout, getWidth and getHeight are 0, so the ball's center is (0,0).
        ballCenterX = getWidth() / 2f;
        ballCenterY = getHeight() / 2f;
        updateBallDestination();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ball fills the view's height, minus a 3 px margin. For example, h=100 gives a radius
        // of 47, and the result is never below 0 for tiny views.
        ballRadius = Math.max(0, (h / 2) - 3);
        ballCenterX = w / 2f;
        ballCenterY = h / 2f;
        updateBallDestination();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ballBitmap != null) {
            canvas.drawBitmap(ballBitmap, null, ballDestination, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The ball's edge stays inside the view. With a width of 400 and a radius of 47, x
                // is kept between 47 and 353. The ball never moves off the midline.
                ballCenterX = clamp(event.getX(), ballRadius, getWidth() - ballRadius);
                ballCenterY = getHeight() / 2f;
                updateBallDestination();
                // Classification uses the clamped center, not the raw touch x.
                updatePosition(resolvePosition(ballCenterX), true);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // resetToCenter sends MID to the listener only if the zone was not already MID.
                resetToCenter();
                invalidate();
                return true;
        }
        invalidate();
        return true;
    }

    private int resolvePosition(float x) {
        float centerX = getWidth() / 2f;
        // The middle zone is one radius wide on each side of the center. With a width of 400 and a
        // radius of 47, x below 153 is left, x above 247 is right, and anything in between is
        // middle.
        if (x < centerX - ballRadius) {
            return ATTITUDE_LEFT;
        }
        if (x > centerX + ballRadius) {
            return ATTITUDE_RIGHT;
        }
        return ATTITUDE_MID;
    }

    private void updatePosition(int newPosition, boolean notify) {
        // An unchanged zone returns early, so the listener is never called twice in a row with the
        // same value.
        if (currentPosition == newPosition) {
            return;
        }
        currentPosition = newPosition;
        if (notify && changeListener != null) {
            changeListener.onHorizontalChange(this, newPosition);
        }
    }

    private void updateBallDestination() {
        // The float bounds are cut to int. onDraw scales the bitmap into this square.
        ballDestination.set(
                (int) (ballCenterX - ballRadius),
                (int) (ballCenterY - ballRadius),
                (int) (ballCenterX + ballRadius),
                (int) (ballCenterY + ballRadius)
        );
    }

    private float clamp(float value, float min, float max) {
        // If min is greater than max, which happens when the view is narrower than two radii, the
        // result is always min.
        return Math.max(min, Math.min(value, max));
    }
}
