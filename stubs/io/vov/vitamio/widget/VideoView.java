// Stand-in for the Vitamio video engine's io.vov.vitamio.widget.VideoView (not served by any
// registry). Vitamio's native decoder is not rebuilt: playback is handed to Android's own
// android.media.MediaPlayer, so preparation, position, duration and completion are its. Subtitles
// are read from an .srt file here and handed to the OnTimedTextListener at their times.
package io.vov.vitamio.widget;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.vov.vitamio.MediaPlayer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class VideoView extends SurfaceView {

	public static final int VIDEO_LAYOUT_ORIGIN = 0;
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;
	public static final int VIDEO_LAYOUT_ZOOM = 3;

	private static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1,
			STATE_PREPARED = 2, STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_COMPLETED = 5;

	private Uri mUri;
	private android.media.MediaPlayer mMediaPlayer;
	private MediaPlayer mPlayer;
	private int mCurrentState = STATE_IDLE, mTargetState = STATE_IDLE;
	private long mSeekWhenPrepared;
	private int mVideoWidth, mVideoHeight, mVideoLayout = VIDEO_LAYOUT_SCALE;
	private SurfaceHolder mSurfaceHolder;
	private MediaController mMediaController;
	private View mBufferingIndicator;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnTimedTextListener mOnTimedTextListener;

	// Subtitle cues from the .srt file: start and end times in ms and the text.
	private final ArrayList<long[]> mCueTimes = new ArrayList<long[]>();
	private final ArrayList<String> mCueTexts = new ArrayList<String>();
	private boolean mTimedTextShown;
	private String mTimedText = "";
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTimedTextTicker = new Runnable() {
		@Override
		public void run() {
			updateTimedText();
		}
	};

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				mSurfaceHolder = holder;
				if (mMediaPlayer != null)
					mMediaPlayer.setDisplay(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				mSurfaceHolder = null;
				if (mMediaPlayer != null)
					mMediaPlayer.setDisplay(null);
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
	}

	private void openVideo() {
		release();
		try {
			mMediaPlayer = new android.media.MediaPlayer();
			mPlayer = new MediaPlayer(mMediaPlayer);
			mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(android.media.MediaPlayer mp) {
					mCurrentState = STATE_PREPARED;
					mVideoWidth = mp.getVideoWidth();
					mVideoHeight = mp.getVideoHeight();
					requestLayout();
					setBufferingShown(false);
					if (mOnPreparedListener != null)
						mOnPreparedListener.onPrepared(mPlayer);
					if (mMediaController != null) {
						mMediaController.setEnabled(true);
						mMediaController.show();
					}
					if (mSeekWhenPrepared != 0)
						seekTo(mSeekWhenPrepared);
					if (mTargetState == STATE_PLAYING)
						start();
				}
			});
			mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(android.media.MediaPlayer mp) {
					mCurrentState = STATE_COMPLETED;
					mTargetState = STATE_COMPLETED;
					updateTimedText();
					if (mMediaController != null)
						mMediaController.updatePausePlay(false);
					if (mOnCompletionListener != null)
						mOnCompletionListener.onCompletion(mPlayer);
				}
			});
			// An error is not handled here, so Android's MediaPlayer goes on to call the completion
			// listener, as at the end of the video.
			mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
					mCurrentState = STATE_ERROR;
					mTargetState = STATE_ERROR;
					setBufferingShown(false);
					return false;
				}
			});
			mMediaPlayer.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
					if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START)
						setBufferingShown(true);
					else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END)
						setBufferingShown(false);
					return false;
				}
			});
			mMediaPlayer.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(android.media.MediaPlayer mp) {
					updateTimedText();
				}
			});
			mMediaPlayer.setDataSource(getContext(), mUri);
			if (mSurfaceHolder != null)
				mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
			mCurrentState = STATE_PREPARING;
			setBufferingShown(true);
		} catch (Exception e) {
			e.printStackTrace();
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
		}
	}

	private void release() {
		mHandler.removeCallbacks(mTimedTextTicker);
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
	}

	private boolean isInPlaybackState() {
		return mMediaPlayer != null && mCurrentState != STATE_ERROR
				&& mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
	}

	public void setMediaController(MediaController controller) {
		if (mMediaController != null && mMediaController.getParent() != null)
			((ViewGroup) mMediaController.getParent()).removeView(mMediaController);
		mMediaController = controller;
		if (controller == null)
			return;
		controller.attach(this);
		controller.setEnabled(isInPlaybackState());
		if (getParent() instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			((ViewGroup) getParent()).addView(controller, lp);
		} else if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).addView(controller);
		}
	}

	public MediaController getMediaController() {
		return mMediaController;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener l) {
		mOnTimedTextListener = l;
	}

	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
		}
		mTargetState = STATE_PLAYING;
		MediaController.isPaused = false;
		if (mMediaController != null)
			mMediaController.updatePausePlay(true);
		updateTimedText();
	}

	public void pause() {
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		mTargetState = STATE_PAUSED;
		MediaController.isPaused = true;
		if (mMediaController != null)
			mMediaController.updatePausePlay(false);
		mHandler.removeCallbacks(mTimedTextTicker);
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	public void seekTo(long msec) {
		msec = Math.max(0, msec);
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo((int) msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public long getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public long getDuration() {
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	public void stopPlayback() {
		if (isInPlaybackState())
			mMediaPlayer.stop();
		release();
		mTargetState = STATE_IDLE;
		if (mMediaController != null)
			mMediaController.updatePausePlay(false);
	}

	/** Frees the player while keeping the source; setVideoPath or setVideoURI opens it again. */
	public void suspend() {
		release();
	}

	/** Reads the cues of an .srt file; an empty or unreadable path leaves no subtitles. */
	public void addTimedTextSource(String path) {
		mCueTimes.clear();
		mCueTexts.clear();
		if (path != null && path.length() > 0) {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
				String line;
				long[] times = null;
				StringBuilder text = new StringBuilder();
				while ((line = r.readLine()) != null) {
					line = line.replace("\uFEFF", "").trim();
					// Only the SRT layout is read here: a line holding "-->" opens a cue, the
					// lines after it are its text, and a blank line or the end of the file closes
					// it. Vitamio's native engine also reads other subtitle formats, such as
					// SSA/ASS.
					if (line.contains("-->")) {
						String[] t = line.split("-->");
						times = new long[] { parseTime(t[0]), parseTime(t[1]) };
						text.setLength(0);
					} else if (line.length() == 0) {
						addCue(times, text);
						times = null;
					} else if (times != null) {
						text.append(text.length() > 0 ? "\n" : "").append(line);
					}
				}
				addCue(times, text);
				r.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateTimedText();
	}

	private void addCue(long[] times, StringBuilder text) {
		if (times != null && text.length() > 0) {
			mCueTimes.add(times);
			mCueTexts.add(text.toString());
		}
	}

	// "00:01:02,500" -> 62500
	private static long parseTime(String s) {
		String[] p = s.trim().split("[:,.]");
		return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000
				+ (p.length > 3 ? Long.parseLong(p[3]) : 0);
	}

	public void setTimedTextShown(boolean shown) {
		mTimedTextShown = shown;
		updateTimedText();
	}

	// Hands the cue at the current position to the listener when it changes ("" between cues),
	// then waits until the next cue starts or ends while the video plays.
	private void updateTimedText() {
		mHandler.removeCallbacks(mTimedTextTicker);
		long pos = getCurrentPosition();
		String text = "";
		long next = Long.MAX_VALUE;
		if (mTimedTextShown) {
			for (int i = 0; i < mCueTimes.size(); i++) {
				long[] t = mCueTimes.get(i);
				if (pos >= t[0] && pos < t[1])
					text = mCueTexts.get(i);
				if (t[0] > pos)
					next = Math.min(next, t[0]);
				if (t[1] > pos)
					next = Math.min(next, t[1]);
			}
		}
		if (!text.equals(mTimedText)) {
			mTimedText = text;
			if (mOnTimedTextListener != null)
				mOnTimedTextListener.onTimedText(text);
		}
		if (next != Long.MAX_VALUE && isPlaying())
			mHandler.postDelayed(mTimedTextTicker, next - pos);
	}

	/** Android's MediaPlayer picks its own decoder. */
	public void setHardwareDecoder(boolean hardware) {
	}

	/** Android's MediaPlayer decodes at the source's own quality. */
	public void setVideoQuality(int quality) {
	}

	public void setMediaBufferingIndicator(View indicator) {
		mBufferingIndicator = indicator;
		setBufferingShown(mCurrentState == STATE_PREPARING);
	}

	private void setBufferingShown(boolean shown) {
		if (mBufferingIndicator != null)
			mBufferingIndicator.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	/** One of the VIDEO_LAYOUT_ values: the video's own size, fitted, stretched or zoomed to fill. */
	public void setVideoLayout(int layout) {
		mVideoLayout = layout;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0 && mVideoLayout != VIDEO_LAYOUT_STRETCH) {
			float scale = Math.min((float) width / mVideoWidth, (float) height / mVideoHeight);
			if (mVideoLayout == VIDEO_LAYOUT_ZOOM)
				scale = Math.max((float) width / mVideoWidth, (float) height / mVideoHeight);
			else if (mVideoLayout == VIDEO_LAYOUT_ORIGIN)
				scale = Math.min(scale, 1f);
			width = Math.round(mVideoWidth * scale);
			height = Math.round(mVideoHeight * scale);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Here every finger lift shows or hides the controller, even before the video is prepared, and
	 * the touch is always consumed; Vitamio toggles the controller only in a playback state and
	 * returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && mMediaController != null) {
			if (mMediaController.getVisibility() == View.VISIBLE)
				mMediaController.hide();
			else
				mMediaController.show();
		}
		return true;
	}
}
