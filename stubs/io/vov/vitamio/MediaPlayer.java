// Stand-in for the Vitamio video engine's io.vov.vitamio.MediaPlayer (not served by any registry).
// Wraps the android.media.MediaPlayer that io.vov.vitamio.widget.VideoView plays with.
package io.vov.vitamio;

import android.os.Build;

public class MediaPlayer {

	/** Extensions of the subtitle files VideoView.addTimedTextSource reads. */
	public static final String[] SUB_TYPES = { "srt" };

	public static final int VIDEOQUALITY_HIGH = 16;

	private final android.media.MediaPlayer mPlayer;
	private float mSpeed = 1.0f;

	public MediaPlayer(android.media.MediaPlayer player) {
		mPlayer = player;
	}

	public void setPlaybackSpeed(float speed) {
		// Below API 23 the speed is ignored, because android.media.MediaPlayer has no playback
		// params there; Vitamio's own engine sets the speed without that limit.
		if (speed == mSpeed || Build.VERSION.SDK_INT < 23)
			return;
		mSpeed = speed;
		mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(speed));
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnTimedTextListener {
		void onTimedText(String text);

		void onTimedTextUpdate(byte[] pixels, int width, int height);
	}
}
