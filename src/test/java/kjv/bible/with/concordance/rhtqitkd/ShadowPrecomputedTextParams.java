package kjv.bible.with.concordance.rhtqitkd;

import android.graphics.text.LineBreakConfig;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Host shim for text precomputed off the main thread (AppCompatTextView.setTextFuture,
 * TextViewCompat.setPrecomputedText): Robolectric's Paint has no native text-measurement
 * comparison and its copy drops the text size and typeface, so the platform refuses every
 * PrecomputedText when the view measures. Here only the layout options are compared.
 */
@Implements(PrecomputedText.Params.class)
public class ShadowPrecomputedTextParams {

    @RealObject
    private PrecomputedText.Params self;

    @Implementation
    protected int checkResultUsable(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency,
            LineBreakConfig lineBreakConfig) {
        if (self.getTextDirection() != textDir) {
            return 0;
        }
        return self.getBreakStrategy() == strategy && self.getHyphenationFrequency() == frequency ? 2 : 1;
    }
}
