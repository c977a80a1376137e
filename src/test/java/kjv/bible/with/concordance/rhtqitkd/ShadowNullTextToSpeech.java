package kjv.bible.with.concordance.rhtqitkd;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host shim: Robolectric's TextToSpeech throws on a null text, which the reader queues with
 * QUEUE_FLUSH to start the queued chapter; here it is accepted and nothing is recorded.
 */
@Implements(TextToSpeech.class)
public class ShadowNullTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        return text == null ? TextToSpeech.SUCCESS : super.speak(text, queueMode, params, utteranceId);
    }
}
