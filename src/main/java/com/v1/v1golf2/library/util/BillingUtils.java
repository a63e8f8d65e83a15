/*
 * Connects to the Play Billing client and acknowledges subscription purchases. initialize builds
 * the shared static client with this instance as purchase listener; once setup succeeds, it
 * queries owned subscriptions and passes them to handlePurchases, and onPurchasesUpdated feeds new
 * or already-owned purchases there too. handlePurchases acknowledges matching purchased items
 * using the static ackPurchase listener, which acknowledgePurchase sets. doPurchase uses the
 * static client, so initialize has to run before it.
 */
package com.v1.v1golf2.library.util;

import android.app.Activity;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class BillingUtils implements PurchasesUpdatedListener {
	/**
	 * Static, so all instances share one client; each initialize call replaces it, and doPurchase
	 * and the callbacks use whichever was built last.
	 */
	protected static BillingClient billingClient;
	static final String MonthlySubProductID = "";
	static final String YearlySubProductID = "";
	/**
	 * Stays null until acknowledgePurchase runs, and is passed as it stands to every acknowledge
	 * call.
	 */
	static AcknowledgePurchaseResponseListener ackPurchase;
	Context context;

	public BillingUtils() {
	}

	public BillingUtils(final Context context) {
		this.context = context;
	}

	public void initialize(Context context) {
		billingClient = BillingClient.newBuilder(context)
				.enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Owned subscriptions are queried only after setup reports OK; for any other code
				// nothing is queried.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Purchase.PurchasesResult queryPurchase = billingClient
							.queryPurchases(BillingClient.SkuType.SUBS);
					List<Purchase> queryPurchases = queryPurchase
							.getPurchasesList();
					if (queryPurchases != null && queryPurchases.size() > 0) {
						handlePurchases(queryPurchases);
					}

				}
			}

			@Override
			public void onBillingServiceDisconnected() {

			}

		});
	}

	public void handlePurchases(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			if(MonthlySubProductID.equals(purchase.getSkus())){
				// Only purchases in PURCHASED state that are not yet acknowledged get an
				// acknowledge request; pending or already acknowledged ones are left alone.
				if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED){
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
					}
				}
			}
			if(YearlySubProductID.equals(purchase.getSkus())){
				if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED){
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
					}
				}
			}
		}
	}

	public static void acknowledgePurchase(final Activity activity) {
		ackPurchase = new AcknowledgePurchaseResponseListener() {
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

				// On an OK acknowledgement a toast is shown and the activity recreated; other
				// response codes are ignored.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Toast.makeText(activity.getApplicationContext(),
							"Item Purchased", Toast.LENGTH_SHORT).show();
					activity.recreate();
				}
			}
		};

	}

	/**
	 * The context is cast to Activity to launch the flow, so it must be one; only the first
	 * SkuDetails returned is launched, so the order of that list decides which plan is offered.
	 */
	public static void doPurchase(final Context context) {
		List<String> skuList = new ArrayList<>();
		skuList.add(MonthlySubProductID);
		skuList.add(YearlySubProductID);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							if (skuDetailsList != null && skuDetailsList.size() > 0) {
								BillingFlowParams flowParams = BillingFlowParams
										.newBuilder().setSkuDetails(
												skuDetailsList.get(0)).build();
								billingClient.launchBillingFlow((Activity) context,
										flowParams);
							} else {
								Toast.makeText(context.getApplicationContext(),
										"Purchase Item not Found",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(context.getApplicationContext(),
															" Error "
															+ billingResult
																	.getDebugMessage(),
															Toast.LENGTH_SHORT)
									.show();
						}

					}
				});
	}

	@Override
	public void onPurchasesUpdated(final BillingResult billingResult,
			final List<Purchase> purchases) {
		// Besides OK with a list, only ITEM_ALREADY_OWNED is acted on, by re-querying owned
		// subscriptions; other codes such as a user cancel do nothing.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
				&& purchases != null) {
			handlePurchases(purchases);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			Purchase.PurchasesResult queryAlreadyPurchasesResult = billingClient
					.queryPurchases(BillingClient.SkuType.SUBS);
			List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult
					.getPurchasesList();
			if(alreadyPurchases!=null){
				handlePurchases(alreadyPurchases);	
			}
		}
	}
}
