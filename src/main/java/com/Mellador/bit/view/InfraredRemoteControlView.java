/*
 * Draws a numeric keypad of twelve bitmap keys in a three-by-four grid (1 to 9, then 0, plus and
 * minus) over a background image centred in the view, and turns a point into a key code. onLayout
 * derives every key square from the view width and writes it into the shared Rect fields, onDraw
 * paints the background and then each key's current bitmap into those Rects, and clickAt tests a
 * point against the same Rects, swaps the hit key to its pressed image and reports its constant to
 * the registered ClickCallBack. restore swaps every key back to unpressed. Neither clickAt nor
 * restore requests a redraw, so the caller must invalidate the view for the change to show.
 * clickAt only finds keys once a layout pass has filled the Rects.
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
 * The view has no touch handling of its own, so points reach clickAt from the caller and must be
 * in the view's local coordinates, the same space the Rects use.
 */
public class InfraredRemoteControlView extends View {

    private static final String TAG = InfraredRemoteControlView.class.getSimpleName();

    private Paint paint;

    private Rect oneRect;
    /**
     * Half the side of every key square, recomputed on each layout and 0 before the first one.
     */
    private int colorRadius = 0;  //按键的按压圆半径

    /**
     * Key codes passed to ClickCallBack.onClick: each digit key uses its own value, plus is 10 and
     * minus is 11.
     */
    public final static int ZERO = 0;
    public final static int ONE = 1;
    public final static int TWO = 2;
    public final static int THREE = 3;
    public final static int FOUR = 4;
    public final static int FIVE = 5;
    public final static int SIX = 6;
    public final static int SEVEN = 7;
    public final static int EIGHT = 8;
    public final static int NINE = 9;
    public final static int PLUS = 10;
    public final static int MINUS = 11;

    /**
     * Per-key squares in view coordinates, used both as draw destinations in onDraw and as hit
     * areas in clickAt; onLayout rewrites them in place rather than replacing them.
     */
    private Rect zeroRect;
    private Rect twoRect;
    private Rect threeRect;
    private Rect fourRect;
    private Rect fiveRect;
    private Rect sixRect;
    private Rect sevenRect;
    private Rect eightRect;
    private Rect nineRect;
    private Rect plusRect;
    private Rect minusRect;
    /**
     * Background area, one space larger than the key grid on every side.
     */
    private Rect bgRect;
    /**
     * Centre of the view; the grid is laid out symmetrically around it.
     */
    private Point bgPoint;
    private int bgRadius;
    /**
     * Current image for each key, null until the first onDraw loads the unpressed one, then
     * replaced by clickAt and restore.
     */
    private Bitmap bgBmp;
    private Bitmap oneBmp;
    private Bitmap twoBmp;
    private Bitmap threeBmp;
    private Bitmap fourBmp;
    private Bitmap fiveBmp;
    private Bitmap sixBmp;
    private Bitmap sevenBmp;
    private Bitmap eightBmp;
    private Bitmap nineBmp;
    private Bitmap zeroBmp;
    private Bitmap plusBmp;
    private Bitmap minusBmp;

    /**
     * Every constructor ends in init, so the Rects and the Point exist before onLayout writes into
     * them.
     */
    public InfraredRemoteControlView(Context context) {
        super(context);
        init(context);
    }

    public InfraredRemoteControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfraredRemoteControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Creates the shared Rects empty, so a clickAt that comes before any layout matches no key,
     * because its strict comparisons can never hold on a zero-size rect.
     */
    private void init(Context context){

        paint = new Paint();
        paint.setAntiAlias(true);   //抗锯齿

        zeroRect = new Rect(0,0,0,0);
        oneRect = new Rect(0,0,0,0);
        twoRect = new Rect(0,0,0,0);
        threeRect = new Rect(0,0,0,0);
        fourRect = new Rect(0,0,0,0);
        fiveRect = new Rect(0,0,0,0);
        sixRect = new Rect(0,0,0,0);
        sevenRect = new Rect(0,0,0,0);
        eightRect = new Rect(0,0,0,0);
        nineRect = new Rect(0,0,0,0);
        plusRect = new Rect(0,0,0,0);
        minusRect = new Rect(0,0,0,0);
        bgRect = new Rect(0,0,0,0);
        bgPoint = new Point();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the width drives the key size; the height is used just to find the vertical centre.
        int width = right - left;
        int spaceDp = 6;
        int space = (int) dpToPx(spaceDp, getResources());
        // Three keys of side 2 * colorRadius fit across, with one space between keys and one space
        // of background margin on each side, so 6r + 4s fills the width. For a 1080 px wide view
        // at density 3, space is 18 px and colorRadius is (1080 - 72) / 6 = 168, so each key is
        // 336 px square and the background spans 6 * 168 + 4 * 18 = 1080 px.
        colorRadius = (width - 4 * space) / 6;

        // Computed from sizes, not from left and top, so the centre is in the view's own
        // coordinates rather than the parent's.
        bgPoint.x = width / 2;
        bgPoint.y = (bottom - top) / 2;

        // The background is 6r + 4s wide and 8r + 5s high around the centre; with the numbers
        // above it is 1344 + 90 = 1434 px tall, a height that follows from the width alone and not
        // from the view height.
        bgRect.top = (int) (bgPoint.y - colorRadius * 4 - space * 2.5);
        bgRect.right = bgPoint.x + colorRadius * 3 + space * 2;
        bgRect.bottom = (int) (bgPoint.y + colorRadius * 4 + space * 2.5);
        bgRect.left = bgPoint.x - colorRadius * 3 - space * 2;

        // Row one spans cy - 4r - 1.5s to cy - 2r - 1.5s, and each following row starts 2r + s
        // lower, leaving one space between rows. The (int) cast truncates, so when half a space is
        // fractional a row edge shifts by under a pixel.
        oneRect.top = (int) (bgPoint.y - colorRadius * 4 - space * 1.5);
        // Columns: the left one spans cx - 3r - s to cx - r - s, the middle one cx - r to cx + r,
        // and the right one cx + r + s to cx + 3r + s.
        oneRect.right = bgPoint.x - space - colorRadius;
        oneRect.bottom = (int) (bgPoint.y - colorRadius * 2 - space * 1.5);
        oneRect.left = bgPoint.x - space - colorRadius * 3;

        twoRect.top = (int) (bgPoint.y - space * 1.5 - colorRadius * 4);
        twoRect.right = bgPoint.x + colorRadius;
        twoRect.left = bgPoint.x - colorRadius;
        twoRect.bottom = (int) (bgPoint.y - colorRadius * 2 - space * 1.5);

        threeRect.top = (int) (bgPoint.y - space * 1.5 - colorRadius * 4);
        threeRect.right = bgPoint.x + space + colorRadius * 3;
        threeRect.bottom = (int) (bgPoint.y - colorRadius * 2 - space * 1.5);
        threeRect.left = bgPoint.x + colorRadius + space;


        // Second row, the one just above the centre line, which it clears by half a space.
        fourRect.top = (int) (bgPoint.y - colorRadius * 2 - space * 0.5);
        fourRect.right = bgPoint.x - space - colorRadius;
        fourRect.bottom = (int) (bgPoint.y - space * 0.5);
        fourRect.left = bgPoint.x - colorRadius * 3 - space;

        fiveRect.top = (int) (bgPoint.y - colorRadius * 2 - space * 0.5);
        fiveRect.right = bgPoint.x + colorRadius;
        fiveRect.bottom = (int) (bgPoint.y - space * 0.5);
        fiveRect.left = bgPoint.x - colorRadius;

        sixRect.top = (int) (bgPoint.y - colorRadius * 2 - space * 0.5);
        sixRect.right = bgPoint.x + space + colorRadius * 3;
        sixRect.bottom = (int) (bgPoint.y - space * 0.5);
        sixRect.left = bgPoint.x + colorRadius + space;

        // Third row, starting half a space below the centre line, mirroring the second row.
        sevenRect.top = (int) (bgPoint.y + space * 0.5);
        sevenRect.right = bgPoint.x - space - colorRadius;
        sevenRect.bottom = (int) (bgPoint.y + space * 0.5 + colorRadius * 2);
        sevenRect.left = bgPoint.x - colorRadius * 3 - space;

        eightRect.top = (int) (bgPoint.y + space * 0.5);
        eightRect.right = bgPoint.x + colorRadius;
        eightRect.bottom = (int) (bgPoint.y + space * 0.5 + colorRadius * 2);
        eightRect.left = bgPoint.x - colorRadius;

        nineRect.top = (int) (bgPoint.y + space * 0.5);
        nineRect.right = bgPoint.x + space + colorRadius * 3;
        nineRect.bottom = (int) (bgPoint.y + space * 0.5 + colorRadius * 2);
        nineRect.left = bgPoint.x + colorRadius + space;

        // Bottom row holds zero, plus and minus from left to right, so zero sits under seven
        // rather than under eight.
        zeroRect.top = (int) (bgPoint.y + space * 1.5 + colorRadius * 2);
        zeroRect.right = bgPoint.x - space - colorRadius;
        zeroRect.bottom = (int) (bgPoint.y + space * 1.5 + colorRadius * 4);
        zeroRect.left = bgPoint.x - colorRadius * 3 - space;

        plusRect.top = (int) (bgPoint.y + space * 1.5 + colorRadius * 2);
        plusRect.right = bgPoint.x + colorRadius;
        plusRect.bottom = (int) (bgPoint.y + space * 1.5 + colorRadius * 4);
        plusRect.left = bgPoint.x - colorRadius;

        minusRect.top = (int) (bgPoint.y + space * 1.5 + colorRadius * 2);
        minusRect.right = bgPoint.x + colorRadius * 3 + space;
        minusRect.bottom = (int) (bgPoint.y + space * 1.5 + colorRadius * 4);
        minusRect.left = bgPoint.x + colorRadius + space;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bitmaps load on the first draw only. After that, whatever bitmap clickAt or restore
        // last assigned is drawn.
        if(bgBmp == null){
            // The background is drawn before the keys so they paint over it. The cast requires
            // each of these resources to be a BitmapDrawable; any other drawable type throws
            // ClassCastException here.
            bgBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.number_bg_white)).getBitmap();
            // A null source rect draws the whole bitmap scaled into the destination rect, so the
            // image files need not match the computed key size.
            canvas.drawBitmap(bgBmp, null, bgRect, null);
        } else {
            canvas.drawBitmap(bgBmp, null, bgRect, null);
        }
        
        if(oneBmp == null){
            oneBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.one_unpress)).getBitmap();
            canvas.drawBitmap(oneBmp, null, oneRect, null);
        } else {
            canvas.drawBitmap(oneBmp, null, oneRect, null);
        }
        if(twoBmp == null){
            twoBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.two_unpress)).getBitmap();
            canvas.drawBitmap(twoBmp, null, twoRect, null);
        } else {
            canvas.drawBitmap(twoBmp, null, twoRect, null);
        }
        if(threeBmp == null){
            threeBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.three_unpress)).getBitmap();
            canvas.drawBitmap(threeBmp, null, threeRect, null);
        } else {
            canvas.drawBitmap(threeBmp, null, threeRect, null);
        }
        if(fourBmp == null){
            fourBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.four_unpress)).getBitmap();
            canvas.drawBitmap(fourBmp, null, fourRect, null);
        } else {
            canvas.drawBitmap(fourBmp, null, fourRect, null);
        }
        if(fiveBmp == null){
            fiveBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.five_unpress)).getBitmap();
            canvas.drawBitmap(fiveBmp, null, fiveRect, null);
        } else {
            canvas.drawBitmap(fiveBmp, null, fiveRect, null);
        }
        if(sixBmp == null){
            sixBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.six_unpress)).getBitmap();
            canvas.drawBitmap(sixBmp, null, sixRect, null);
        } else {
            canvas.drawBitmap(sixBmp, null, sixRect, null);
        }
        if(sevenBmp == null){
            sevenBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.seven_unpress)).getBitmap();
            canvas.drawBitmap(sevenBmp, null, sevenRect, null);
        } else {
            canvas.drawBitmap(sevenBmp, null, sevenRect, null);
        }
        if(eightBmp == null){
            eightBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.eight_unpress)).getBitmap();
            canvas.drawBitmap(eightBmp, null, eightRect, null);
        } else {
            canvas.drawBitmap(eightBmp, null, eightRect, null);
        }
        if(nineBmp == null){
            nineBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.nine_unpress)).getBitmap();
            canvas.drawBitmap(nineBmp, null, nineRect, null);
        } else {
            canvas.drawBitmap(nineBmp, null, nineRect, null);
        }
        if(zeroBmp == null){
            zeroBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.zero_unpress)).getBitmap();
            canvas.drawBitmap(zeroBmp, null, zeroRect, null);
        } else {
            canvas.drawBitmap(zeroBmp, null, zeroRect, null);
        }
        if(plusBmp == null){
            plusBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.plus_unpress)).getBitmap();
            canvas.drawBitmap(plusBmp, null, plusRect, null);
        } else {
            canvas.drawBitmap(plusBmp, null, plusRect, null);
        }
        if(minusBmp == null){
            minusBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.minus_unpress)).getBitmap();
            canvas.drawBitmap(minusBmp, null, minusRect, null);
        } else {
            canvas.drawBitmap(minusBmp, null, minusRect, null);
        }
    }

    /**
     * Checks the point against each key in turn with strict inequalities, so a point on a key's
     * edge or in a gap between keys hits nothing and the call does nothing. Because the squares do
     * not overlap, at most one key matches. For a hit, the key's image becomes the pressed one and
     * stays so until restore, and the key constant goes to the callback if one is set.
     */
    public void clickAt(float x, float y){
        if(x > oneRect.left && x < oneRect.right &&
                y > oneRect.top && y < oneRect.bottom){
            Log.e(TAG,"点击了1");
            // The pressed image is assigned before the callback runs, so a callback that
            // invalidates the view gets the pressed image drawn.
            oneBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.one_pressed)).getBitmap();
            // With no callback registered, a press changes only the image.
            if(callBack != null){
                callBack.onClick(ONE);
            }
        } else if(x > twoRect.left && x < twoRect.right &&
                y > twoRect.top && y < twoRect.bottom){
            Log.e(TAG,"点击了2");
            twoBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.two_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(TWO);
            }
        } else if(x > threeRect.left && x < threeRect.right &&
                y > threeRect.top && y < threeRect.bottom){
            Log.e(TAG,"点击了3");
            threeBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.three_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(THREE);
            }
        } else if(x > fourRect.left && x < fourRect.right &&
                y > fourRect.top && y < fourRect.bottom){
            Log.e(TAG,"点击了4");
            fourBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.four_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(FOUR);
            }
        } else if(x > fiveRect.left && x < fiveRect.right &&
                y > fiveRect.top && y < fiveRect.bottom){
            Log.e(TAG,"点击了5");
            fiveBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.five_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(FIVE);
            }
        } else if(x > sixRect.left && x < sixRect.right &&
                y > sixRect.top && y < sixRect.bottom){
            Log.e(TAG,"点击了6");
            sixBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.six_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(SIX);
            }
        } else if(x > sevenRect.left && x < sevenRect.right &&
                y > sevenRect.top && y < sevenRect.bottom){
            Log.e(TAG,"点击了7");
            sevenBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.seven_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(SEVEN);
            }
        } else if(x > eightRect.left && x < eightRect.right &&
                y > eightRect.top && y < eightRect.bottom){
            Log.e(TAG,"点击了8");
            eightBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.eight_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(EIGHT);
            }
        } else if(x > nineRect.left && x < nineRect.right &&
                y > nineRect.top && y < nineRect.bottom){
            Log.e(TAG,"点击了9");
            nineBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.nine_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(NINE);
            }
        } else if(x > zeroRect.left && x < zeroRect.right &&
                y > zeroRect.top && y < zeroRect.bottom){
            // Zero is tested after nine, but since it has its own square in the bottom row, the
            // order does not change which key a point hits.
            Log.e(TAG,"点击了0");
            zeroBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.zero_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(ZERO);
            }
        } else if(x > plusRect.left && x < plusRect.right &&
                y > plusRect.top && y < plusRect.bottom){
            // Plus sits in the middle of the bottom row and reports 10.
            Log.e(TAG,"点击了+");
            plusBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.plus_pressed)).getBitmap();
            if(callBack != null){
                callBack.onClick(PLUS);
            }
        } else if(x > minusRect.left && x < minusRect.right &&
                y > minusRect.top && y < minusRect.bottom){
            // Minus is the last key tested; a point that misses it and every other key leaves all
            // images and the callback untouched.
            Log.e(TAG,"点击了-");
            minusBmp = ((BitmapDrawable)getResources().
                    getDrawable(R.drawable.minus_pressed)).getBitmap();
            if (callBack != null) {
                callBack.onClick(MINUS);
            }
        }
    }

    /**
     * Puts every key back to its unpressed image, including keys that were never pressed. Like
     * clickAt, it does not request a redraw.
     */
    public void restore(){
        // bgBmp is left as it is; only the twelve key images are reset.
        oneBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.one_unpress)).getBitmap();
        twoBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.two_unpress)).getBitmap();
        threeBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.three_unpress)).getBitmap();
        fourBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.four_unpress)).getBitmap();
        fiveBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.five_unpress)).getBitmap();
        sixBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.six_unpress)).getBitmap();
        sevenBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.seven_unpress)).getBitmap();
        eightBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.eight_unpress)).getBitmap();
        nineBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.nine_unpress)).getBitmap();
        zeroBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.zero_unpress)).getBitmap();
        plusBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.plus_unpress)).getBitmap();
        minusBmp = ((BitmapDrawable)getResources().
                getDrawable(R.drawable.minus_unpress)).getBitmap();
    }

    /**
     * Converts density-independent pixels to pixels with the display's density; the 6 dp spacing
     * used in onLayout becomes 18 px at density 3 and 6 px at density 1.
     */
    public float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                resources.getDisplayMetrics());
    }

    /**
     * Null until setClickCallBack is called; clickAt checks for null before every call, and
     * passing null unregisters the listener.
     */
    private ClickCallBack callBack;
    public void setClickCallBack(ClickCallBack callBack){
        this.callBack = callBack;
    }
    /**
     * Receives one of the key constants above, with 0 to 9 for digits, 10 for plus and 11 for
     * minus, once per key hit by clickAt.
     */
    public interface ClickCallBack{
        void onClick(int num);
    }

}
