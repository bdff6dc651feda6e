/*
 * Wraps Android text-to-speech for Spanish (Spain) announcements. The engine starts in the
 * constructor and reports back through onInit, which sets ready. speak also needs allow(true),
 * since allowed starts false. Text and silences are queued after any pending speech, and destroy
 * shuts the engine down.
 */
package com.alsarix.androidappconductorsono;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class Speaker implements TextToSpeech.OnInitListener
{
    private TextToSpeech tts;
    private boolean ready = false;
    private boolean allowed = false;

    public boolean isAllowed()
    {
        return allowed;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void allow(boolean allowed)
    {
        this.allowed = allowed;
    }

    public Speaker(Context context)
    {
        // Starting Text To Speech Engine
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status)
    {
        if (status == TextToSpeech.SUCCESS)
        {
            // ready becomes true only when the engine started and Spanish voice data is available.
            int result = tts.setLanguage(new Locale("es", "ES"));
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED)
            {
                Log.e("TextToSpeech", "This Language is not supported");
                ready = false;
            }
            else
            {
                Log.e("TextToSpeech", "Listo");
                ready = true;
            }
        } else
        {
            Log.e("TextToSpeech", "No se inicio");
            ready= false;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean speak(String text)
    {
        boolean resultado = true;
        // Returns false without speaking when the engine is not ready or speech is not allowed.
        // true means the text was queued, not that it finished.
        if(ready && allowed)
        {
            HashMap<String, String> hash = new HashMap<String, String>();

            // Queue the text after any pending speech, on the notification stream.
            hash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
            tts.speak(text, TextToSpeech.QUEUE_ADD, hash);
        }
        else
        {
            resultado =false;
        }
        return resultado;
    }

    public void pause(int duration)
    {
        // Queues duration milliseconds of silence after pending speech; it does not check ready or
        // allowed.
        tts.playSilence(duration, TextToSpeech.QUEUE_ADD, null);
    }

    // Free up resources
    public void destroy()
    {
        tts.shutdown();
    }
}
