/*
 * Sells a yearly subscription through the Play Billing client and shows whether the user already
 * has the paid features. onCreate builds the client and starts connecting; once setup succeeds,
 * existing subscriptions are queried and any bought but unacknowledged one is acknowledged. The
 * buy button calls doPurchase, which looks up the product details and launches the billing flow.
 * onPurchasesUpdated acknowledges new purchases and passes each purchase token to the
 * application's check. A successful acknowledgement shows a toast and recreates the activity, so
 * getStoreInfo runs again. The static billingClient is shared with the static doPurchase, so
 * initialize must have run before any purchase.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.v1.v1golf2.library.util.PaidFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains functionality to purchase version upgrades within the app.
 */
public class UpgradeActivity extends BaseFragmentActivity implements View.OnClickListener, PurchasesUpdatedListener {

	// BillingClient that processes in-app items
	protected static BillingClient billingClient;
	/**
	 * The single product id, used both to filter owned purchases and to query details before
	 * buying.
	 */
	static final String YearlySubProductID = "";

	/**
	 * Replaced with a new listener on every call to onPurchaseAcknowledge.
	 */
	AcknowledgePurchaseResponseListener ackPurchase; 

	
	String Login_String2="0";
	SharedPreferences app_preferences;
	private V1GolfLib application;
	TextView priceText;
	Button buyButton;

	/**
	 * OnCreate	Initialize In-app Item Service, also defines TextView holding price and startup Listener
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);   	

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    Login_String2 = app_preferences.getString("LoggedInUser_ISA","0");
  		setContentView(R.layout.activity_upgrade);	
		application = ((V1GolfLib) getApplication());

  		priceText = (TextView) findViewById(R.id.textViewPrice);
  		buyButton = (Button) findViewById(R.id.buyButton);
  		buyButton.setOnClickListener(this);
	    // Connecting is asynchronous, so getStoreInfo runs before setup finishes and reads the
	    // paid state from PaidFeatures rather than from billing.
	    initialize();
  		loader(getString(R.string.store));
  		getStoreInfo();	
	}
	

	public void initialize() {

		billingClient = BillingClient.newBuilder(this)
								.enablePendingPurchases()
								.setListener(this)
								.build();
		 
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {

			}
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					// Reads the subscriptions the billing library already knows about; null or
					// empty lists are skipped.
					List<Purchase> purechases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
					if (purechases!=null && purechases.size() > 0) {
						handlePurchases(purechases);		 
					}

				}
				
			}
		});
	}
	
	
    public void handlePurchases(List<Purchase> purechases) {

		// Only purchases containing the product id and in the PURCHASED state are acknowledged;
		// pending ones are left untouched.
		for (Purchase data: purechases){
			if (data.getSkus().contains(YearlySubProductID)) {
			 
				if (data.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {                  
					acknowledgePurchase(data);
				}
			}
		}
    }
    
    public AcknowledgePurchaseResponseListener onPurchaseAcknowledge() {
    	
    			ackPurchase = new AcknowledgePurchaseResponseListener() {

    				@Override
    				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    					
    					// Recreating reruns onCreate, so the price text switches to the purchased
    					// label if PaidFeatures now reports the paid features.
    					if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
    						Toast.makeText(UpgradeActivity.this, "Item Purchased", Toast.LENGTH_LONG).show();
    						UpgradeActivity.this.recreate();
    					} 						
    				}
    			};
   	return ackPurchase;
    }

    protected void acknowledgePurchase(Purchase data) {
		// Already-acknowledged purchases are skipped, so the repeated handlePurchases calls from
		// setup, updates and already-owned results never acknowledge twice.
		if (!data.isAcknowledged()) {
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(data.getPurchaseToken()).build();
			billingClient.acknowledgePurchase(params, onPurchaseAcknowledge());
		}
    }
 
	/**
	 * The context must be an Activity, because it is cast for launchBillingFlow.
	 */
	public static void doPurchase (final Context context) {
		
		List<String> skuList = new ArrayList<String>();
		skuList.add(YearlySubProductID);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				
				// An error response does not return early; the list check below still decides
				// between launching the flow and the not-found toast.
				if (billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK){
					Toast.makeText(context.getApplicationContext(), " Error "+ billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
				}
				if (skuDetailsList!=null && skuDetailsList.size()>0) {
					
					// Only the first details entry is used, since exactly one product id is
					// queried.
					BillingFlowParams flowParam = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
					
					billingClient.launchBillingFlow((Activity) context, flowParam);
					
				}else {
					Toast.makeText(context.getApplicationContext(), "Purchase Item not Found",Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}

	/**
	 * Shows the purchased state or the in-app price.
	 */	
	protected void getStoreInfo() {
	
	  	if (PaidFeatures.hasPlusFeatures(application.getBaseContext(), application.getCurrentUser())) {
	  		priceText.setText(getString(R.string.purchased));
			buyButton.setVisibility(View.GONE);
	  	} else {
		  	priceText.setText(getString(R.string.in_app_price));
	  	}
	}

	/**
	 * Starts the purchase when the buy button is clicked.
	 */
	@Override
	public void onClick(View clickedButton) {

		doPurchase(this);

	}
	 
	  @Override
	    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
	        // After acknowledging, each purchase's token and SKU list are passed to the
	        // application check with the current user.
	        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK 
	                && list != null) {
	            handlePurchases(list);
	            for (Purchase data : list){
    			    // This local variable re-reads the stored user and hides the field of the same
    			    // name.
    			    String Login_String2 = app_preferences.getString("LoggedInUser_ISA","0");	
    			    
    			    try {
    			    	application.runV1GolfPlusCheck(Login_String2,"1",data.getPurchaseToken(), data.getSkus().toString());   
    			    } catch (Exception e) {}
	            }
	        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
	          // For an already-owned subscription, the owned purchases are queried again so an
	          // unacknowledged one still gets acknowledged.
	          List<Purchase> purechases = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
	          if (purechases!=null) 
	        	  handlePurchases(purechases);
	        
	        }
	    }

}
