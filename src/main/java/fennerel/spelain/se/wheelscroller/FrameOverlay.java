/*
 * Overlay drawn above a row of scrollers to mark the selected band. The upper half of one item
 * height above the centre line gets a lighter translucent gray, the lower half a denser one, and a
 * black outline goes around both. It takes its size from the layout it covers. Item height and
 * centre line arrive through setters in density-independent units, which onDraw multiplies by the
 * screen density.
 */
package fennerel.spelain.se.wheelscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class FrameOverlay extends View {
    private static final int CURRENT_FRAME_COLOR = 0xFF000000;
    private static final int CURRENT_FRAME_WIDTH = 1;

    // Layout and special drawing objects
    private ViewGroup layout;
    private float scale;

    // Metric values
    private int itemHeight;
    private int textCenterY;

    // Special paints for selected frame
    private Paint currentFramePaint;
    private Paint currentHighPaint;
    private Paint currentLowPaint;

    // Middle rectangle of frame view that will contain currently selected item
    private int currentHighColor = Color.argb(80, 67, 120, 198);
    private int currentLowColor = Color.argb(120, 67, 120, 198);

    public FrameOverlay(Context context, ViewGroup layout) {
        super(context);

        this.scale = getContext().getResources().getDisplayMetrics().density;
        this.layout = layout;

        // The blue-tinted field defaults are replaced here by gray at the same alphas: 80 for the
        // upper half and 120 for the lower.
        int red = Color.red(Color.GRAY);
        int green = Color.green(Color.GRAY);
        int blue = Color.blue(Color.GRAY);
        this.currentHighColor = Color.argb(80, red, green, blue);
        this.currentLowColor = Color.argb(120, red, green, blue);

        this.currentFramePaint = new Paint();
        this.currentFramePaint.setColor(CURRENT_FRAME_COLOR);
        this.currentFramePaint.setStyle(Paint.Style.STROKE);
        // The outline width is one unit times density, e.g. 2 pixels at density 2.
        this.currentFramePaint.setStrokeWidth(CURRENT_FRAME_WIDTH * scale);
        this.currentFramePaint.setAntiAlias(true);
        this.currentHighPaint = new Paint();
        this.currentHighPaint.setColor(currentHighColor);
        this.currentLowPaint = new Paint();
        this.currentLowPaint.setColor(currentLowColor);
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setTextCenterY(int textCenterY) {
        this.textCenterY = textCenterY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the given specs and copies the covered layout's measured size, so that layout
        // needs measuring first.
        setMeasuredDimension(layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: itemHeight 40, textCenterY 100 and density 2 put the upper band from y 160 to
        // 200 and the lower from 200 to 240. itemHeight / 2 uses integer division, so an odd
        // height drops half a unit.
        canvas.drawRect(0, (textCenterY - itemHeight / 2) * scale, layout.getWidth(), textCenterY * scale,
                currentHighPaint);
        canvas.drawRect(0, textCenterY * scale, layout.getWidth(), (textCenterY + itemHeight / 2) * scale,
                currentLowPaint);
        canvas.drawRect(0, (textCenterY - itemHeight / 2) * scale, layout.getWidth(),
                (textCenterY + itemHeight / 2) * scale, currentFramePaint);
    }
}
