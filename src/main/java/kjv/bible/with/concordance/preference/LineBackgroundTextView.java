package kjv.bible.with.concordance.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LineBackgroundTextView extends AppCompatTextView {
    private final Rect textBounds = new Rect();
    private final Paint backgroundPaint = new Paint();

    public LineBackgroundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(Color.BLACK);
        // An alpha of 150 out of 255 is about 59% opaque.
        backgroundPaint.setAlpha(150);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();

            // Draw a translucent box behind each text line, leaving out the line spacing except after the last line
            for (int i = 0; i < lineCount; ) {
                textBounds.top = layout.getLineTop(i);

                // Each box extends 10px past the text on both sides.
                textBounds.left = (int) (layout.getLineLeft(i) - 10);
                textBounds.right = (int) layout.getLineRight(i) + 10;
                // The ++i here advances the loop, so the test compares the next index with
                // lineCount.
                textBounds.bottom = (int) (layout.getLineBottom(i) - (++i == lineCount ? 0 : layout.getSpacingAdd()));

                canvas.drawRect(textBounds, backgroundPaint);
            }
        } else {
            postInvalidateOnAnimation(); // Schedule a redraw for the next frame if layout is null
        }
        // The boxes are drawn before super.onDraw so the text is painted over them.
        super.onDraw(canvas);
    }
}
