// Stand-in for the customised Vitamio io.vov.vitamio.widget.MediaController (not served by any
// registry): the bar of player controls that VideoView.setMediaController lays over the video.
// Play/pause drives the VideoView itself; every other button hands its tap to the listener set for it.
package io.vov.vitamio.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanvaria.superfastwebdl.R;

import io.vov.vitamio.utils.PlayerController;
import io.vov.vitamio.utils.PlayerControllerVisibilityListener;

public class MediaController extends LinearLayout implements PlayerController {

	private static final int DEFAULT_TIMEOUT = 3000;

	/** Whether the user paused the video; kept across controllers (rotation). */
	public static boolean isPaused = false;
	/** The VideoView.VIDEO_LAYOUT_ value chosen with the size button. */
	public static int mVideoLayout = VideoView.VIDEO_LAYOUT_SCALE;

	private VideoView mVideoView;
	private final AudioManager mAudioManager;
	private final SeekBar mVolumeBar;
	private final Button mPlay, mPrevious, mNext, mBackward, mForward, mRepeat, mShare, mSubtitle,
			mSize, mClose;
	private boolean mRepeatOn;
	private PlayerControllerVisibilityListener mVisibilityListener;
	private OnPlayClickListener mOnPlay;
	private OnPreviousClickListener mOnPrevious;
	private OnNextClickListener mOnNext;
	private OnBackwardClickListener mOnBackward;
	private OnForwardClickListener mOnForward;
	private OnShareClickListener mOnShare;
	private OnSubtitleClickListener mOnSubtitle;
	private OnCloseClickListener mOnClose;

	private final Runnable mHider = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final OnClickListener mClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			show();
			if (v == mPlay) {
				if (mVideoView != null) {
					if (mVideoView.isPlaying())
						mVideoView.pause();
					else
						mVideoView.start();
				}
				if (mOnPlay != null)
					mOnPlay.onPlay();
			} else if (v == mRepeat) {
				setRepeat(!mRepeatOn);
			} else if (v == mSize) {
				changeLayout((mVideoLayout + 1) % 4);
			} else if (v == mPrevious && mOnPrevious != null) {
				mOnPrevious.onPrevious();
			} else if (v == mNext && mOnNext != null) {
				mOnNext.onNext();
			} else if (v == mBackward && mOnBackward != null) {
				mOnBackward.onBackward();
			} else if (v == mForward && mOnForward != null) {
				mOnForward.onForward();
			} else if (v == mShare && mOnShare != null) {
				mOnShare.onShare();
			} else if (v == mSubtitle && mOnSubtitle != null) {
				mOnSubtitle.onSubtitle();
			} else if (v == mClose && mOnClose != null) {
				mOnClose.onClose();
			}
		}
	};

	public MediaController(Context context) {
		super(context);
		isPaused = false;
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.mediacontroller_bg));
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mVolumeBar = new SeekBar(context);
		mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		mVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser)
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		addView(mVolumeBar);
		LinearLayout row = row();
		mPrevious = button(row, "Prev");
		mBackward = button(row, "-10s");
		mPlay = button(row, "Play");
		mForward = button(row, "+10s");
		mNext = button(row, "Next");
		row = row();
		mRepeat = button(row, "Repeat");
		mSubtitle = button(row, "Subtitle");
		mShare = button(row, "Share");
		mSize = button(row, "Size");
		mClose = button(row, "Close");
		setRepeat(false);
	}

	private LinearLayout row() {
		LinearLayout row = new LinearLayout(getContext());
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private Button button(LinearLayout row, String word) {
		Button b = new Button(getContext());
		b.setText(word);
		b.setTextSize(12);
		b.setAllCaps(false);
		b.setOnClickListener(mClick);
		row.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	void attach(VideoView videoView) {
		mVideoView = videoView;
		updatePausePlay(videoView.isPlaying());
		changeLayout(mVideoLayout);
	}

	void updatePausePlay(boolean playing) {
		mPlay.setText(playing ? "Pause" : "Play");
	}

	public void setRepeat(boolean repeat) {
		mRepeatOn = repeat;
		mRepeat.setTextColor(repeat ? getResources().getColor(R.color.sl_browser_color) : Color.GRAY);
	}

	public boolean getIsRepeat() {
		return mRepeatOn;
	}

	public void hideNextPreviousControls() {
		mPrevious.setVisibility(View.GONE);
		mNext.setVisibility(View.GONE);
	}

	public void changeLayout(int layout) {
		mVideoLayout = layout;
		if (mVideoView != null)
			mVideoView.setVideoLayout(layout);
	}

	public SeekBar getVolumeBar() {
		return mVolumeBar;
	}

	public AudioManager getAudioManager() {
		return mAudioManager;
	}

	@Override
	public void setVisibilityListener(PlayerControllerVisibilityListener listener) {
		mVisibilityListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mVolumeBar.setEnabled(enabled);
		for (Button b : new Button[] { mPlay, mPrevious, mNext, mBackward, mForward, mRepeat, mShare,
				mSubtitle, mSize, mClose })
			b.setEnabled(enabled);
	}

	@Override
	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** Shows the bar for timeout ms; 0 or less keeps it shown until hide(). */
	@Override
	public void show(int timeout) {
		removeCallbacks(mHider);
		setShown(true);
		if (timeout > 0)
			postDelayed(mHider, timeout);
	}

	@Override
	public void hide() {
		removeCallbacks(mHider);
		setShown(false);
	}

	private void setShown(boolean shown) {
		if (shown == (getVisibility() == View.VISIBLE))
			return;
		setVisibility(shown ? View.VISIBLE : View.GONE);
		if (mVisibilityListener != null)
			mVisibilityListener.onControlsVisibilityChange(shown);
	}

	public void setOnPlayClickListener(OnPlayClickListener l) {
		mOnPlay = l;
	}

	public void setOnPreviousClickListener(OnPreviousClickListener l) {
		mOnPrevious = l;
	}

	public void setOnNextClickListener(OnNextClickListener l) {
		mOnNext = l;
	}

	public void setOnBackwardClickListener(OnBackwardClickListener l) {
		mOnBackward = l;
	}

	public void setOnForwardClickListener(OnForwardClickListener l) {
		mOnForward = l;
	}

	public void setOnShareClickListener(OnShareClickListener l) {
		mOnShare = l;
	}

	public void setOnSubtitleClickListener(OnSubtitleClickListener l) {
		mOnSubtitle = l;
	}

	public void setOnCloseClickListener(OnCloseClickListener l) {
		mOnClose = l;
	}

	public interface OnPlayClickListener {
		void onPlay();
	}

	public interface OnPreviousClickListener {
		void onPrevious();
	}

	public interface OnNextClickListener {
		void onNext();
	}

	public interface OnBackwardClickListener {
		void onBackward();
	}

	public interface OnForwardClickListener {
		void onForward();
	}

	public interface OnShareClickListener {
		void onShare();
	}

	public interface OnSubtitleClickListener {
		void onSubtitle();
	}

	public interface OnCloseClickListener {
		void onClose();
	}
}
