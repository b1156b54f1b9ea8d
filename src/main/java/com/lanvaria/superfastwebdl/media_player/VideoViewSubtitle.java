/*
 * Plays one video, either a local path or a stream URL, in a full-screen player with a text view
 * overlaid for subtitles, and can step through a list of media when one is supplied. onCreate
 * reads the intent extras into path, URL and the list, then setupVideoPlayer loads the source and
 * setListener wires the controller buttons to seeking, sharing, subtitle picking and moving
 * through the list. The fields path, subtitle_path, mPlayerPos and mPositionSeekBar are shared
 * state that the lifecycle methods, completion handling and next/previous navigation all read and
 * rewrite. The static MediaController.isPaused decides in onPause and onResume whether playback is
 * stopped and then rebuilt.
 */
package com.lanvaria.superfastwebdl.media_player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.AppRater;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.media_lib.Fragment_Media_Library;
import com.lanvaria.superfastwebdl.playlist.Activity_PlayList_List;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import ru.bartwell.exfilepicker.ExFilePickerActivity;
import ru.bartwell.exfilepicker.ExFilePickerParcelObject;

public class VideoViewSubtitle extends ActionBarActivity {

	Context mContext;
	VideoView mVideoView;
	TextView mSubtitleView;
	MediaController mMediaController;
	ProgressBar mediacontroller_buffer;
	RelativeLayout rltMain;
	/**
	 * Playback position in milliseconds, saved by onPause and onConfigurationChanged; onResume
	 * seeks to it only when it is above 0 and then resets it to 0.
	 */
	long mPositionSeekBar=0;
	int mVideoLayout=0;
	private static final int EX_FILE_PICKER_RESULT = 0;
	String path="",URL="",subtitle_path="";
	boolean isURL=false,isLibrary=true;
	int position=0;
	/**
	 * Index of the current item in media_lib_list; it starts at the intent's position and wraps at
	 * both ends in gotoNext and gotoPrevious.
	 */
	int mPlayerPos=0;
	/**
	 * Set by a first press on previous and cleared one second later; a second press while it is
	 * set moves to the previous item.
	 */
	boolean doublePressed=false;
	boolean isExternalIntent=false;
	/**
	 * Replaced in onCreate by a reference to a static list owned by the playlist or media library
	 * screen, so the two screens share one list object.
	 */
	ArrayList<String> media_lib_list=new ArrayList<String>();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Returning here leaves the content view unset and mVideoView null, which is why onPause
		// and onBackPressed test mVideoView for null.
		if (!Vitamio.isInitialized(mContext))
			return;
		setContentView(R.layout.layout_sf_video_view);
		changeStatus_NavBarColors(mContext);
		restoreActionBar();
		
		rltMain=(RelativeLayout) findViewById(R.id.rltMain);

		mVideoView = (VideoView) findViewById(R.id.surface_view);
		mediacontroller_buffer=(ProgressBar) findViewById(R.id.mediacontroller_buffer);
		mSubtitleView = (TextView) findViewById(R.id.subtitle_view);
		mVideoView.setMediaController(new MediaController(this));
		mMediaController=mVideoView.getMediaController();
		
		try {
			mediacontroller_buffer.getIndeterminateDrawable().setColorFilter(
					getResources().getColor(R.color.sl_browser_color),
					PorterDuff.Mode.SRC_IN);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		try {
			Intent i = getIntent();
			path=i.getStringExtra("path");
			URL=i.getStringExtra("URL");
			isURL=i.getBooleanExtra("isURL", false);
			isLibrary=i.getBooleanExtra("isLibraryList", true);
			position=i.getIntExtra("position", 0);
			mPlayerPos=position;
			
			// When isLibraryList is false, the playlist's URLs are used; otherwise the media
			// library's local URIs are used.
			if(!isLibrary){
				media_lib_list=Activity_PlayList_List.media_url;
			}else{
				media_lib_list=Fragment_Media_Library.media_lib_folder_local_uri;
			}
			
			// The path falls back to URL. If both extras are missing, the intent's data URI is
			// used and the screen is marked as opened from outside the app.
			if(path==null){
				path=URL;
			}
			if(path == null){
				isExternalIntent=true;
				Uri mUri = i.getData();
				// If the intent has no data, toString throws here; the catch leaves path null.
				System.out.println("before -> "+mUri.toString());
				path=mUri.toString();
				System.out.println("after -> "+path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only an empty path is reported. A null path still reaches setupVideoPlayer, which skips
		// loading it.
		if("".equals(path)){
			Toast.makeText(VideoViewSubtitle.this,"Unable to play video.",
					Toast.LENGTH_LONG).show();
		}else{
			setupVideoPlayer();
			setListener();
		}
	}
	
	void setListener(){
		try {
			// Each text subtitle cue replaces the overlay text. Image subtitle updates are not
			// drawn.
			mVideoView.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
				@Override
				public void onTimedText(String text) {
					mSubtitleView.setText(text);
				}

				@Override
				public void onTimedTextUpdate(byte[] pixels, int width, int height) {
				}
			});

			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					completeVideo();
				}
			});

			mMediaController.setOnNextClickListener(new MediaController.OnNextClickListener() {

				@Override
				public void onNext() {
					gotoNext();
				}
			});

			mMediaController.setOnPreviousClickListener(new MediaController.OnPreviousClickListener() {

				@Override
				public void onPrevious() {
					gotoPrevious();
				}
			});

			mMediaController.setOnForwardClickListener(new MediaController.OnForwardClickListener() {

				@Override
				public void onForward() {
					// Skips ahead 10 seconds unless that would reach the end. For example, at
					// 95000 ms of a 100000 ms video, 105000 >= 100000, so completeVideo runs
					// instead of the seek.
					if(mVideoView.getCurrentPosition()+10000>=mVideoView.getDuration()){
						completeVideo();
					}else{
						mVideoView.seekTo(mVideoView.getCurrentPosition()+10000);
					}
				}
			});

			mMediaController.setOnBackwardClickListener(new MediaController.OnBackwardClickListener() {

				@Override
				public void onBackward() {
					mVideoView.seekTo(mVideoView.getCurrentPosition()-10000);
				}
			});

			mMediaController.setOnShareClickListener(new MediaController.OnShareClickListener() {
				@Override
				public void onShare() {
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT_NAME");
					sharingIntent.setType("video/*");
					// Paths with a scheme are parsed as URIs; plain file paths such as
					// /sdcard/a.mp4 are wrapped with Uri.fromFile.
					sharingIntent.putExtra(Intent.EXTRA_STREAM, path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
					mContext.startActivity(Intent.createChooser(sharingIntent,"Where you want to share?"));
				}
			});

			mMediaController.setOnSubtitleClickListener(new MediaController.OnSubtitleClickListener() {
				@Override
				public void onSubtitle() {
					// Opens a one-item file picker filtered to the player's subtitle types and
					// starting in the Movies folder of external storage; the choice comes back to
					// onActivityResult under EX_FILE_PICKER_RESULT.
					Intent intent = new Intent(mContext, ExFilePickerActivity.class);
					intent.putExtra("StartDirectory", Environment
							.getExternalStorageDirectory().toString()+"/Movies/");
					intent.putExtra("OnlyOneItem", true);
					intent.putExtra("FilterListed", MediaPlayer.SUB_TYPES);
					intent.putExtra("DisableNewFolderButton", true);
					intent.putExtra("DisableSortButton", false);
					intent.putExtra("EnableCancelButton", true);
					intent.putExtra("ViewType", 1);
					startActivityForResult(intent, EX_FILE_PICKER_RESULT);
				}
			});

			mMediaController.setOnCloseClickListener(new MediaController.OnCloseClickListener() {

				@Override
				public void onClose() {
					// Users without the pro version go through the app rater check with an
					// argument of 5 before the screen closes.
					if(!PreferenceManager.getInstance().isProVersion()){
						AppRater.app_launched(mContext, 5);
					}
					onBackPressed();
				}
			});

			mMediaController.setOnPlayClickListener(new MediaController.OnPlayClickListener() {

				@Override
				public void onPlay() {
					// Pressing play at position 0 loads the source again through setupVideoPlayer.
					if(mVideoView.getCurrentPosition()==0){
						setupVideoPlayer();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result code is not checked, so any returned data is read. The picked names are
		// joined with ", " and appended directly to the directory path. With one item this gives a
		// single file path, which is stored so that onPrepared adds it again after each reload.
		if (requestCode == EX_FILE_PICKER_RESULT) {
			if (data != null) {
				final ExFilePickerParcelObject object = (ExFilePickerParcelObject) data
						.getParcelableExtra(ExFilePickerParcelObject.class
								.getCanonicalName());
				if (object.count > 0) {
					final StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < object.count; ++i) {
						buffer.append(object.names.get(i));
						if (i < object.count - 1) {
							buffer.append(", ");
						}
					}
					subtitle_path = object.path+buffer.toString();
					mVideoView.addTimedTextSource(subtitle_path);
				}
			}
		}
	}

	/**
	 * Called to process key events. You can override this to intercept all key
	 * events before they are dispatched to the window. Be sure to call this
	 * implementation for key events that should be handled normally.
	 *
	 * @param event
	 *            The key event.
	 *
	 * @return boolean Return true if this event was consumed.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			if(event.getAction() == KeyEvent.ACTION_DOWN){
				// On a volume key press, the controller's volume bar is set from the music stream
				// volume. The event still goes to super, so the system handles the key as usual.
				if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
					if(mMediaController!=null){
						mMediaController.getVolumeBar().setProgress(mMediaController.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void setupVideoPlayer(){
		try {
			// isURL selects URL over path. A null or blank source leaves the view unchanged, but
			// the prepared listener is still replaced.
			if(isURL){
				if (URL != null && !TextUtils.isEmpty(URL.trim())) {
					mVideoView.setVideoURI(Uri.parse(URL));
				}
			}else{
				if (path != null && !TextUtils.isEmpty(path.trim())) {
					mVideoView.setVideoPath(path);
				}
			}

			mVideoView.requestFocus();
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					// The controller is fetched again because onConfigurationChanged may have
					// installed a new one since the listener was set.
					mMediaController=mVideoView.getMediaController();
					mediaPlayer.setPlaybackSpeed(1.0f);
					// subtitle_path is added on every preparation, so a picked subtitle survives
					// reloads. gotoNext and gotoPrevious clear it before loading a new item.
					mVideoView.addTimedTextSource(subtitle_path);
					mVideoView.setTimedTextShown(true);
					mVideoView.setHardwareDecoder(true);
					mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
					mVideoView.setMediaBufferingIndicator(mediacontroller_buffer);
					mMediaController.setRepeat(mMediaController.getIsRepeat());
					// Next and previous stay visible only for non-URL playlist playback, which is
					// the one case where completeVideo advances through the list.
					if(isExternalIntent||isURL||isLibrary)
						mMediaController.hideNextPreviousControls();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Rebuilds the media controller for the new configuration, keeping the paused state
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			super.onConfigurationChanged(newConfig);

			// The pause flag is read before the new controller is created and written back at the
			// end, so its value outlasts the rebuild.
			boolean isPaused=MediaController.isPaused;
			mPositionSeekBar = mVideoView.getCurrentPosition();
			mVideoView.setMediaController(new MediaController(this));
			mMediaController=mVideoView.getMediaController();
			if(isExternalIntent||isURL||isLibrary)
				mMediaController.hideNextPreviousControls();
			
			// Listeners must be registered again because the earlier ones belong to the replaced
			// controller.
			setListener();

			mMediaController.changeLayout(MediaController.mVideoLayout);
			MediaController.isPaused=isPaused;

		}catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Advances and wraps. With 3 items at index 2, the index becomes 3, which is >= 3, so it
	 * resets to 0. On an empty list, get throws and is caught after mPlayerPos has already
	 * changed.
	 */
	public void gotoNext(){
		try {
			mPlayerPos++;
			if(mPlayerPos>=media_lib_list.size()){
				mPlayerPos=0;
			}
			path=media_lib_list.get(mPlayerPos);
			subtitle_path="";
			setupVideoPlayer();
			mVideoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A first press restarts the current video from 0 and opens a one-second window. A second
	 * press inside the window moves back one item, wrapping from index 0 to size - 1.
	 */
	public void gotoPrevious(){
		try {
			if(doublePressed){
				mPlayerPos--;
				if(mPlayerPos<0){
					mPlayerPos=media_lib_list.size()-1;
				}
				path=media_lib_list.get(mPlayerPos);
				subtitle_path="";
				setupVideoPlayer();
				mVideoView.start();
			}else{
				doublePressed=true;
				mVideoView.seekTo(0);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						doublePressed=false;
					}
				}, 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void completeVideo(){
		try {
			// External, URL and library playback either replays when repeat is on or closes the
			// screen. A playlist with more than one item replays or advances. A single-item
			// playlist closes.
			if(isExternalIntent||isURL||isLibrary){
				if(mVideoView.getMediaController().getIsRepeat()){
					setupVideoPlayer();
					mMediaController.setRepeat(true);
					mVideoView.start();
				}else{
					onBackPressed();
				}
			}else{
				if(media_lib_list.size()>1){
					if(mVideoView.getMediaController().getIsRepeat()){
						setupVideoPlayer();
						mMediaController.setRepeat(true);
						mVideoView.start();
					}else{
						gotoNext();
					}
				}else{
					onBackPressed();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// reads the .m3u8 playlist at path and returns the line following each
	// #EXTINF / #EXT-X-STREAM-INF tag
	private ArrayList<String> parseHLSMetadata(){

		try {

			InputStream is = null;
			BufferedReader r;

			try{
				String MEDIA_DIR=Environment.getExternalStorageDirectory().toString()+"/Movies/";
				String filename = "halo5trailer.m3u8";
				filename=MEDIA_DIR+filename;
				filename=path;
				filename=filename.replace("file:///", "/");
				filename=filename.replace("file:", "");
				is = new FileInputStream(filename);
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}
			// If the file was not found, is is still null, so constructing the reader throws and
			// the outer catch returns null.
			r = new BufferedReader(new InputStreamReader(is, "UTF-8"));


			ArrayList<String> segmentsMap = new ArrayList<String>();
			// The first line is read and discarded before the loop.
			String str = r.readLine();  // first line is header

			System.out.println("r.readLine()--> "+str);

			while((str = r.readLine()) != null){

				// A repeated #EXTM3U line starts a fresh list, dropping entries collected before
				// it.
				if(str.equals("#EXTM3U")){
					segmentsMap = new ArrayList<String>();
					continue;
				}

				// Two more lines are read after a matching tag: the first is only printed, and the
				// second is added to the list.
				if (str.contains("#EXTINF") || str.contains("#EXT-X-STREAM-INF")){
					System.out.println("KEY URL-> " + r.readLine());
					segmentsMap.add(r.readLine());
				}
			}

			r.close();
			is.close();

			return segmentsMap;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Static; the context must be an ActionBarActivity. The status and navigation bars are
	 * recolored only on Lollipop and later.
	 */
	public static void changeStatus_NavBarColors(Context mContext){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			try {
				Window window = ((ActionBarActivity) mContext).getWindow();

				// clear FLAG_TRANSLUCENT_STATUS flag:
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				// finally change the color
				window.setStatusBarColor(mContext.getResources().getColor(R.color.mediacontroller_bg));

				// To change Navigation Bar color
				window.setNavigationBarColor(mContext.getResources().getColor(R.color.mediacontroller_bg));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The action bar is configured and then hidden, which keeps the player full screen.
	 */
	public void restoreActionBar() {
		try {
			ActionBar actionBar = ((ActionBarActivity)mContext).getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.hide();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// The home button closes the screen through onBackPressed, so playback is stopped first.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		// Only a playing video is stopped and has its position saved; a paused one is left as it
		// is for onResume. There is none when onCreate returned early.
		if(!MediaController.isPaused && mVideoView!=null){
			mPositionSeekBar=mVideoView.getCurrentPosition();
			mVideoView.stopPlayback();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Called first, so that it runs even when onCreate returned early and the video view is null.
		super.onResume();
		try {
			if(!MediaController.isPaused){
				setupVideoPlayer();
				setListener();
				if(mPositionSeekBar>0){
					mVideoView.seekTo(mPositionSeekBar);
					mPositionSeekBar=0;
				}
				mVideoView.start();
			}
			try {
				mMediaController.changeLayout(MediaController.mVideoLayout);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Playback is stopped and suspended before the activity finishes, so the player does
			// not keep running after the screen closes. With no video view (onCreate returned
			// early) the screen still closes.
			if(mVideoView!=null){
				mVideoView.stopPlayback();
				mVideoView.suspend();
			}
			super.onBackPressed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
