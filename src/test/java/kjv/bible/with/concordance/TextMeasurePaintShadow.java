package kjv.bible.with.concordance;

import android.graphics.Paint;

import java.util.Objects;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy Paint keeps no text size or typeface in a copy (new TextPaint(paint)) and
 * answers false to every equalsForTextMeasurement (a native call), so a TextView refuses any
 * PrecomputedText. This copies and compares what the legacy Paint keeps.
 */
@Implements(Paint.class)
public class TextMeasurePaintShadow extends ShadowPaint {

    @RealObject
    private Paint realPaint;

    @Implementation
    protected void __constructor__(Paint other) {
        super.__constructor__(other);
        realPaint.setTextSize(other.getTextSize());
        realPaint.setTypeface(other.getTypeface());
        realPaint.setTextScaleX(other.getTextScaleX());
        realPaint.setTextSkewX(other.getTextSkewX());
        realPaint.setLetterSpacing(other.getLetterSpacing());
    }

    @Implementation
    protected boolean equalsForTextMeasurement(Paint other) {
        return other != null && realPaint.getTextSize() == other.getTextSize()
                && realPaint.getTextScaleX() == other.getTextScaleX()
                && realPaint.getTextSkewX() == other.getTextSkewX()
                && realPaint.getLetterSpacing() == other.getLetterSpacing()
                && realPaint.getFlags() == other.getFlags()
                && Objects.equals(realPaint.getTypeface(), other.getTypeface());
    }
}
