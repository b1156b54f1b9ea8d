/*
 * Builds the Settings tab's list and acts on taps. "Upgrade" creates the static IabHelper, sets it
 * up, then launches the purchase flow with RC_REQUEST. While mHelper is set, Activity_Home passes
 * activity results here, and onActivityResult forwards them to the helper. The flow ends in
 * mPurchaseFinishedListener, which records PRO, turns ads off, disposes the helper and rebuilds
 * the list so the upgrade row disappears. "Home page" saves the trimmed text, puts it in the
 * static url and switches to tab 0 so the Browser tab opens it.
 */
package com.lanvaria.superfastwebdl.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvaria.superfastwebdl.Activity_Home;
import com.lanvaria.superfastwebdl.Activity_Report_Dialog;
import com.lanvaria.superfastwebdl.R;
import com.lanvaria.superfastwebdl.database.PreferenceManager;
import com.lanvaria.superfastwebdl.inapp.IabHelper;
import com.lanvaria.superfastwebdl.inapp.IabResult;
import com.lanvaria.superfastwebdl.inapp.Purchase;

import java.util.ArrayList;

/**
 * The Settings tab: "Upgrade to PRO" (only while not PRO), "Home page" and "Report".
 */
public class Fragment_Setting extends Fragment implements AdapterView.OnItemClickListener
{
	/** Set while a purchase flow runs; Activity_Home then hands its activity results to this fragment. */
	public static IabHelper		mHelper;
	/** A new home page, opened once by the Browser tab. */
	public static String		url;
	static final int			RC_REQUEST	= 10001;

	private PreferenceManager	mPref;
	private ListView			list;
	/**
	 * Holds the row texts in the order shown; fill_list rebuilds them and onItemClick reads them
	 * to tell the rows apart.
	 */
	private ArrayList<String>	items		= new ArrayList<String>();

	IabHelper.OnIabPurchaseFinishedListener	mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			// If end_purchase has already cleared the helper, a late callback does nothing.
			if (mHelper == null) return;

			// Success counts only when a purchase came back for this app's own SKU; anything else
			// ends the flow with the result in the failure message.
			if (result.isFailure() || purchase == null
					|| !purchase.getSku().equals(getString(R.string.in_app_sku)))
			{
				end_purchase(getString(R.string.setting_purchase_failed, result));
				return;
			}
			// The PRO flag is stored before fill_list runs, so the rebuilt list leaves out the
			// upgrade row.
			mPref.setProVersion(true);
			Activity_Home.toggle_advertisement(true);
			end_purchase(getString(R.string.setting_purchase_done));
			fill_list();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.layout_setting, container, false);
		mPref = PreferenceManager.getInstance();
		list = (ListView) v.findViewById(R.id.list_setting);
		list.setOnItemClickListener(this);
		fill_list();
		return v;
	}

	void fill_list()
	{
		items.clear();
		// The upgrade row appears only for non-PRO users, so the other rows move by one position;
		// for that reason onItemClick compares texts, not positions.
		if (!mPref.isProVersion())
		{
			items.add(getString(R.string.setting_upgrade_pro));
		}
		items.add(getString(R.string.setting_home_page));
		items.add(getString(R.string.setting_report));
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row is identified by its text, so the same position can mean Upgrade for one user
		// and Home page for another.
		String item = items.get(position);
		if (item.equals(getString(R.string.setting_upgrade_pro)))
		{
			upgrade();
		}
		else if (item.equals(getString(R.string.setting_home_page)))
		{
			edit_homepage();
		}
		else
		{
			// Any other row is Report, the last row in both layouts of the list.
			startActivity(new Intent(getActivity(), Activity_Report_Dialog.class));
		}
	}

	void upgrade()
	{
		// Each tap on Upgrade creates a new helper in the static field, which end_purchase clears
		// again on every exit path.
		mHelper = new IabHelper(getActivity(), getString(R.string.in_app_base64));
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result)
			{
				if (mHelper == null) return;

				if (!result.isSuccess())
				{
					end_purchase(getString(R.string.setting_purchase_failed, result));
					return;
				}
				// RC_REQUEST lets handleActivityResult recognise its own result; the listener set
				// up above receives the outcome.
				mHelper.launchPurchaseFlow(getActivity(), getString(R.string.in_app_sku), RC_REQUEST,
						mPurchaseFinishedListener, "");
			}
		});
	}

	/** Ends the purchase flow: the helper goes, so that activity results reach their own screens again. */
	void end_purchase(String message)
	{
		// The helper is disposed before the field is cleared, so no setup or purchase callback
		// keeps using a disposed helper through mHelper.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results the helper does not claim, and every result when no purchase is running, go to
		// the default handling.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	void edit_homepage()
	{
		final EditText edt = new EditText(getActivity());
		edt.setText(mPref.getHomepage());
		new AlertDialog.Builder(getActivity()).setTitle(R.string.setting_home_page).setView(edt)
				.setPositiveButton(R.string.setting_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						String home = edt.getText().toString().trim();
						// An empty or blank entry closes the dialog and leaves the stored home
						// page unchanged.
						if (home.equals("")) return;

						// stored for the next starts, and opened now by the Browser tab
						mPref.setHomepage(home);
						url = home;
						((FragmentTabHost) getActivity().findViewById(android.R.id.tabhost)).setCurrentTab(0);
					}
				}).setNegativeButton(R.string.setting_cancel, null).show();
	}
}
