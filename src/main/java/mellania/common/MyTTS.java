package mellania.common;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Reads text aloud with the platform's TextToSpeech. Long text is queued in pieces that each fit
 * the engine's input limit.
 */
public class MyTTS implements TextToSpeech.OnInitListener {
    public static final String TAG = "MyTTS";

    private TextToSpeech _tts;

    public MyTTS(Context context) {
        _tts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS)
            LogDog.e(TAG, "TextToSpeech init failed: " + status);
    }

    /**
     * Drops what is being read and reads text instead. Pieces end at a line break where one falls
     * inside the limit.
     */
    public void speak(String text) {
        _tts.stop();
        int max = TextToSpeech.getMaxSpeechInputLength();
        while (!text.isEmpty()) {
            int end = text.length();
            if (end > max) {
                end = text.lastIndexOf('\n', max);
                if (end <= 0)
                    end = max;
            }
            _tts.speak(text.substring(0, end), TextToSpeech.QUEUE_ADD, null);
            text = text.substring(end);
        }
    }

    public void stop() {
        _tts.stop();
    }

    public void shutdown() {
        _tts.shutdown();
    }
}
