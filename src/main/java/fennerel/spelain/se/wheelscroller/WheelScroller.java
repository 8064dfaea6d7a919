/*
 * Shows a vertical wheel of text items as an Android view: the current item is drawn at the centre
 * with its neighbours above and below, and it scrolls by dragging, flinging and tapping. Touches
 * go first to a GestureDetector, which here handles only single taps; all other DOWN, MOVE and UP
 * events drive touchStart, touchMove and touchUp. UP starts a background thread that posts
 * decelerating velocity messages to AnimationHandler, which feeds them back into touchMove until
 * the speed is small and then lets a FinishRunner ease the leftover offset to zero. The index
 * current and the offset dyWithCurrentAnchor are shared by touch handling, the handler and onDraw.
 * setTextPaint and a non-empty item list are needed before the view is measured or drawn.
 */
package fennerel.spelain.se.wheelscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.Arrays;
import java.util.List;

public class WheelScroller extends View implements GestureDetector.OnGestureListener {
    /**
     * Makes indices wrap around the list ends; the two-argument constructor, which every
     * construction goes through, sets it to false, so wrapping needs setCyclic(true).
     */
    private boolean cyclic = true;
    /**
     * Amount of respective items' padding (from both top and bottom) in dp
     */
    public static final int ITEM_PADDING = 11;
    private static final int CURRENT_SHADOW_HEIGHT = 10;
    private static final int CURRENT_SHADOW_LIGHT_COLOR = Color.argb(20, 180, 180, 180);
    private static final int CURRENT_SHADOW_DARK_COLOR = Color.argb(150, 0, 0, 0);
    private static final int FRAME_WIDTH = 4;
    private static final int FRAME_COLOR = Color.argb(80, 80, 80, 80);
    private static final int MAXIMUM_MOVE = 80;
    /**
     * Message codes for AnimationHandler: ANIMATION carries a fling velocity, and any other code
     * is treated as a settle step.
     */
    private static final int ANIMATION = 100500;
    private static final int FINISH = 100600;
    /**
     * Milliseconds both runners sleep between messages; animationStep uses the same 15 to turn a
     * velocity into a distance per step.
     */
    private static final int ANIMATION_STEP = 15;
    /**
     * Row height in dp, textHeight plus padding on both sides; zero until setTextPaint runs.
     */
    private int itemHeight;
    private int textHeight;
    private int itemsVisible;
    private Paint.Align defaultAlign = null;
    private List<ScrollerItem> items;
    private Paint framePaint;
    private int backgroundLightColor;
    private int backgroundDarkColor;
    private int backgroundMediumColor;
    /**
     * Index of the centred item; onDraw wraps it into range before reading the list.
     */
    private int current;
    private Paint textPaint;
    private Listener listener;
    private Paint currentShadowPaint;
    private AnimationHandler handler = new AnimationHandler();
    private float prevY = 0;
    /**
     * Offset in dp of every drawn row from its rest position; positive shifts rows down and, in
     * touchMove, selects earlier items.
     */
    private float dyWithCurrentAnchor = 0;
    /**
     * Set once the offset reaches half an item, so touchMove moves the anchor and takes whole rows
     * off the offset.
     */
    private boolean changeAnchor = false;
    private Paint bgHighPaint;
    private Paint bgLowPaint;

    /**
     * The one fling or settle thread being tracked; a new touch or tap interrupts it.
     */
    private Thread animationThread;
    private VelocityTracker tracker;
    /**
     * Pixels per dp; getContext() is usable here because field initializers run after the View
     * constructor.
     */
    private float scale = getContext().getResources().getDisplayMetrics().density;
    private GestureDetector gestureDetector;

    /**
     * setItems runs before any listener can be set, so no change is reported here.
     */
    public WheelScroller(Context context, AttributeSet attrs, List<ScrollerItem> items) {
        this(context, attrs);
        setItems(items);
    }

    public WheelScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        cyclic = false;

        int eg_color = Color.WHITE;
        float[] eg_color_hls = {0, 0, 0};
        // Derives background shades from white's HSV value: 0.6 of it gives backgroundMediumColor
        // and 0.25 gives backgroundDarkColor.
        Color.RGBToHSV(Color.red(eg_color), Color.green(eg_color), Color.blue(eg_color), eg_color_hls);
        float[] bg_low_hls = eg_color_hls.clone();
        float[] bg_med_hls = eg_color_hls.clone();

        // some modification of colors
        eg_color_hls[2] *= 2;
        backgroundLightColor = Color.HSVToColor(eg_color_hls);
        bg_low_hls[2] *= 0.6;
        bg_med_hls[2] *= 0.25;
        backgroundDarkColor = Color.HSVToColor(bg_med_hls);
        backgroundMediumColor = Color.HSVToColor(bg_low_hls);
        init();
        defaultAlign = Paint.Align.CENTER;
        // Created after init so taps reach onSingleTapUp; the other listener methods return false,
        // leaving those events to onTouchEvent.
        gestureDetector = new GestureDetector(this);
    }

    /**
     * Initialize with paints and others
     */
    private void init() {
        currentShadowPaint = new Paint();
        currentShadowPaint.setAntiAlias(true);
        initFramePaint();
        initBackgroundPaints();
    }

    /**
     * Keeps the caller's list by reference, so prependItems and appendItems change it too, and
     * selects the middle item: 5 items give index 2, and 4 items also give 2.
     */
    public void setItems(List<ScrollerItem> items) {
        this.items = items;
        current = items.size() / 2;
        if (listener != null) {
            listener.onCurrentChanged(items.get(current).getValue(), current, items.size());
        }
    }

    /**
     * Get calculated item height
     *
     * @return Calculated item height in dp, including {@link #ITEM_PADDING}
     */
    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * Get total visible items (set via height of the view)
     *
     * @return how many items we can see in the view, or 0 if the view still wasn't drawn
     */
    public int getItemsVisible() {
        return itemsVisible;
    }

    public String getText() {
        return items.get(current).getText();
    }


    public Object getValue() {
        return items.get(current).getValue();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * Stores a copy of the paint, forces the default centre alignment and recomputes the row
     * heights that measuring and drawing depend on.
     */
    public void setTextPaint(Paint paint) {
        textPaint = new Paint(paint);
        if (defaultAlign != null) {
            textPaint.setTextAlign(defaultAlign);
        }
        calculateItemHeight();
    }

    /**
     * Needs textPaint, so it only works after setTextPaint.
     */
    public void setTextAlign(Paint.Align align) {
        textPaint.setTextAlign(align);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Set current value
     *
     * @param curr value of the item to select
     */
    public void setCurrent(Object curr) {
        for (int i = 0; i < items.size(); i++) {
            boolean equals;
            if (items.get(i).getValue().getClass().isArray()) {
                equals = Arrays.equals((int[]) items.get(i).getValue(), (int[]) curr);
            } else {
                equals = items.get(i).getValue().equals(curr);
            }
            if (equals) {
                current = i;
                invalidate();
                break;
            }
        }
    }

    public void prependItems(List<ScrollerItem> items) {
        this.items.addAll(0, items);
        // Moves the index by the number of inserted items so the same item stays centred;
        // appending needs no such shift.
        current += items.size();
    }

    public void appendItems(List<ScrollerItem> items) {
        this.items.addAll(items);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        float ey = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStart(ey);
                // A tracker is obtained only on DOWN. MOVE or UP without a prior DOWN would use a
                // null or recycled tracker. One left by a tap, whose UP the detector took, is
                // recycled first.
                if (tracker != null) {
                    tracker.recycle();
                }
                tracker = VelocityTracker.obtain();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                tracker.recycle();
                tracker = null;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(ey);
                // Only MOVE events reach the tracker, so the fling velocity comes from the drag
                // samples.
                tracker.addMovement(event);
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the widest item text
            float maxItemWidth = (int) getMaxItemWidth() + 2 * ITEM_PADDING;
            result = (int) (scale * maxItemWidth);
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Room for three and a half padded rows: itemHeight 40 gives 3.5 * (40 + 22) = 217 dp,
            // which is 434 px at scale 2.
            result = (int) (scale * 3.5 * (itemHeight + ITEM_PADDING * 2));
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * measureText returns px, so the result is divided by scale to give dp.
     */
    private float getMaxItemWidth() {
        float res = 0;
        for (ScrollerItem i : items) {
            float curr = textPaint.measureText(i.getText());
            if (curr > res) {
                res = curr;
            }
        }
        return res / scale;
    }

    /**
     * Stops any fling or settle so the finger takes over; the current offset is kept.
     */
    private void touchStart(float ey) {
        if (animationThread != null) {
            animationThread.interrupt();
            animationThread = null;
        }
        prevY = ey;
    }

    private void touchMove(float ey) {
        // Caps a single step at MAXIMUM_MOVE (in raw event units), so one large jump cannot skip
        // many items, then turns it into dp like the offset it is added to.
        float move = Math.signum(ey - prevY) * Math.min(Math.abs(ey - prevY), MAXIMUM_MOVE) / scale;
        float newDy = dyWithCurrentAnchor + move;
        // Counts whole half-item steps of offset: itemHeight 40 and dy -20 give -40 / 40 = -1, so
        // the anchor becomes current + 1.
        int newAnchor = current - (int) (2 * newDy / itemHeight);
        if (Math.abs(newDy) >= itemHeight / 2) {
            changeAnchor = true;
        }
        // Without wrapping, and before half an item is reached, a drag past either end pins
        // current there and resets the offset.
        if (!cyclic && !changeAnchor) {
            // stop at the ends when not cyclic
            if (newDy < 0 && newAnchor >= items.size() - 1) {
                current = items.size() - 1;
                dyWithCurrentAnchor = 0;
                prevY = ey;
                return;
            }
            if (newDy > 0 && newAnchor <= 0) {
                dyWithCurrentAnchor = 0;
                current = 0;
                prevY = ey;
                return;
            }
        }
        dyWithCurrentAnchor = newDy;
        // Reports a pass beyond either end, whether or not wrapping is on.
        if ((newAnchor < 0 || newAnchor >= items.size()) && (listener != null)) {
            listener.onBounds();
        }
        if (!cyclic) {
            if (newAnchor >= items.size()) {
                newAnchor = items.size() - 1;
            } else if (newAnchor < 0) {
                newAnchor = 0;
            }
        }
        current = getCycledIndex(newAnchor);

        if (changeAnchor) {
            changeAnchor = false;
            // Reduces the offset to within half an item of the new anchor. Example: itemHeight 40
            // and dy 45 give (45 + 20) / 40 = 1.625, truncated to 1, and 1 * 40 = 40, so dy becomes 5.
            dyWithCurrentAnchor -= (int) ((dyWithCurrentAnchor + Math.signum(dyWithCurrentAnchor) * itemHeight / 2) / itemHeight) * itemHeight;
            if (listener != null) {
                listener.onCurrentChanged(items.get(current).getValue(), current, items.size());
            }
        }
        prevY = ey;
    }

    private void touchUp() {
        // Velocity in px per second, then capped by AnimationRunner.
        tracker.computeCurrentVelocity(1000);
        animationThread = new Thread(new AnimationRunner(tracker.getYVelocity()));
        animationThread.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;
        // Centre line in dp, truncated: a height of 400 px at scale 2 gives 100.
        centerY /= scale;
        Rect frame = new Rect(0, 0, getWidth(), getHeight());
        String msg;
        // Runs from dark at the top to light at mid-height and is mirrored, so the bottom half
        // darkens again.
        bgHighPaint.setShader(new LinearGradient(
                0, 0, 0, getHeight() / 2,
                new int[]{backgroundDarkColor, backgroundMediumColor, backgroundLightColor},
                new float[]{0, 0.33f, 1},
                Shader.TileMode.MIRROR));
        // shadow below the current item
        currentShadowPaint.setShader(new LinearGradient(
                0, scale * (itemHeight / 2 + centerY),
                0, scale * (itemHeight / 2 + centerY + CURRENT_SHADOW_HEIGHT),
                CURRENT_SHADOW_DARK_COLOR,
                CURRENT_SHADOW_LIGHT_COLOR,
                Shader.TileMode.CLAMP));
        Rect currentShadow = new Rect(0, (int) (scale * (itemHeight / 2 + centerY)), getWidth(),
                (int) (scale * (itemHeight / 2 + centerY + CURRENT_SHADOW_HEIGHT)));
        canvas.drawRect(frame, bgHighPaint);
        canvas.drawRect(currentShadow, currentShadowPaint);
        current = getCycledIndex(current);
        msg = items.get(current).getText();
        float x;
        if (textPaint.getTextAlign() == Paint.Align.LEFT) {
            x = scale * ITEM_PADDING;
        } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
            x = scale * (getWidth() / scale - ITEM_PADDING);
        } else {
            x = getWidth() / 2;
        }
        // The baseline sits half a text height below the centre line, so the glyphs straddle it,
        // and is shifted by the drag offset.
        canvas.drawText(msg, x, scale * (textHeight / 2 + centerY + dyWithCurrentAnchor), textPaint);
        // Draw items above center
        itemsVisible = ((int) Math.ceil((getHeight() - itemHeight) / 2.0 / itemHeight)) * 2 + 1;
        for (int i = 0; i < itemsVisible / 2; i++) {
            // Without wrapping, rows beyond either end are drawn as empty strings.
            if (!cyclic && (current - i - 1 < 0 || current - i - 1 >= items.size())) {
                msg = "";
            } else {
                int anchor = getCycledIndex(current - i - 1);
                msg = items.get(anchor).getText();
            }
            int y = centerY - (i + 1) * itemHeight;
            canvas.drawText(msg, x, scale * (textHeight / 2 + y + dyWithCurrentAnchor), textPaint);
        }
        // Draw items below center
        for (int i = 0; i < itemsVisible / 2; i++) {
            if (!cyclic && (current + i + 1 < 0 || current + i + 1 >= items.size())) {
                msg = "";
            } else {
                int anchor = getCycledIndex(current + i + 1);
                msg = items.get(anchor).getText();
            }
            int y = centerY + (i + 1) * itemHeight;
            canvas.drawText(msg, x, scale * (textHeight / 2 + y + dyWithCurrentAnchor), textPaint);
        }
        canvas.drawRect(frame, framePaint);
        // Asks for the next frame at once, so offsets changed by touches or the handler show
        // without further requests.
        invalidate();
    }

    private void calculateItemHeight() {
        Rect txtb = new Rect();
        // Uses the bounds of "A" in px, turned into dp: 32 px at scale 2 gives textHeight 16 and
        // itemHeight 38.
        textPaint.getTextBounds("A", 0, 1, txtb);
        textHeight = (int) (txtb.height() / scale);
        itemHeight = textHeight + 2 * ITEM_PADDING;
    }

    /**
     * Wraps any index into the list, which must not be empty because the size is used as a
     * divisor. With size 5, -7 gives 5 - 2 = 3, -5 gives 0, and 12 gives 12 - 10 = 2.
     */
    private int getCycledIndex(int index) {
        if (index < 0) {
            if (-index % items.size() == 0) {
                index = 0;
            } else {
                index = items.size() - -index % items.size();
            }
        } else if (index >= items.size()) {
            index -= (index / items.size()) * items.size();
        }
        return index;
    }

    private void animationStep(float vel) {
        // vel is in px per second, so vel / 1000 * 15 is the distance of one step: 1000 px/s moves
        // 15 px. It is passed to touchMove as a fake finger position, which reuses the drag caps,
        // end clamping and anchor changes.
        if (Math.abs(vel / 1000 * 15) > 1) {
            touchMove(prevY + vel / 1000 * 15);
        } else if (animationThread != null) {
            animationThread.interrupt();
            animationThread = new Thread(new FinishRunner(1));
            animationThread.start();
        }
    }

    private void finishStep(int vel) {
        // Moves the offset toward zero by vel dp; once it is within vel, it is zeroed and the
        // thread stops.
        if (Math.abs(dyWithCurrentAnchor) > vel) {
            dyWithCurrentAnchor -= vel * Math.signum(dyWithCurrentAnchor);
        } else if (animationThread != null) {
            dyWithCurrentAnchor = 0;
            animationThread.interrupt();
            animationThread = null;
        }
    }

    private void initBackgroundPaints() {
        bgHighPaint = new Paint();
        bgHighPaint.setAntiAlias(true);
        bgLowPaint = new Paint();
        bgLowPaint.setAntiAlias(true);
    }

    private void initFramePaint() {
        framePaint = new Paint();
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStrokeWidth(FRAME_WIDTH * scale);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setAntiAlias(true);
    }


    /**
     * onBounds fires when a drag passes either end; onCurrentChanged receives the new value, its
     * index and the item count.
     */
    public interface Listener {
        void onBounds();

        void onCurrentChanged(Object value, int curr, int all);
    }

    /**
     * The text is what is drawn; the value is what getValue returns and setCurrent matches.
     */
    public static class ScrollerItem {
        private String text;
        private Object value;

        public ScrollerItem(String text, Object value) {
            this.text = text;
            this.value = value;
        }

        public String getText() {
            return text;
        }

        public Object getValue() {
            return value;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false lets DOWN fall through to onTouchEvent's own handling.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int startCurrent = current;

        // Tap positions are in px and are turned into dp before being divided by the dp row
        // height.
        if (e.getY() > getHeight() / 2) {
            // Counts the rows from the centre row to the row tapped, the centre row reaching half
            // an item either side; the distance is turned into dp like the item height. Example:
            // itemHeight 40 and a tap 70 dp below centre give (70 + 20) / 40 = 2.
            current += (int) ((e.getY() - getHeight() / 2) / scale + itemHeight / 2) / itemHeight;
        } else {
            // Mirrors the branch above: a tap 70 dp above centre gives (-70 - 20) / 40 = -2.25,
            // truncated to -2.
            current += (int) ((e.getY() - getHeight() / 2) / scale - itemHeight / 2) / itemHeight;
        }
        if (current < 0) {
            current = 0;
        } else if (current >= items.size()) {
            current = items.size() - 1;
        }
        // Shifts the rows back to where they were before the jump, so FinishRunner(4) slides them
        // in at 4 dp per step: two rows of 40 dp take 20 messages.
        dyWithCurrentAnchor = itemHeight * (current - startCurrent);
        if (listener != null) {
            listener.onCurrentChanged(items.get(current).getValue(), current, items.size());
        }
        if (animationThread != null) {
            animationThread.interrupt();
        }
        animationThread = new Thread(new FinishRunner(4));
        animationThread.start();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
        return false;
    }

    /**
     * Handler for animation step and its end
     */
    private class AnimationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ANIMATION) {
                // Undoes the x1000 scaling AnimationRunner uses to fit the velocity into an int.
                animationStep(msg.arg1 / 1000.f);
            } else {
                // arg1 is the number of dp the offset moves toward zero.
                finishStep(msg.arg1);
            }
            invalidate();
        }
    }

    /**
     * Sends message to scrolling finalized step
     */
    private class FinishRunner implements Runnable {
        private int velocity;

        public FinishRunner(int velocity) {
            this.velocity = velocity;
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                Message msg = new Message();
                msg.what = FINISH;
                msg.arg1 = velocity;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(ANIMATION_STEP);
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws, so the flag is set again for
                    // the loop to end.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Sends decelerating animation steps to the handler until interrupted
     */
    private class AnimationRunner implements Runnable {
        /**
         * Cap in px per second, applied with the sign kept.
         */
        private static final float MAX_VELOCITY = 1.7f * 1000;
        private static final float DECELERATION = 1.7f;
        private float velocity;
        private long time;

        public AnimationRunner(float velocity) {
            this.velocity = Math.signum(velocity) * Math.min(Math.abs(velocity), MAX_VELOCITY);
            this.time = System.currentTimeMillis();
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                long currTime = System.currentTimeMillis();
                // Takes off 1.7 px/s for each elapsed millisecond, so 1700 px/s would reach zero
                // in about 1000 ms; animationStep switches to settling once a step is 1 px or
                // less, below about 67 px/s.
                velocity -= Math.signum(velocity) * DECELERATION * (currTime - time);
                time = currTime;
                Message msg = new Message();
                // Scaled by 1000 because arg1 is an int, keeping three decimal places of the
                // velocity.
                msg.arg1 = (int) (velocity * 1000);
                msg.what = ANIMATION;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(ANIMATION_STEP);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
