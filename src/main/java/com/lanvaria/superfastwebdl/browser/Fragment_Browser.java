/*
 * Hosts an embedded WebView browser that watches pages for media links and offers to download,
 * play or share them. Page events flow through the WebViewClient: onPageStarted resets the
 * detected link and records history, shouldOverrideUrlLoading and onLoadResource test each URL
 * with isVideo and call show_dialog, and onPageFinished fetches the page again with Jsoup to scan
 * its markup. The detected link is kept in str_url and drives the download button, while the page
 * URL, title and favicon go into static fields read through static getters. Full-screen page video
 * is handled by the WebChromeClient, exposed through the static inCustomView and hideCustomView,
 * which onStop uses. WebView state is saved to a static bundle in onPause and restored when the
 * view is built again.
 */
package com.lanvaria.superfastwebdl.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.bookmark.Activity_SaveBookmark;
import com.lanvaria.superfastwebdl.bookmark.Activity_ShowBookmark;
import com.lanvaria.superfastwebdl.bookmark.BookmarkItem;
import com.lanvaria.superfastwebdl.bookmark.BookmarkManager;
import com.lanvaria.superfastwebdl.database.AnimatedProgressBar;
import com.lanvaria.superfastwebdl.database.Constants;
import com.lanvaria.superfastwebdl.database.HistoryDatabase;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloads.DownloadService;
import com.lanvaria.superfastwebdl.downloads.providers.DownloadManager;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Dialog;
import com.lanvaria.superfastwebdl.downloads.ui.Activity_Store_Video;
import com.lanvaria.superfastwebdl.history.HistoryItem;
import com.lanvaria.superfastwebdl.history.HistoryManager;
import com.lanvaria.superfastwebdl.media_player.VideoViewSubtitle;
import com.lanvaria.superfastwebdl.settings.Fragment_Setting;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.UrlValidator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
public class Fragment_Browser extends Fragment implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Bundle key under which newInstance stores its text argument; onCreateView reads a different
	 * key, "url", from the arguments.
	 */
	private static final String ARG_TEXT = "com.lanvaria.superfastwebdl";

	public static Fragment_Browser newInstance(String text) {
		Fragment_Browser f = new Fragment_Browser();
		Bundle args = new Bundle();
		args.putString(ARG_TEXT, text);
		f.setArguments(args);
		return f;
	}

	/**
	 * Sets the support action bar to standard navigation with the browser title and background.
	 * The cast assumes the host is an ActionBarActivity; any failure, including a missing bar, is
	 * printed and ignored.
	 */
	public void restoreActionBar() {
		try {
			ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.drawer_webbrowser));
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		restoreActionBar();
	}

	private EditText edt_toolbar;
	private HTML5WebView browser;
	private ImageView btnBack, btnForward, btnBookmark, btnFullScreen, btnDownload, btnShare, btn_reload,
			btnMinimize;
	private FrameLayout fram;
	private PreferenceManager mPreferences;
	private AnimatedProgressBar mProgressBar;
	/**
	 * Static, so the favicon, URL and title of the last page are shared by every instance and
	 * readable without one through the static getters.
	 */
	static Bitmap favicon;
	static String url;
	static String title;
	private List<HistoryItem> mHistoryList;
	private List<BookmarkItem> mBookmarkList;
	private BookmarkManager mBookmarkManager;
	private HistoryManager mHistoryManager;
	private HistoryDatabase mHistoryDatabase;
	ProgressDialog pro;
	private View bottom_view;
	private LinearLayout ll_controll_bottom;
	private LinearLayout ll_minimize_screen;
	private FrameLayout mCustomViewContainer;
	/**
	 * Static so that the static inCustomView can report whether a page's full-screen view is
	 * showing; non-null means a custom view is attached.
	 */
	private static View mCustomView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	private DownloadManager mDownloadManager;
	/**
	 * Saved WebView history from the last onPause, reused by the next onCreateView unless a start
	 * URL was supplied, in which case it is set to null.
	 */
	private static Bundle webViewBundle;
	/**
	 * Start URL for the next load, later overwritten with each page's URL in onPageStarted, which
	 * is why the reload button reloads the current page.
	 */
	private String defaultUrl = "";
	private boolean mSystemBrowser = false;
	private String download_url = "";
	/**
	 * Detected media links; every path clears it before adding, so it holds at most one URL, and
	 * the download button uses its first entry.
	 */
	private ArrayList<String> str_url = new ArrayList<String>();
	boolean isWebClick = false;
	int yPos;
	String yu_mobile = "http://www.youporn.com/switch-device/mobile_touch/";
	String yu_desktop = "http://www.youporn.com/switch-device/pc/";
	String x_mobile = "http://m.xhamster.com/";
	String x_desktop = "http://xhamster.com/?fromMobile";
	String ph_mobile = "http://www.pornhub.com/front/set_mobile";
	String ph_desktop = "http://www.pornhub.com/front/set_pc?redirect=http://www.pornhub.com/";
	/**
	 * True once a media link has triggered show_dialog for the current navigation; it stops later
	 * resources from opening the dialog again, except on the one host the code treats separately.
	 */
	boolean got_video = false;
	/**
	 * Root view cached across onCreateView calls so the WebView and its page survive the
	 * fragment's view being recreated.
	 */
	View v = null;
	/**
	 * When true, onLoadResource and onPageFinished clear the WebView history and the back and
	 * forward buttons stay disabled; onPageFinished resets it.
	 */
	boolean is_toggle_view = false;
	/**
	 * Host of the last URL passed to shouldOverrideUrlLoading, read by onLoadResource to pick the
	 * dialog rule.
	 */
	String host = "";
	String contentType = "";

	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The cached view is reused when there is no pending URL from the settings screen; it is
		// removed from the container first, because Android will not attach a view that already
		// has a parent. Otherwise a fresh layout and WebView are built.
		if (v != null
				&& (Fragment_Setting.url == null || Fragment_Setting.url.equalsIgnoreCase(""))) {
			container.removeView(v);
		} else {
			v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_browser, null);

			if (mPreferences == null) {
				mPreferences = PreferenceManager.getInstance();
			}
			
			

			mDownloadManager = new DownloadManager(getActivity().getContentResolver(), getActivity().getPackageName());

			ll_controll_bottom = (LinearLayout) v.findViewById(R.id.ll_tControlsBottom);
			ll_minimize_screen = (LinearLayout) v.findViewById(R.id.ll_minimize_layout);
			bottom_view = v.findViewById(R.id.bottom_view);
			edt_toolbar = (EditText) v.findViewById(R.id.edtUrlField);
			btnBookmark = (ImageView) v.findViewById(R.id.btnBookmark);
			
			btn_reload = (ImageView) v.findViewById(R.id.btnReload);
			
			mProgressBar = (AnimatedProgressBar) v.findViewById(R.id.progress_view);
			mProgressBar.setVisibility(View.GONE);

			btnMinimize = (ImageView) v.findViewById(R.id.btnMinimize);
			btnBack = (ImageView) v.findViewById(R.id.btnBack);
			btnForward = (ImageView) v.findViewById(R.id.btnForward);
			btnFullScreen = (ImageView) v.findViewById(R.id.btnFullScreen);
			btnShare = (ImageView) v.findViewById(R.id.btnShare);
			btnDownload = (ImageView) v.findViewById(R.id.btnDownload);

			btnBack.setOnClickListener(this);
			btnForward.setOnClickListener(this);
			btnBookmark.setOnClickListener(this);
			
			btnFullScreen.setOnClickListener(this);
			btnMinimize.setOnClickListener(this);
			btnShare.setOnClickListener(this);
			btnDownload.setOnClickListener(this);
			btn_reload.setOnClickListener(this);

			// The full-screen preference chooses which control bar starts visible: the small
			// minimize bar or the full bottom toolbar.
			if (mPreferences.getFullScreenView()) {
				ll_minimize_screen.setVisibility(View.VISIBLE);
				ll_controll_bottom.setVisibility(View.GONE);
			} else {
				ll_controll_bottom.setVisibility(View.VISIBLE);
				ll_minimize_screen.setVisibility(View.GONE);
			}

			fram = (FrameLayout) v.findViewById(R.id.webView1);
			mCustomViewContainer = (FrameLayout) v.findViewById(R.id.fullscreen_custom_content);

			// The HTML5WebView is placed into the frame through its own layout, and the tag
			// "webview" is what onTouch checks to recognise it.
			browser = new HTML5WebView(getActivity());
			browser.setTag("webview");
			fram.addView(browser.getLayout());
			browser.requestFocusFromTouch();
			browser.setOnTouchListener(this);

			browser.getSettings().setJavaScriptEnabled(true);

			browser.setWebViewClient(new MyBrowser());
			mWebChromeClient = new MyWebChromeClient();
			browser.setWebChromeClient(mWebChromeClient);

			// Work that may be slow runs on a background thread, but loading or restoring the
			// WebView is posted back to the UI thread, because WebView calls must be made there.
			// The managers and lists are set only after the load is posted, so early page events
			// may still see them as null.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						System.out.println("Fragment_Browser doInBackground");
						// a start url may come from the arguments or from the settings screen

						if (getArguments() != null) {

							try {
								if (getArguments().getString("url") != null) {
									String value = getArguments().getString("url");
									webViewBundle = null;
									defaultUrl = value;
								}
								// A URL left by the settings screen wins over the "url" argument,
								// because it is checked second; it is then cleared to "" so it is
								// used once only.
								if (Fragment_Setting.url != null
										&& !Fragment_Setting.url.equalsIgnoreCase("")) {

									webViewBundle = null;
									defaultUrl = Fragment_Setting.url;
									System.out.println("Fragment_Setting.url-> " + Fragment_Setting.url);
									Fragment_Setting.url = "";
								}
							} catch (Exception e) {
								defaultUrl = mPreferences.getHomepage();
							}
						}

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// When no start URL was found, the stored homepage is used; a
								// non-empty saved bundle takes precedence over either and restores
								// the previous history.
								if (defaultUrl.equalsIgnoreCase("")) {
									defaultUrl = mPreferences.getHomepage();
								}
								if (webViewBundle != null && !webViewBundle.isEmpty()) {

									browser.restoreState(webViewBundle);
								} else {

									System.out.println("Loading URL--> " + defaultUrl);
									// loading the start url.
									browser.loadUrl(defaultUrl);
								}
							}
						});

						mBookmarkManager = BookmarkManager.getInstance(getActivity());
						mHistoryManager = HistoryManager.getInstance(getActivity());
						mHistoryList = mHistoryManager.getHistory(true);
						// Runs the system bookmark query here, off the UI thread, and caches the
						// result for isSystemBrowserAvailable.
						mSystemBrowser = getSystemBrowser();

						mHistoryDatabase = HistoryDatabase.getInstance(getActivity());
						mBookmarkList = mBookmarkManager.getBookmarks(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();
			edt_toolbar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only the IME Go action opens the typed text; other editor actions return
					// false and are left to the default handling.
					if (actionId == EditorInfo.IME_ACTION_GO) {
						
						open();
						return true;
					}
					return false;
				}
			});

		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	

	@SuppressLint("NewApi")
	private void startDownloadService(String url, String folder) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), DownloadService.class);
		getActivity().startService(intent);
		startDownload(url, folder);
	}

	@SuppressLint("NewApi")
	private void startDownload(String url, String folder) {
		Uri srcUri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(srcUri);
		// The file goes to the app's external files directory under the given folder, with an
		// empty file name passed on to the request.
		request.setDestinationInExternalFilesDir(getActivity(), folder, "");
		mDownloadManager.enqueue(request);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();
		got_video = false;
		browser.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A new bundle is made on each pause, and saveState runs before the WebView is paused, so
		// the history is captured while the view is still active.
		webViewBundle = new Bundle();
		browser.saveState(webViewBundle);
		browser.onPause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent m) {

		// Flags a touch on the WebView; returning false leaves the event to the WebView so
		// scrolling and taps still work.
		if (v.getTag().equals("webview") && m.getAction() == MotionEvent.ACTION_DOWN) {
			isWebClick = true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnReload:
			// Reload loads defaultUrl, which onPageStarted keeps equal to the current page.
			browser.loadUrl(defaultUrl);
			break;
		case R.id.btnBack:
			// Going back drops the detected media link and resets the download icon, since that
			// link belongs to the page being left.
			str_url.clear();
			btnDownload.setImageResource(R.drawable.download_normal);
			if (browser.canGoBack()) {
				browser.goBack();
			}

			break;
		case R.id.btnForward:
			if (browser.canGoForward()) {
				browser.goForward();
			}
			break;

		case R.id.btnBookmark:

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())

			.setTitle("Select").setItems(R.array.select_bookmark_option, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Indexes follow R.array.select_bookmark_option: add a bookmark, show
					// bookmarks (request 11, whose URL result is loaded in onActivityResult), or
					// make the current static URL the homepage.
					switch (which) {
					case 0:
						Intent add_book_mark_intent = new Intent(getActivity(), Activity_SaveBookmark.class);
						startActivity(add_book_mark_intent);
						break;
					case 1:
						Intent show_book_mark_intent = new Intent(getActivity(), Activity_ShowBookmark.class);
						startActivityForResult(show_book_mark_intent, 11);
						break;
					case 2:
						mPreferences.setHomepage(Fragment_Browser.getUrl());
						break;
					default:
						break;
					}
				}

			});

			builder.show();
			break;
		case R.id.btnDownload:

			if (str_url.size() > 0) {
				// running_download counts every row in the downloads table, so with 4 rows the
				// save screen opens and with 5 the limit dialog is shown; file_id -1 is passed for
				// a new download.
				if (running_download() < 5) {

					Intent intent = new Intent(getActivity(), Activity_Store_Video.class);
					intent.putExtra("url", str_url.get(0));
					intent.putExtra("file_id", -1);
					startActivityForResult(intent, 18);
				} else {
					new AlertDialog.Builder(getActivity()).setTitle("Sorry but..")
							.setMessage("Application will allow upto 5 donwloads")

							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			} else {

				// With no detected link, the info dialog opens as request 21 unless its preference
				// is already set; onActivityResult stores the user's choice.
				if (!mPreferences.getFBDDialog()) {
					Intent i = new Intent(getActivity(), Activity_Dialog.class);
					i.putExtra("title", "");
					i.putExtra("message", getResources().getString(R.string.fbd_dialog_msg));
					i.putExtra("str_btn1", getResources().getString(R.string.fbd_dialog_btn1));
					i.putExtra("str_btn2", getResources().getString(R.string.fbd_dialog_btn2));
					startActivityForResult(i, 21);
				}

			}
			break;

		case R.id.btnShare:

			AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity())

			.setTitle("Select Option").setItems(R.array.select_home_share_option, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Indexes follow R.array.select_home_share_option: email share, SMS share,
					// copy URL, and report an issue by email.
					switch (which) {
					case 0:

						StringBuilder email_subjct = new StringBuilder(
								"I want to share a link with you!");

						Intent email_intent = Utils.newEmailIntent(getActivity(), "", email_subjct.toString(),
								share_link_message().toString(), "");
						try {
							startActivity(Intent.createChooser(email_intent, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(getActivity(), "There are no email clients installed.",
									Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();


						break;

					case 1:

						// The SMS body joins the page URL with a store link made from the app_url
						// string followed by the package name.
						String s = getUrl() + "\n\n";
						String s1 = "Android - " + getActivity().getResources().getString(R.string.app_url)
								+ getActivity().getPackageName();

						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.setData(Uri.parse("sms:"));
						sendIntent.putExtra(
								"sms_body",
								"Thought you would be interested in this link:\n\n" + s
										+ "Shared by SuperFast Web DL - Super fast Web Downloader for Android.\n\n Download videos in seconds, not minutes!\n\n"
										+ s1);
						
						startActivity(sendIntent);

						dialog.dismiss();

						break;

					case 2:
						Utils.copyString(getActivity(), getUrl());
						dialog.dismiss();
						break;
					case 3:

						StringBuilder report_email_subject = new StringBuilder("Issue with this page");
						String s2 = "<a href=\"" + getUrl() + "\">" + getUrl() + "</a><br/><br/>";
						Intent report_intent = Utils.newEmailIntent(getActivity(), getResources().getString(R.string.support_email),
								report_email_subject.toString(),
								"I have an issue with the web page below:<br/>" + s2
										+ "Describe the issue:<br/>" + "**Please describe in detail with the issue you are facing, for example is there a specific video that doesn't play?**",
								"");
						try {
							startActivity(Intent.createChooser(report_intent, "Send mail..."));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(getActivity(), "There are no email clients installed.",
									Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
						break;

					default:
						break;
					}
				}

			});

			builder1.show();

			break;
		// Full screen and minimize store the chosen mode in preferences, so onCreateView opens
		// with the same control bar next time.
		case R.id.btnFullScreen:
			ll_minimize_screen.setVisibility(View.VISIBLE);
			ll_controll_bottom.setVisibility(View.GONE);
			mPreferences.setFullScreenView(true);

			toggleFullScreen(true);

			break;
		case R.id.btnMinimize:

			ll_controll_bottom.setVisibility(View.VISIBLE);
			ll_minimize_screen.setVisibility(View.GONE);
			btnMinimize.setImageResource(R.drawable.fix_size);
			mPreferences.setFullScreenView(false);

			toggleFullScreen(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The bookmark list answers with result code 11 and another screen with 15; both carry the
		// page to open in the "url" extra.
		if (resultCode == 11) {
			browser.loadUrl(data.getExtras().getString("url"));
		}
		if (resultCode == 15) {
			browser.loadUrl(data.getExtras().getString("url"));
		}
		// Result 18 comes from the save screen: if the file was downloaded, the badges are
		// refreshed; otherwise the returned URL becomes the detected link so the download button
		// can offer it again.
		if (resultCode == 18) {
			got_video = false;
			if (data.getExtras().getBoolean("is_downloaded")) {
				btnDownload.setImageResource(R.drawable.download_hover);
				Activity_Home.update_badge(getActivity());
				Utils.update_badge(getActivity());
			} else {

				str_url.clear();
				str_url.add(data.getExtras().getString("url"));
				btnDownload.setImageResource(R.drawable.download_hover);
			}
		}
		// Request 21 is the info dialog: result 13 sets the preference so the dialog is not shown
		// again, 14 clears it.
		if (requestCode == 21) {
			if (resultCode == 13) {
				mPreferences.setFBDDialog(true);
			}
			if (resultCode == 14) {
				mPreferences.setFBDDialog(false);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key and value into the saved state before the superclass call, so the
		// bundle is never empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public void open() {
		try {
			String url = edt_toolbar.getText().toString().trim();
			if (!url.equals("")) {
				// The pattern allows lowercase letters, digits and hyphens in each host label and
				// needs at least one dot, so "Example.com" or a single word goes to search.
				String URL_REGEX = "^((https?|ftp)://|(www|ftp)\\.)?[a-z0-9-]+(\\.[a-z0-9-]+)+([/?].*)?$";
				Pattern p = Pattern.compile(URL_REGEX);
				Matcher m = p.matcher(url);
				if (m.find()) {
					if (!url.startsWith("http:") && !url.startsWith("https:")) {
						browser.loadUrl("http://" + url);
					} else {
						browser.loadUrl(url);
					}
				} else {
					// anything that doesn't look like an address is searched for
					String query = Uri.encode(url);
					browser.loadUrl("https://www.google.co.in/search?site=&oq=" + query + "&aqs=mobile-gws-lite..&q="
							+ query);
				}
			} else {
				Toast.makeText(getActivity(), "Please enter a valid url.", Toast.LENGTH_SHORT).show();
			}
			// The keyboard is hidden after every attempt, including the empty-input toast.
			Utils.hideKeyboard(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class MyBrowser extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			try {
				isWebClick = false;
				got_video = false;
				host = Uri.parse(url).getHost();
				if (url.contains("m.youtube.com") || url.contains("soundcloud.com") || url.contains("vimeo.com")) {
					
					browser.onPause();

					new AlertDialog.Builder(getActivity())
							.setTitle(getActivity().getString(R.string.video_alert_title))
							.setMessage(getActivity().getString(R.string.video_alert_message))

							.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									browser.onResume();
								}
							}).show();
				}
				if (!isVideo(url)) {
					return false;
				}

				browser.stopLoading();
				got_video = true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			try {

				download_url = url;
				show_dialog(download_url);
			} catch (Exception e) {

			}

			return false;

		}

		@Override
		public void onLoadResource(WebView view, String url) {

			try {
				if (url != null) {

					if (isVideo(url)) {

						str_url.clear();
						str_url.add(url);
						if (!got_video) {

							got_video = true;
							download_url = url;
							if (!host.contains("xhamster")) {
								show_dialog(url);
							} else {
								if (url.contains("event=video_play_click"))
									show_dialog(url);
							}
						} else {

							if (host.contains("xhamster"))
								show_dialog(url);

						}
						// After a clear and one add the list has exactly one entry, so the
						// download icon is always highlighted at this point.
						if (str_url.size() > 0 && str_url.size() < 2) {
							btnDownload.setImageResource(R.drawable.download_hover);
						}

					}
					if (is_toggle_view) {
						browser.clearHistory();
					}

					if (browser.canGoBack() && !is_toggle_view) {
						btnBack.setImageResource(R.drawable.back_active);
						btnBack.setClickable(true);
					} else {
						btnBack.setImageResource(R.drawable.back);
						btnBack.setClickable(false);
					}

					if (browser.canGoForward() && !is_toggle_view) {
						btnForward.setImageResource(R.drawable.forward_active);
						btnForward.setClickable(true);
					} else {
						btnForward.setImageResource(R.drawable.forward);
						btnForward.setClickable(false);
					}

					view.getTitle();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		/**
		 * After each page load, the page is fetched a second time with Jsoup on a background
		 * thread and scanned for video links. This request is separate from the WebView and
		 * carries none of its cookies. The loops run links, then link tags, then src attributes,
		 * and the last match found replaces the list, on the UI thread.
		 */
		@Override
		public void onPageFinished(WebView view, final String url) {
			try {
				UrlValidator urlValidator = new UrlValidator();

				if (urlValidator.isValid(url)) {
					if (url.startsWith("http://") || url.startsWith("https://")) {

						new AsyncTask<Void, Void, Void>() {
							String found;

							@Override
							protected Void doInBackground(Void... params) {
								try {
									// Connect to the web site
									Document doc = Jsoup.connect(url).get();

									Elements links = doc.select("a[href]");
									Elements media = doc.select("[src]");
									Elements imports = doc.select("link[href]");

									for (Element link : links) {

										if (isVideo(link.attr("href"))) {
											found = link.attr("href");

										}

									}
									for (Element link : imports) {

										if (isVideo(link.attr("href"))) {
											found = link.attr("href");

										}

									}

									for (Element src : media) {

										if (isVideo(src.attr("src"))) {
											found = src.attr("src");

										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// onPostExecute runs on the UI thread, which is required for
								// touching the button image and str_url.
								if (found != null) {
									str_url.clear();
									str_url.add(found);
								}
								if (str_url.size() > 0 && str_url.size() < 2) {
									btnDownload.setImageResource(R.drawable.download_hover);
								}
							}

						}.execute();
					}

				}

				// The static URL, title and favicon are updated even when the URL fails
				// validation, so getUrl always reports the last finished page.
				setUrl(url);
				setTitle(view.getTitle());
				try {
					// A page without a favicon gets the app icon; see setFavIcon.
					setFavIcon(view.getFavicon());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (is_toggle_view) {

					browser.clearHistory();
					is_toggle_view = false;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			try {
				btnDownload.setImageResource(R.drawable.download_normal);
				str_url.clear();
				
				
				if (!mPreferences.isProVersion()) {
					if(url.contains("m.youtube.com")|| url.contains("youtube.com")){
						Activity_Home.toggle_advertisement(true);
						
					}else Activity_Home.toggle_advertisement(false);
				}

				if (!mPreferences.getIncognitoCookiesEnabled()) {
					addItemToHistory(view.getTitle(), url);
				}

				defaultUrl = url;
				edt_toolbar.setText(url);
				setUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Static so hideCustomView can reach the client without an instance; it holds the client of
	 * the most recently created view.
	 */
	static MyWebChromeClient mWebChromeClient;

	private class MyWebChromeClient extends WebChromeClient {
		private MyWebChromeClient() {
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			if (mCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				mCustomView = view;
				browser.setVisibility(View.GONE);
				mCustomViewContainer.setVisibility(View.VISIBLE);
				mCustomViewContainer.addView(view);
				customViewCallback = callback;
				toggleFullScreen(true);
			}
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Reverses onShowCustomView: the view is removed and the page is told through the
			// stored callback before mCustomView is cleared, then the chrome and WebView are shown
			// again and the WebView takes focus.
			if (mCustomView != null) {
				mCustomViewContainer.setVisibility(View.GONE);
				mCustomView.setVisibility(View.GONE);
				mCustomViewContainer.removeView(mCustomView);
				customViewCallback.onCustomViewHidden();
				mCustomView = null;
				toggleFullScreen(false);
				browser.setVisibility(View.VISIBLE);
				browser.requestFocus();
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			try {
				getActivity().setTitle(title);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			mProgressBar.setProgress(newProgress);
			if (newProgress == 100) {
				mProgressBar.setVisibility(View.GONE);

				btnBookmark.setEnabled(true);

			} else {
				mProgressBar.setVisibility(View.VISIBLE);

				btnBookmark.setEnabled(false);
			}
		}
	}

	public static boolean inCustomView() {
		return (mCustomView != null);
	}

	/**
	 * Relies on mWebChromeClient having been set by onCreateView; calling it before then throws a
	 * NullPointerException.
	 */
	public static void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaves full-screen video when the fragment stops, so the custom view is not left
		// attached.
		if (inCustomView()) {
			hideCustomView();
		}
	}

	/**
	 * Shows a bottom-anchored menu for a detected media URL. Whether the current page's static URL
	 * contains the mobile social site name checked here picks a shorter menu (download, share,
	 * copy) or the full one (download, play, share, copy). Cancelling resets got_video so the next
	 * media resource can prompt again.
	 */
	void show_dialog(final String url) {

		try {

			if (Uri.parse(Fragment_Browser.url).toString().contains("m.facebook.com")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())

				.setTitle("Select").setItems(R.array.select_video_option1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							if (running_download() < 5) {
								Intent intent = new Intent(getActivity(), Activity_Store_Video.class);
								intent.putExtra("url", url);
								intent.putExtra("file_id", -1);
								startActivityForResult(intent, 18);
								dialog.dismiss();

							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle("Sorry but..")
										.setMessage("Application will allow upto 5 donwloads")
										.setPositiveButton("Ok",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).show();
							}

							break;

						case 1:
							StringBuilder email_subjct = new StringBuilder("I want to share a link with you!");

							Intent email_intent = Utils.newEmailIntent(getActivity(), "",
									email_subjct.toString(), share_link_message().toString(), "");
							try {
								startActivity(Intent.createChooser(email_intent, "Send mail..."));
							} catch (android.content.ActivityNotFoundException ex) {
								Toast.makeText(getActivity(), "There are no email clients installed.",
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
							break;

						case 2:
							Utils.copyString(getActivity(), getUrl());
							dialog.dismiss();
							break;

						default:
							break;
						}
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						got_video = false;
					}
				});

				final AlertDialog ad = builder.create();

				ad.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

				ad.setCanceledOnTouchOutside(true);

				ad.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())

				.setTitle("Select").setItems(R.array.select_video_option, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							if (running_download() < 5) {
								Intent intent = new Intent(getActivity(), Activity_Store_Video.class);
								intent.putExtra("url", url);
								intent.putExtra("file_id", -1);
								startActivityForResult(intent, 18);
								dialog.dismiss();

							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle("Sorry but..")
										.setMessage("Application will allow upto 5 donwloads")
										.setPositiveButton("Ok",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												}).show();
							}

							break;

						case 1:
							// Plays the media URL directly in the app's player and stops the page
							// load.
							Intent intent = new Intent(getActivity().getApplicationContext(), VideoViewSubtitle.class);
							intent.putExtra("URL", url);
							intent.putExtra("isURL", true);
							startActivity(intent);
							browser.stopLoading();
							break;

						case 2:

							StringBuilder email_subjct = new StringBuilder("I want to share a link with you!");

							Intent email_intent = Utils.newEmailIntent(getActivity(), "",
									email_subjct.toString(), share_link_message().toString(), "");
							try {
								startActivity(Intent.createChooser(email_intent, "Send mail..."));
							} catch (android.content.ActivityNotFoundException ex) {
								Toast.makeText(getActivity(), "There are no email clients installed.",
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();

							break;

						case 3:
							Utils.copyString(getActivity(), getUrl());
							dialog.dismiss();
							break;

						default:
							break;
						}
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						got_video = false;
					}
				});

				final AlertDialog ad = builder.create();

				ad.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

				ad.setCanceledOnTouchOutside(true);

				ad.show();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds an HTML email body with the current static URL as a link, followed by the store link
	 * made from the app_url string and the package name.
	 */
	private StringBuilder share_link_message() {
		StringBuilder email_body = new StringBuilder();
		email_body.append("Thought you would be interested in this link:<br/>");
		email_body.append("<a href=\"" + getUrl() + "\">" + getUrl() + "</a><br/><br/>");

		email_body.append("<br>Shared by SuperFast Web DL - Super fast Web Downloader for Android.<br/>Download videos in seconds, not minutes!<br/><br/>");
		email_body.append("Android - <a href=\""
				+ getActivity().getResources().getString(R.string.app_url) + getActivity().getPackageName() + "\">"
				+ getActivity().getResources().getString(R.string.app_url)
				+ getActivity().getPackageName() + "</a><br/><br/>");

		return email_body;
	}

	/**
	 * Counts every row returned by fetchAllDownloads, whatever its state, and returns 0 if opening
	 * or querying the database throws; callers allow a new download while the count is below 5.
	 * The adapter is not closed here, only the cursor.
	 */
	private int running_download() {
		int result = 0;
		try {
			DownloadsDbAdapter dbAdapter = new DownloadsDbAdapter(getActivity());
			dbAdapter.open();

			Cursor mCursor = dbAdapter.fetchAllDownloads();
			result = mCursor.getCount();
			mCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void addItemToHistory(String title, String url) {
		Runnable update = new Runnable() {
			public void run() {
				try {
					if (mHistoryDatabase == null) {
						mHistoryDatabase = HistoryDatabase.getInstance(getActivity());
					}

					mHistoryDatabase.visitHistoryItem(url, title);

					HistoryItem history = new HistoryItem(url, title);

					// Timestamps use the device's default time zone in a sortable year-first
					// format.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String currentDateandTime = sdf.format(new Date());
					history.setDateTime(currentDateandTime);
					if (mHistoryManager.addHistory(history)) {
						mHistoryList.add(history);
					}
				} catch (IllegalStateException e) {
					Log.e("", "IllegalStateException in updateHistory");
				} catch (NullPointerException e) {
					Log.e("", "NullPointerException in updateHistory");
				} catch (android.database.sqlite.SQLiteException e) {
					Log.e("", "SQLiteException in updateHistory");
				}
			}
		};
		if (url != null && !url.startsWith("file://")) {
			new Thread(update).start();

		}
	}

	boolean isVideo(String url) {
		boolean result = false;
		boolean contains = false;
		if (!url.equalsIgnoreCase("")) {

			for (String string : Constants.EXTENSIONS) {
				if (url.contains(string)) {
					contains = true;
					break;
				}
			}

			String extension;
			try {
				// The extension includes its dot; a URL without any dot makes substring(-1) throw,
				// and the catch returns false.
				extension = url.substring(url.lastIndexOf("."));
				if (!Arrays.asList(Constants.EXTENSIONS).contains(extension) && !contains) {
				} else if (!url.contains("vimeo") && !url.contains("youtube") && !url.contains("soundcloud")) {
					if (url.startsWith("http://") || url.startsWith("https://")) {
						Log.e("URL", url);
						contentType = getMimeType(url);
						Log.e("getMimeType==== >>> ", getMimeType(url));
						// When no MIME type is found, getMimeType returns null and startsWith
						// throws; the empty catch then leaves the result false.
						if (contentType.startsWith("video/") || contentType.equalsIgnoreCase("application/pdf")
								|| contentType.equalsIgnoreCase("application/msword")) {
							result = true;
						}
					}
				}

			} catch (Exception e) {
			}

		}
		return result;
	}

	/**
	 * Treats the device as having a system browser when the bookmarks provider returns a cursor; a
	 * null cursor or a caught exception means false. The result is also stored in preferences.
	 */
	public boolean getSystemBrowser() {
		boolean browserFlag;
		Cursor c = null;

		String[] columns = new String[] { Browser.BookmarkColumns.URL, Browser.BookmarkColumns.TITLE };
		try {
			Uri bookmarks = Browser.BOOKMARKS_URI;
			c = getActivity().getContentResolver().query(bookmarks, columns, null, null, null);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		browserFlag = c != null;
		if (c != null) {
			c.close();
		}

		mPreferences.setSystemBrowserPresent(browserFlag);

		return browserFlag;
	}

	public boolean isSystemBrowserAvailable() {
		return mSystemBrowser;
	}

	public void setUrl(String url) {
		Fragment_Browser.url = url;
	}

	public void setTitle(String title) {
		Fragment_Browser.title = title;
	}

	/**
	 * A null favicon is replaced with the app icon, so getFavIcon returns a bitmap once a page has
	 * finished.
	 */
	public void setFavIcon(Bitmap FavIcon) {
		if (FavIcon == null) {
			favicon = BitmapFactory.decodeResource(getActivity().getResources(), R.mipmap.app_icon);
		} else {
			favicon = FavIcon;
		}
	}

	public static String getUrl() {
		return url;
	}

	public static Bitmap getFavIcon() {
		return favicon;
	}

	public static String getTitle() {
		return title;
	}

	/**
	 * Orders bookmarks by title without regard to case, using the default locale; a null title
	 * throws.
	 */
	public class SortIgnoreCase implements Comparator<BookmarkItem> {
		@Override
		public int compare(BookmarkItem o1, BookmarkItem o2) {
			return o1.getTitle().toLowerCase(Locale.getDefault())
					.compareTo(o2.getTitle().toLowerCase(Locale.getDefault()));
		}
	}

	/**
	 * Hides or shows the activity's tabs, the bottom view and the toolbar together. Entering full
	 * screen passes true to toggle_advertisement, while leaving passes the pro-version flag.
	 */
	void toggleFullScreen(boolean goFullScreen) {
		Activity_Home.toggle_tab(getActivity(), goFullScreen);
		if (goFullScreen) {
			bottom_view.setVisibility(View.GONE);
			ll_controll_bottom.setVisibility(View.GONE);
			Activity_Home.toggle_advertisement(goFullScreen);
		} else {
			bottom_view.setVisibility(View.VISIBLE);
			ll_controll_bottom.setVisibility(View.VISIBLE);
			Activity_Home.toggle_advertisement(mPreferences.isProVersion());
		}
	}

	/**
	 * Returns null when no extension is found or MimeTypeMap has no type for it.
	 */
	public static String getMimeType(String url) {
		String type = null;

		String extension = getFileExtensionFromUrl(url);

		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		return type;
	}

	public static String getFileExtensionFromUrl(String url) {

		if (!TextUtils.isEmpty(url)) {

			int fragment = url.lastIndexOf('#');

			if (fragment > 0) {

				url = url.substring(0, fragment);

			}

			int query = url.lastIndexOf('?');

			if (query > 0) {

				url = url.substring(0, query);

			}

			int filenamePos = url.lastIndexOf('/');

			String filename = (0 <= filenamePos) ? url.substring(filenamePos + 1) : url;

			// if the filename contains special characters, we don't
			// consider it valid for our matching purposes:
			if (!filename.isEmpty() && Pattern.matches("[a-zA-Z_0-9\\.\\-\\(\\)\\%\\+\\-]+", filename)) {

				int dotPos = filename.lastIndexOf('.');

				if (0 <= dotPos) {

					return filename.substring(dotPos + 1);

				}

			}

		}

		return "";

	}

	/**
	 * Reads a URL's Content-Type header on a background thread.
	 */
	class GetContentType extends AsyncTask<Void, Void, String> {

		String video_url = "";

		public GetContentType(String url) {
			this.video_url = url;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... voids) {
			String contentType = "";
			try {

				// Opening the connection and reading the header performs the request; the result
				// is null when the server sends no Content-Type, and "" when the URL is malformed
				// or the request fails.
				contentType = new URL(video_url).openConnection().getHeaderField("Content-Type");

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return contentType;
		}

	}
}
