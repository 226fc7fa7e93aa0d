/*
 * Holds one stateless static step for an activity's setup, which changes only which audio stream
 * the hardware volume keys adjust while that activity is in front.
 */
package com.quatenia.chineselearning;

import android.app.Activity;
import android.media.AudioManager;

/** Configures MainActivity at the end of its onCreate. */
final class ActivitySetup
{
    /**
     * Private so the class is used only through its static method.
     */
    private ActivitySetup()
    {
    }

    /** The app's sound is ArticleSpeechPlugin's playback on the music stream, so the volume keys control it. */
    static void configure(final Activity activity)
    {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
