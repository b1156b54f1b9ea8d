/*
 * Runs the app's main screen: a bottom tab bar of browser, downloads, library, playlist and
 * settings fragments, a banner ad, and an in-app billing check for the pro upgrade. The pro flag
 * lives in PreferenceManager; the billing listeners and onResume read or write it and then call
 * toggle_advertisement to show or hide the ad. On first creation a chain of background tasks loads
 * saved download records, then runs App.initDB, then starts DownloaderService. Static fields let
 * other classes call toggle_tab, update_badge and toggle_advertisement, so onCreate must already
 * have set mTabHost, badge and mAdView.
 */
package com.lanvaria.superfastwebdl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lanvaria.superfastwebdl.browser.Fragment_Browser;
import com.lanvaria.superfastwebdl.database.BrowserApp;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.database.Utils;
import com.lanvaria.superfastwebdl.downloader.App;
import com.lanvaria.superfastwebdl.downloader.DownloaderService;
import com.lanvaria.superfastwebdl.downloader.DownloadsDbAdapter;
import com.lanvaria.superfastwebdl.downloader.DownloadsList;
import com.lanvaria.superfastwebdl.downloads.providers.DownloadManager;
import com.lanvaria.superfastwebdl.inapp.IabHelper;
import com.lanvaria.superfastwebdl.inapp.IabResult;
import com.lanvaria.superfastwebdl.inapp.Inventory;
import com.lanvaria.superfastwebdl.inapp.Purchase;
import com.lanvaria.superfastwebdl.media_lib.Fragment_Media_Library;
import com.lanvaria.superfastwebdl.playlist.Fragment_Play_List;
import com.lanvaria.superfastwebdl.settings.Fragment_Setting;

import io.vov.vitamio.Vitamio;

public class Activity_Home extends FragmentActivity
{

	/**
	 * Static so that toggle_tab can reach the tab bar without an activity instance; it holds
	 * whichever activity last ran onCreate.
	 */
	private static FragmentTabHost	mTabHost;
	TabWidget						tabs;
	/**
	 * Reused by each update_badge call and closed at the end of it, so it never stays open between
	 * calls.
	 */
	private static Cursor								mCursor;
	static DownloadManager.Query						baseQuery;
	/**
	 * Set by onDestroy and never reset to true elsewhere here; while the process lives, a
	 * recreated activity sees true and skips the startup loading chain.
	 */
	public static boolean								destroy		= false;
	public static AdView								mAdView;
	static BadgeView									badge;
	static AdRequest									adRequest;
	static DownloadManager								mDownloadManager;
	private PreferenceManager							mPref;
	/**
	 * Cached in onResume; ads and the badge are only refreshed while the screen is on.
	 */
	static boolean										is_screen_on;
	PowerManager										pm;
	/**
	 * Exit-hint popup built by setup_backpress; onBackPressed uses it without a null check, so
	 * setup_backpress must run in onCreate first.
	 */
	private PopupWindow									pwindo;
	private View										v;

	IabHelper											mHelper;
	static final int									RC_REQUEST	= 10001;
	private String										TAG			= "Activity Home";
	/**
	 * Only written by the billing listeners; the lasting pro state is what they store through
	 * mPref.
	 */
	boolean												mIsPremium	= false;
	/**
	 * True during the 4-second window after a first back press; a second press in that window
	 * exits.
	 */
	private boolean										doubleBackToExitPressedOnce;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener							mGotInventoryListener		= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{

			// onDestroy disposes the helper and sets it to null, so a result arriving after that
			// is ignored.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure())
			{
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d("", "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase(getResources().getString(R.string.in_app_sku));
			// Premium only if a purchase for the configured SKU exists; with no purchase, the
			// stored pro flag is set back to false and the ad is shown.
			mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase));
			Log.d(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
			if (mIsPremium)
			{
				mPref.setProVersion(true);
				toggle_advertisement(true);

			}
			else
			{
				mPref.setProVersion(false);
				toggle_advertisement(false);
			}

			Log.d("", "Initial inventory query finished; enabling main UI.");
		}
	};
	/**
	 * Shared by the startup tasks and setWaitScreen, so whichever last showed a dialog is the one
	 * later dismissed.
	 */
	ProgressDialog														pro			= null;

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener								mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener()
																									{
																										public void onIabPurchaseFinished(
																												IabResult result,
																												Purchase purchase)
																										{
																											Log.d("",
																													"Purchase finished: "
																															+ result
																															+ ", purchase: "
																															+ purchase);

																											// Helper disposed in onDestroy; drop the result.
																											if (mHelper == null) return;

																											// Every failing path hides the wait screen before
																											// returning, so the user is not left behind a
																											// dialog.
																											if (result.isFailure())
																											{
																												complain("Error purchasing: "
																														+ result);
																												setWaitScreen(false);
																												return;
																											}
																											if (!verifyDeveloperPayload(purchase))
																											{
																												complain("Error purchasing. Authenticity verification failed.");
																												setWaitScreen(false);
																												return;
																											}

																											Log.d(TAG,
																													"Purchase successful.");

																											// A successful purchase of any other SKU is logged
																											// but changes nothing and leaves the wait screen up.
																											if (purchase.getSku()
																													.equals(getResources()
																															.getString(R.string.in_app_sku)))
																											{
																												// bought the premium
																												// upgrade!
																												Log.d("",
																														"Purchase is premium upgrade. Congratulating user.");
																												alert("Thank you for upgrading to PRO version!");
																												mIsPremium = true;
																												mPref.setProVersion(true);
																												toggle_advertisement(true);
																												setWaitScreen(false);
																											}
																										}
																									};
	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener									mConsumeFinishedListener	= new IabHelper.OnConsumeFinishedListener()
																									{
																										public void onConsumeFinished(
																												Purchase purchase,
																												IabResult result)
																										{
																											Log.d(TAG,
																													"Consumption finished. Purchase: "
																															+ purchase
																															+ ", result: "
																															+ result);

																											// if we were disposed of in the
																											// meantime, quit.
																											if (mHelper == null) return;

																											// Success here is treated like the premium purchase:
																											// stored pro flag on, ad hidden.
																											if (result.isSuccess())
																											{
																												alert("Updated to pro version");
																												mPref.setProVersion(true);
																												toggle_advertisement(true);

																											}
																											else
																											{
																												complain("Error while consuming: "
																														+ result);
																											}
																											setWaitScreen(false);
																											Log.d("",
																													"End consumption flow.");
																										}
																									};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout must supply the tab host, the real tab content area and the ad view looked up
		// below.
		setContentView(R.layout.bottom_tabs);
		mPref = PreferenceManager.getInstance();

		mAdView = (AdView) findViewById(R.id.adView);

		// init tab
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// Must precede init_tab, which adds tabs to this host.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		Utils.read_db(getContentResolver(), getPackageName());

		// init tab
		init_tab();

		// Runs after init_tab, because the download extra switches to tab 1, which must already
		// exist.
		processIntent(getIntent());

		setup_backpress();

		mHelper = new IabHelper(this, getResources().getString(R.string.in_app_base64));

		// When pro is already stored, billing is not queried at all and the ad is simply hidden.
		if (!mPref.isProVersion())
		{
			init_inapp();
		}
		else
			toggle_advertisement(mPref.isProVersion());

		mDownloadManager = new DownloadManager(getContentResolver(), getPackageName());

		mDownloadManager.setAccessAllDownloads(true);

		// set badge of download tab
		tabs = mTabHost.getTabWidget();
		// Index 1 is the Downloads tab as added by init_tab; its indicator's second child, taken
		// here as a TextView, is where the badge attaches.
		ViewGroup vg = (ViewGroup) tabs.getChildTabViewAt(1);

		TextView txtCount = (TextView) vg.getChildAt(1);

		txtCount.setVisibility(View.VISIBLE);

		badge = new BadgeView(Activity_Home.this, txtCount);

		Log.e("App Info size", App.infos.size() + "destroy : " + destroy);

		// Vitamio check runs off the main thread; its result is not used.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params)
			{
				Vitamio.isInitialized(Activity_Home.this);
				return null;
			}
		}.execute();

		// Only the first creation in a process loads downloads; after onDestroy this static flag
		// is true and the chain is skipped.
		if (destroy == true)
		{
		}
		else
		{
			destroy = false;

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected void onPreExecute()
				{
					// Blocks the UI with a dialog while records load; pro holds it for
					// onPostExecute.
					pro = ProgressDialog.show(Activity_Home.this, "", "Loading..");
				}

				@Override
				protected Void doInBackground(Void... params)
				{

					DownloadsDbAdapter dbAdapter = new DownloadsDbAdapter(Activity_Home.this);
					dbAdapter.open();

					Cursor c = dbAdapter.fetchAllDownloads();
					if (c != null)
					{
						// With no rows the cursor is closed and the task ends early; onPostExecute
						// still runs, so the rest of the chain continues.
						if (c.getCount() > 0)
						{

						}
						else
						{
							c.close();
							return null;
						}
						int iFileName = c.getColumnIndex("name");

						// Each stored file name is passed to App.SaveFileData one by one.
						for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
						{
							String fileName = c.getString(iFileName);
							App.SaveFileData(fileName, getApplicationContext());

						}
						c.close();
					}

					return null;
				}

				protected void onPostExecute(Void result)
				{
					pro.dismiss();

					// Nested so App.initDB starts only after every SaveFileData call has finished.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute()
						{
							pro = ProgressDialog.show(Activity_Home.this, "", "Loading..");
						}

						@Override
						protected Void doInBackground(Void... params)
						{
							App.initDB(getApplicationContext());
							return null;
						}

						protected void onPostExecute(Void result)
						{
							if (pro != null && pro.isShowing())
							{
								pro.dismiss();
							}

							// The downloader service starts last, after both loading steps are
							// done.
							startService(new Intent(Activity_Home.this, DownloaderService.class));
						};

					}.execute();

				};

			}.execute();
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Check, is user rated the app or not
		if (Activity_RateApp.rate_app_click && mPref.isProVersion())
		{
			Activity_RateApp.rate_app_click = false;
			Toast.makeText(this, "You are upgraded to PRO version!", Toast.LENGTH_SHORT).show();
		}

		// Ads and the badge are refreshed only when the screen is on.
		is_screen_on = Utils.isScreenOn(getApplicationContext());

		if (is_screen_on)
		{
			toggle_advertisement(mPref.isProVersion());
			update_badge(this);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Static, so it outlives this instance and blocks the loading chain on recreation.
		destroy = true;

		// Nulling the helper is what the billing callbacks test to detect disposal.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the settings fragment when its billing helper exists
		if (Fragment_Setting.mHelper == null)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			// Looked up by the tag given in init_tab; if that fragment is not present the result
			// is dropped.
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("Settings");
			if (fragment != null)
			{
				((Fragment_Setting) fragment).onActivityResult(requestCode, resultCode, data);
			}
		}

	}

	@Override
	public void onBackPressed()
	{
		// Second press inside the window: hide the hint and let the activity close.
		if (doubleBackToExitPressedOnce)
		{
			pwindo.dismiss();
			super.onBackPressed();
		}
		else
		{
			doubleBackToExitPressedOnce = true;
			// Not focusable, so the next back press reaches this activity instead of being
			// consumed by the popup.
			pwindo.setFocusable(false);
			pwindo.showAtLocation(v, Gravity.CENTER, 0, 0);
			// After 4000 ms the window closes: flag cleared and hint hidden, so the next press
			// starts over.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run()
				{
					doubleBackToExitPressedOnce = false;
					pwindo.dismiss();
				}
			}, 4000);
		}

	}

	/**
	 * Clears the notification counter or opens the Downloads tab depending on the launch intent's
	 * extras.
	 */
	private void processIntent(Intent intent)
	{
		if (intent != null)
		{

			// Launched from a notification carrying the counter: reset it to 0 without cancelling
			// any notification.
			if (intent.hasExtra("notification_counter"))
			{
				intent.getExtras().getString("notification_counter");
				PreferenceManager mPreferences = PreferenceManager.getInstance();
				mPreferences.setNotificationCounter(0);
			}
			else if (intent.hasExtra("download"))
			{
				mTabHost.setCurrentTab(1);
			}
			else
			{

				PreferenceManager mPreferences = PreferenceManager.getInstance();
				// Any other launch: if the counter is above 0, cancel notification id 0 and reset
				// it.
				if (mPreferences.getNotificationCounter() > 0)
				{

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.cancel(0);

					mPreferences.setNotificationCounter(0);
				}

			}
		}

		else
		{

			// No intent at all gets the same cleanup as a plain launch.
			PreferenceManager mPreferences = PreferenceManager.getInstance();
			if (mPreferences.getNotificationCounter() > 0)
			{

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(0);

				mPreferences.setNotificationCounter(0);

			}

		}
	}

	private void setup_backpress()
	{
		// We need to get the instance of the LayoutInflater, use the context of
		// this activity
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflate the view from a predefined XML layout
		v = inflater.inflate(R.layout.popup, null);
		// full screen width, 50dp height
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// Converts 50dp to pixels, rounding to nearest: density 2.0 gives 50*2+0.5 = 100.5, cast
		// to 100; density 1.5 gives 75.5, cast to 75.
		float scale = getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (50 * scale + 0.5f);
		// Last argument makes the popup focusable; onBackPressed turns that off before showing it.
		pwindo = new PopupWindow(v, size.x, dpAsPixels, true);
	}

	private void init_tab()
	{

		// init tab

		Bundle b = new Bundle();
		b.putString("key", "Browser");

		// Tab order fixes the indices used elsewhere: 0 Browser, 1 Downloads, 2 Library, 3
		// Playlist, 4 Settings; the Settings tag is also looked up in onActivityResult.
		mTabHost.addTab(
				mTabHost.newTabSpec("Browser").setIndicator(
						getTabIndicator(mTabHost.getContext(), "Browser", R.drawable.btn_browser)), Fragment_Browser.class, b);

		Bundle b1 = new Bundle();
		b1.putString("key", "Downloads");

		mTabHost.addTab(
				mTabHost.newTabSpec("Downloads")
						.setIndicator(getTabIndicator(mTabHost.getContext(), "Downloads", R.drawable.btn_download)),
				DownloadsList.class, b1);

		Bundle b2 = new Bundle();
		b2.putString("key", "Library");

		mTabHost.addTab(
				mTabHost.newTabSpec("Library").setIndicator(
						getTabIndicator(mTabHost.getContext(), "Library", R.drawable.btn_media_library)),
				Fragment_Media_Library.class, b2);

		Bundle b3 = new Bundle();
		b3.putString("key", "Playlist");

		mTabHost.addTab(
				mTabHost.newTabSpec("Playlist").setIndicator(
						getTabIndicator(mTabHost.getContext(), "Playlist", R.drawable.btn_media_playlist)),
				Fragment_Play_List.class, b3);

		Bundle b4 = new Bundle();
		b4.putString("key", "Settings");

		mTabHost.addTab(
				mTabHost.newTabSpec("Settings").setIndicator(
						getTabIndicator(mTabHost.getContext(), "Settings", R.drawable.btn_settings)), Fragment_Setting.class, b4);

		// Clears each indicator's background so the tab bar's own background shows; the divider is
		// removed.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
		{
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			mTabHost.getTabWidget().setDividerDrawable(null);
		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId)
			{
				int i = mTabHost.getCurrentTab();
				// Visits to tabs 0, 2 and 3 are counted by AppRater for non-pro users only;
				// Downloads and Settings are never counted.
				if ((i == 0) || (i == 2) || (i == 3))
				{
					if (!mPref.isProVersion())
					{
						AppRater.app_launched(Activity_Home.this, i);
					}

				}

			}
		});

	}

	private View getTabIndicator(Context context, String title, int icon)
	{
		// Each tab gets a fresh view from the indicator layout, filled with the given icon and
		// title.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_gettabinicator, null);
		ImageView iv = (ImageView) view.findViewById(R.id.icon);
		iv.setImageResource(icon);
		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(title);
		return view;
	}

	/**
	 * Switches the activity's window between fullscreen and forced non-fullscreen.
	 */
	public static void toggle_tab(Activity ctx, boolean goFullScreen)
	{
		if (goFullScreen)
		{

			ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ctx.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			ctx.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			ctx.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// The tab bar flips on every call from its current visibility, whatever goFullScreen is.
		if (mTabHost.getTabWidget().isShown())
		{
			mTabHost.getTabWidget().setVisibility(View.GONE);
		}
		else
		{
			mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		}
	}

	static public void update_badge(Context ctx)
	{
		// no badge before Activity_Home is made, e.g. a download completing in a restarted service's process
		if (badge == null) return;

		DownloadsDbAdapter dbAdapter = new DownloadsDbAdapter(ctx);
		dbAdapter.open();

		// The badge count is the number of rows whose status is in this list.
		mCursor = dbAdapter.fetchDownloadByStatus("0,1,2,3,5");

		if (mCursor != null)
		{

			int count = mCursor.getCount();
			// Zero matching rows hides the badge rather than showing 0.
			if (count > 0)
			{
				badge.setText(String.valueOf(count));

				badge.setTextSize(8);
				badge.setBadgeMargin(2, 2);
				badge.show();
			}
			else
			{
				badge.hide();
			}
			mCursor.close();
		}
	}

	/**
	 * The argument is the pro flag: true hides the ad, false shows it; expects mAdView to have
	 * been set by onCreate.
	 */
	public static void toggle_advertisement(boolean is_visible)
	{
		// Screen off always hides the ad, whatever the pro flag.
		if (Utils.isScreenOn(BrowserApp.getAppContext()))
		{
			if (!is_visible)
			{
				// Only loads a new ad when the view is not already shown, so repeated calls do not
				// reload it.
				if (!mAdView.isShown())
				{
					mAdView.setVisibility(View.VISIBLE);
					adRequest = new AdRequest.Builder().build();
					mAdView.loadAd(adRequest);
				}
			}
			else
			{
				mAdView.setVisibility(View.GONE);
			}
		}
		else
		{
			mAdView.setVisibility(View.GONE);
		}

	}

	/** Verifies the developer payload of a purchase; the payload is not checked and every purchase is accepted. */
	boolean verifyDeveloperPayload(Purchase p)
	{
		p.getDeveloperPayload();

		return true;
	}

	// Show or hide the wait screen
	void setWaitScreen(boolean set)
	{

		// Shows into the shared pro field, replacing any reference the startup tasks held.
		if (set)
		{
			pro = ProgressDialog.show(Activity_Home.this, "", "Loading...");
		}
		else
		{
			if (pro != null && pro.isShowing())
			{
				pro.dismiss();
			}
		}
	}

	void complain(String message)
	{

		// Prefixes the message with "Error: " and shows it through alert.
		alert("Error: " + message);
	}

	/** Display Alert dialog */
	void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/** Initialize IAB */
	void init_inapp()
	{

		// Helper debug logging follows the build's DEBUG flag.
		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				// On failure the user is told and no inventory is queried, so the stored pro flag
				// and ad state stay as they were.
				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					Log.i(TAG, "Problem setting up in-app billing: " + result);
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

}
