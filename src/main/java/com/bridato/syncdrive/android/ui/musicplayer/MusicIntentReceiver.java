/*
 * Turns the system broadcast sent when audio is about to switch to the loudspeaker into an
 * explicit ACTION_PAUSE start of MusicService. The service then pauses a playing song and
 * schedules its idle check. Any other action, or a null intent, is ignored.
 */
package com.bridato.syncdrive.android.ui.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.bridato.syncdrive.android.model.application.InjectedBroadcastReceiver;
import com.bridato.syncdrive.android.model.util.Log;

import javax.inject.Inject;

/**
 * Pauses the music player when the audio output is about to go to the loudspeaker, for example
 * when the headphones are pulled out ({@link AudioManager#ACTION_AUDIO_BECOMING_NOISY}, the
 * manifest's filter).
 */
public class MusicIntentReceiver extends InjectedBroadcastReceiver {

    @Inject
    Log mLog;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent == null || !AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            return;
        }
        mLog.debug("MusicIntentReceiver", "audio becoming noisy: pausing the player");
        try {
            // setClass is needed because ACTION_PAUSE is sent only as an explicit intent.
            // startService can throw IllegalStateException when the app may not start a service
            // from the background, which the catch below absorbs.
            context.startService(new Intent(MusicService.ACTION_PAUSE).setClass(context, MusicService.class));
        } catch (IllegalStateException e) {
            // The app is in the background with no player running: there is nothing to pause.
            mLog.debug("MusicIntentReceiver", "player not running: %s", e.getMessage());
        }
    }
}
