/*
 * A horizontal colour-picking bar that draws a rounded bar filled with a gradient through COLORS
 * and a circular thumb on top of it. Sizes come from styled attributes in init. onMeasure fits
 * them to the parent's constraints, fixes the bar rectangle and parks the thumb at the right end.
 * Touches within the bar's horizontal span move the thumb through drawAgain, which picks the
 * nearest stop and reports it to the listener. cX and selectColor are written there and read by
 * onDraw.
 */
package com.Mellador.bit.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tellavan.wonderbit.R;

import java.math.BigDecimal;

public class ColorBand extends View {

    /**
     * Ten stops in left-to-right order. The gradient spaces them evenly, and calculateColor
     * indexes them, so the length sets its nine rounding intervals.
     */
    private static final int[] COLORS = new int[]{

            0xffff0000, 0xffff0000, 0xffffa500, 0xffffff00, 0xff00ff00,
            0xff0000ff, 0xff4b0082, 0xffa020f0, 0xffee82ee,0xffffffff};
    /**
     * Inset horizontally by the thumb radius so a thumb at either end stays inside the view, and
     * centred vertically on y = radius.
     */
    private RectF mBarRect = new RectF();
    private int mBarPointerRadius;
    /**
     * Set only by an ACTION_DOWN inside the bar and cleared on ACTION_UP, so moves count only
     * during a drag that began on the bar.
     */
    private boolean mIsMovingPointer;
    /**
     * Thumb centre; onMeasure resets cX to the right end on every measure pass.
     */
    private int cX,cY;
    private Paint circlePaint;
    /**
     * Built on the first draw and reused afterwards.
     */
    private LinearGradient linearGradient;
    /**
     * Same value as the last entry of COLORS, matching the thumb's starting position at the right
     * end.
     */
    private int selectColor = Color.parseColor("#ffffffff");

    private Paint paint;
    private int mBarHeight;
    private int mBarWidth;

    public ColorBand(Context context) {
        super(context);
        init(null, 0);
    }

    public ColorBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ColorBand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Each dimension falls back to a dimen resource when its attribute is not set.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray typedArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.ColorSelectBar, defStyle, 0);

        final Resources resources = getContext().getResources();

        mBarHeight = typedArray.getDimensionPixelSize(R.styleable.ColorSelectBar_barHeight,
                resources.getDimensionPixelSize(R.dimen.bar_height));
        mBarWidth = typedArray.getDimensionPixelSize(R.styleable.ColorSelectBar_barWidth,
                resources.getDimensionPixelSize(R.dimen.bar_width));
        mBarPointerRadius = typedArray.getDimensionPixelSize(R.styleable.ColorSelectBar_barPointerRadius,
                resources.getDimensionPixelSize(R.dimen.bar_pointer_radius));

        typedArray.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With an exact width of 400 and a radius of 20, the bar gets 360, so the rectangle runs
        // from x = 20 to x = 380. Under UNSPECIFIED the attribute width is kept.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthAllowedSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            mBarWidth = widthAllowedSize - (mBarPointerRadius * 2);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            mBarWidth = Math.min(mBarWidth, widthAllowedSize - (mBarPointerRadius * 2));
        }

        int heightAllowedSize;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightAllowedSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            mBarHeight = heightAllowedSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            mBarHeight = Math.min(mBarHeight, heightAllowedSize);
        }


        // The measured height is always the thumb diameter, whatever the height spec. With a
        // radius of 20 and a bar height of 10, the rectangle spans y = 15 to 25.
        setMeasuredDimension(widthAllowedSize, mBarPointerRadius * 2);
        mBarRect.set(mBarPointerRadius,
                mBarPointerRadius - (mBarHeight / 2),
                mBarWidth+mBarPointerRadius,
                mBarPointerRadius + (mBarHeight / 2));

        cX = mBarWidth + mBarPointerRadius;//小圆的X
        cY = mBarPointerRadius;// 小圆的Y

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (linearGradient == null) {

            // Null positions spread the stops evenly, and CLAMP repeats the end colours beyond the
            // bar's ends.
            linearGradient = new LinearGradient(mBarPointerRadius, 0,
                    mBarPointerRadius + mBarWidth, mBarHeight,
                    COLORS, null, Shader.TileMode.CLAMP);
            paint.setShader(linearGradient);
        }

        // A corner radius of half the bar height gives fully rounded ends.
        canvas.drawRoundRect(mBarRect, mBarHeight / 2, mBarHeight / 2, paint);
        circlePaint.setColor(Color.parseColor("#ffffffff"));
        // A full-radius disc with a smaller disc of the selected colour on top leaves a 15-pixel
        // ring around the selected colour.
        canvas.drawCircle(cX, cY, mBarPointerRadius, circlePaint);
        circlePaint.setColor(selectColor);
        canvas.drawCircle(cX, cY, mBarPointerRadius - 15, circlePaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops ancestors from taking over the gesture, such as a scrolling parent, once this view
        // sees a touch.
        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only x is checked, so a press anywhere above or below the bar's span still
                // starts a drag.
                if (event.getX() >= mBarPointerRadius && event.getX() <= mBarPointerRadius + mBarWidth) {
                    mIsMovingPointer = true;
                    drawAgain(event.getX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Out-of-range moves are ignored, so the thumb stays at its last in-range
                // position.
                if (mIsMovingPointer && event.getX() >= mBarPointerRadius && event.getX() <= mBarPointerRadius + mBarWidth){
                    drawAgain(event.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                mIsMovingPointer = false;
                break;
        }

        // Every event is consumed, including presses outside the bar.
        return true;
    }

    /**
     * Linear interpolation between s and d: s = 0, d = 255, p = 0.5 gives round(127.5) = 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    /**
     * Maps x to the nearest of the ten stops, not a blend, measured along the bar as the gradient
     * is. For a radius of 20 and a bar width of 180, x = 119 gives p = 0.55, then 0.55 × 9 = 4.95,
     * which rounds to COLORS[5]. The bar's left end (x = radius) gives COLORS[0].
     */
    private int calculateColor(float x) {
        float p = (x - mBarPointerRadius) / mBarWidth;
        // A negative fraction is wrapped by adding 1, so -0.25 becomes 0.75.
        if (p < 0) {
            p = 1 + p;
        }
        if (p <= 0) {
            return COLORS[0];
        }
        if (p >= 1) {
            return COLORS[COLORS.length - 1];
        }

        p = p * (COLORS.length - 1);
      int   index  = floatToInt(p);
        Log.e("ColorBand", "calculateColor: "+index );
        return COLORS [index];

    }
    /**
     * Rounds half up through BigDecimal: 4.5 gives 5 and 4.49 gives 4.
     */
    public int floatToInt(float a){
        BigDecimal b = new BigDecimal(a);
        //保留0位小数并四舍五入
        float c = b.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();
        return (int) c;
    }

    /**
     * A single listener that each set call replaces; while it is null no callback is made.
     */
    ColorChangeListener colorChangeListener;

    //这里声明一个接口
    public interface ColorChangeListener {
        void onColorChanged(int color);
    }

    //定义一个set方法设置监听
    public void setColorChangeListener(ColorChangeListener listener) {
        this.colorChangeListener = listener;
    }

    private void drawAgain(float x){
        // The colour is computed from the rounded pixel where the thumb is drawn. The listener
        // runs on every in-range down or move, even when the stop is unchanged.
        cX = Math.round(x);
      selectColor= calculateColor(cX);
            invalidate();

        if (colorChangeListener != null) {
            //通过回调来返回值
            colorChangeListener.onColorChanged(selectColor);
        }
    }
}
