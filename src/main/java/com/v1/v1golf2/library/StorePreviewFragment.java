/*
 * Shows one store row and lets the user buy it. onCreate starts billing setup on mHelper, and
 * onCreateView inflates the layout and wires the buy button. setUpView then reads the row from the
 * provider, fills the views and keeps mStoreID and mProductID, which buy() and the purchase
 * listener use later. setUpView touches the views, so it must not run before onCreateView.
 * onDestroy disposes the helper.
 */
package com.v1.v1golf2.library;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.util.IabHelper;
import com.v1.v1golf2.library.util.IabResult;
import com.v1.v1golf2.library.util.Purchase;

/**
 * The preview of one store item: picture, title, price, description and its purchase button.
 * Hosted by StorePreviewActivity (the item comes as the "StoreID" extra) and by the tablet pane
 * of StoreListActivity (the item comes through setUpView). The purchase goes through mHelper.
 */
public class StorePreviewFragment extends Fragment {

    /**
     * Request code the purchase flow's result comes back under; the host's onActivityResult hands
     * it to mHelper.
     */
    static final int RC_REQUEST = 10001;

    // The host activities pass their activity results to this helper
    public IabHelper mHelper;

    private String mStoreID = null;
    private String mProductID = "";

    ImageView image;
    TextView titleText;
    TextView priceText;
    TextView descriptionText;
    TextView statusText;
    Button buyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs asynchronously; a failed setup is only logged, and the button keeps whatever
        // state setUpView gave it.
        mHelper = new IabHelper(getActivity(), getString(R.string.inappkey));
        mHelper.enableDebugLogging(false);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("V1", "StorePreview - billing setup failed: " + result);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewer = inflater.inflate(R.layout.store_preview, container, false);
        image = (ImageView) viewer.findViewById(R.id.store_preview_image);
        titleText = (TextView) viewer.findViewById(R.id.store_preview_title);
        priceText = (TextView) viewer.findViewById(R.id.store_preview_price);
        descriptionText = (TextView) viewer.findViewById(R.id.store_preview_description);
        statusText = (TextView) viewer.findViewById(R.id.store_preview_status);
        buyButton = (Button) viewer.findViewById(R.id.store_preview_buy);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });
        return viewer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the extra, the views stay empty until the host calls setUpView itself.
        String storeID = getActivity().getIntent().getStringExtra("StoreID");
        if (storeID != null) {
            setUpView(storeID);
        }
    }

    /** Shows the store row with this StoreID. */
    public void setUpView(String storeID) {
        // Kept so the purchase listener can reload the same row after a successful purchase.
        mStoreID = storeID;
        // Hides the message left by an earlier purchase attempt.
        statusText.setVisibility(View.GONE);

        // loadInBackground is called directly, so the query runs synchronously on the calling
        // thread rather than through a LoaderManager.
        Cursor storeCursor = new CursorLoader(getActivity(),
                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_store/" + storeID + "/"),
                null, null, null, null).loadInBackground();
        if (storeCursor == null) {
            return;
        }
        // An empty cursor leaves the views as they were, but the cursor is still closed below.
        if (storeCursor.getCount() > 0) {
            storeCursor.moveToFirst();
            String title = storeCursor.getString(storeCursor.getColumnIndexOrThrow("Title"));
            String description = storeCursor.getString(storeCursor.getColumnIndexOrThrow("Description"));
            String price = storeCursor.getString(storeCursor.getColumnIndexOrThrow("Price"));
            int purchasedFlag = storeCursor.getInt(storeCursor.getColumnIndexOrThrow("PurchasedFlag"));
            String productID = storeCursor.getString(storeCursor.getColumnIndexOrThrow("AndroidProductID"));
            // A null product id becomes "", so launchPurchaseFlow is never handed null.
            mProductID = productID == null ? "" : productID;

            titleText.setText(title);
            descriptionText.setText(description);
            // Same price text as the store list
            if (price.contains("$")) {
                // A price that already has the sign only gets the suffix: "$4.99" becomes
                // "$4.99USD".
                priceText.setText(price + "USD");
            } else {
                // A bare number gets both: "4.99" becomes "$4.99USD".
                priceText.setText("$" + price + "USD");
            }

            // Store pictures are cached on disk but not in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(false).build();
            ImageLoader.getInstance().displayImage("https://s3.amazonaws.com/example-store/" + storeID + ".jpg", image, options);

            buyButton.setVisibility(View.VISIBLE);
            // PurchasedFlag 1 means bought and 2 means pending, and both disable the button; any
            // other value, such as 0, leaves it enabled with the buy label.
            if (purchasedFlag == 1) {
                buyButton.setText(R.string.purchased);
                buyButton.setEnabled(false);
            } else if (purchasedFlag == 2) {
                buyButton.setText(R.string.purchase_pending);
                buyButton.setEnabled(false);
            } else {
                buyButton.setText(R.string.store_buy);
                buyButton.setEnabled(true);
            }
        }
        storeCursor.close();
    }

    private void buy() {
        // The logged-in account, or "0" when none, is passed to launchPurchaseFlow as its last
        // argument.
        String accountID = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("LoggedInUser_ISA", "0");
        try {
            // If a purchase flow is already running, the exception is only printed and the user
            // sees nothing.
            mHelper.launchPurchaseFlow(getActivity(), mProductID, RC_REQUEST, mPurchaseFinishedListener, accountID);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    // Called when the billing service has answered the purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("V1", "StorePreview - purchase finished: " + result);
            // The answer can arrive after the fragment has left its activity, and the views must
            // not be touched then.
            if (getActivity() == null) {
                return;
            }
            if (result.isFailure()) {
                // An already-owned item gets its own message; every other failure shows the unpaid
                // message.
                statusText.setText(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                        ? R.string.store_already_owned : R.string.store_purchase_unpaid);
                statusText.setVisibility(View.VISIBLE);
            } else if (mStoreID != null) {
                // The store list's inventory query marks the row bought
                setUpView(mStoreID);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mHelper is set in onCreate, so this guards only against a destroy without a create.
        if (mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }
}
