/*
 * Runs the store list screen and sends a chosen store item either into the library, if it is
 * already owned, or toward purchase. onCreate sets the theme, layout and title, then loads store
 * content. onResume refreshes two login markers from the default preferences, and
 * onStoreItemSelected reads them to decide whether the user must log in first. For an unowned item
 * it reads the product SKU from the app's content provider, then shows the preview in the embedded
 * fragment or in a separate activity. Billing results come back through onActivityResult and go to
 * the preview fragment's helper first.
 */
package com.v1.v1golf2.library;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.CursorLoader;

import com.flurry.android.FlurryAgent;

public class StoreListActivity extends BaseFragmentActivity implements
		StoreListFragment.OnStoreItemSelectedListener{

	private V1GolfLib application;

	/**
	 * "0" means no logged-in user; the login screen opens only while both markers are "0".
	 */
	String Login_String = "0";
	String Login_String2 = "0";
	SharedPreferences app_preferences;
	FragmentManager fm;
	/**
	 * Holds the SKU from the latest lookup; a lookup that returns no rows leaves the earlier value
	 * in place.
	 */
	String productID = "";


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holo is applied only on API 11 and later, and only for packages not in
        // appsWithCutomTheme; it is set before setContentView so the layout inflates with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Consts.appsWithCutomTheme.contains(getPackageName())) {
            setTheme(android.R.style.Theme_Holo);
        }
		application = (V1GolfLib) getApplication();
		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.store_list_fragment);

		TextView toptextView;
		toptextView = findViewById(R.id.title_text);

    	// On older releases the layout title is extended in code, giving the title text, then the
    	// space_dash string, then the store string.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			String title = toptextView.getText().toString();
			title = title + getString(R.string.space_dash) + getString(R.string.store);
			toptextView.setText(title);
        }

		loader(getString(R.string.store));
		bannerLayoutUpdate();
	}

    @Override
    public void onStart() {
        super.onStart();
        // get Flurry Agent
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        // stop Flurry Agent
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    	// Read here so that coming back from the login screen updates both markers before the next
    	// selection.
    	Login_String = app_preferences.getString("LoggedInUser", "0");
    	Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("V1", "onActivityResult - storelist(" + requestCode + "," + resultCode + "," + data);
        StorePreviewFragment fragment = (StorePreviewFragment) getSupportFragmentManager().findFragmentById(R.id.store_preview_fragment);
        // When the preview fragment is not in the layout, the result is dropped and super is not
        // called.
        if( fragment != null)
        {
                // pass on the activity result to the helper for handling
                if (!fragment.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // not handled, so handle it ourselves (here's where you'd
                    // perform any handling of activity results not related to in-app
                    // billing...
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    Log.d("V1", "onActivityResult handled by IABUtil.");
                }
        }

    }


	@Override
	public void onStoreItemSelected(String StoreID, boolean isPurchased, String storeType) {
		Boolean askedToPurchase = false;

		if(isPurchased)
		{
			Intent detailIntent = new Intent(getApplicationContext(),
					LibraryActivity.class);
			detailIntent.putExtra("StoreFeeder", StoreID);
			// Store type "1" opens LibraryActivity with its drills shown.
			if(storeType.equals("1"))
			{
				detailIntent.putExtra("showDrills", true);
			}
			setFromDash(false);
			detailIntent.putExtra("fromDash", true);
			startActivity(detailIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			// Finishing removes the store list, so Back from the library does not return here.
			finish();
		} else {
			StorePreviewFragment preview = (StorePreviewFragment)getSupportFragmentManager().findFragmentById(R.id.store_preview_fragment);
			if(Login_String.equals("0") && Login_String2.equals("0"))
			{
				Intent i = new Intent(this, V1GALogin.class);
				i.putExtra("caller", "Store");
				startActivity(i);
			} else {
				String BUY_CONTENT_URI = "content://" + getPackageName() + ".library.db/fetch_store/";
				StringBuilder query = new StringBuilder(BUY_CONTENT_URI).append(StoreID).append("/");
				CursorLoader cursorloader = new CursorLoader(this, Uri.parse(query.toString()), null, null, null,
						null);
				// loadInBackground runs the query synchronously on the calling thread.
				Cursor buyCursor = cursorloader.loadInBackground();
				if (buyCursor != null && buyCursor.getCount() > 0) {

					//SKU
					productID = buyCursor.getString(buyCursor.getColumnIndexOrThrow("AndroidProductID"));
					buyCursor.close();

				}

				if(askedToPurchase == false)
				{
					// In a two-pane layout the embedded fragment is refreshed in place; otherwise
					// StorePreviewActivity receives the store ID and the SKU as extras.
					if(preview != null && preview.isInLayout())
					{
						preview.setUpView(StoreID);
					} else {
						Intent i = new Intent(getApplicationContext(), StorePreviewActivity.class);
						i.putExtra("StoreID", StoreID);
						i.putExtra("AndroidProductID", productID);
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}

				} else {
					if(preview != null)
					{
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction ft = fragmentManager.beginTransaction();
						ft.hide(preview);
						ft.commit();
					}
				}
			}
		}
	}
}
