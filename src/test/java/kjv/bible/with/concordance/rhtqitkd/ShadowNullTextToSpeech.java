package kjv.bible.with.concordance.rhtqitkd;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Host shim: Robolectric's TextToSpeech throws on a null text, which the reader passes with
 * QUEUE_FLUSH after queueing the chapter; a device's speech service refuses it before it looks at
 * the queue mode, and so does this, recording nothing.
 */
@Implements(TextToSpeech.class)
public class ShadowNullTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
    }
}
