package com.quatenia.chineselearning;

import android.app.Activity;
import android.media.AudioManager;

/** Configures MainActivity once its bridge is built. */
final class ActivitySetup
{
    private ActivitySetup()
    {
    }

    /** The app's sound is ArticleSpeechPlugin's playback on the music stream, so the volume keys control it. */
    static void configure(final Activity activity)
    {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
