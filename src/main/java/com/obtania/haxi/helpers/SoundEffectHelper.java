/*
 * Plays the message-received tone with a fresh MediaPlayer for each call. Calls can therefore
 * overlap, and each player is freed when its own playback ends.
 */
package com.obtania.haxi.helpers;

import android.content.Context;
import android.media.MediaPlayer;

import com.obtania.haxi.R;

public class SoundEffectHelper {

	private Context _context;

	public SoundEffectHelper(Context context)
	{
		_context = context;
	}

	public void playMessageReceived()
	{
		MediaPlayer mp = MediaPlayer.create(_context, R.raw.multimedia_pop_up_alert_tone_2);
		// Full volume is set on both channels.
		mp.setVolume(1.0f, 1.0f);
		// Each player is released once its sound has played.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();
	}
}
