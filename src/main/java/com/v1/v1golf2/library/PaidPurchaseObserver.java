/*
 * Applies billing callbacks to the local store table and mirrors them to the app server. Each
 * purchase event maps the billing product id to a local StoreID through the package's content
 * provider. It then writes a PurchasedFlag of 1, 0 or 2 for that row and sends the same state to
 * the server through StorePurchase under the LoggedInUser_ISA account. After an update the
 * fragment's loader 0 is restarted with the supplied callbacks so the list refreshes. A restore
 * response marks the store as initialized in the activity's private preferences.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import com.v1.v1golf2.library.BillingService.RequestPurchase;
import com.v1.v1golf2.library.BillingService.RestoreTransactions;
import com.v1.v1golf2.library.Consts.PurchaseState;
import com.v1.v1golf2.library.Consts.ResponseCode;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PaidPurchaseObserver extends PurchaseObserver {
        	  /**
        	   * When null, no loader refresh is attempted after an update.
        	   */
        	  LoaderManager.LoaderCallbacks<Cursor> myCallbacks = null;
        	  Activity myActivity = null;
      	  	  Fragment myFragment = null;
      	  	 
      	  	SharedPreferences app_preferences;
      	  	
        	  /**
        	   * The activity supplies the content resolver and preferences; the fragment's loader
        	   * manager is the one restarted after changes.
        	   */
        	  public PaidPurchaseObserver(Activity activity, Handler handler, Fragment fragment, LoaderManager.LoaderCallbacks<Cursor> callbacks) {
        	    super(activity, handler);
        	
        	   myCallbacks = callbacks;
        	   myActivity = activity;
        	   myFragment = fragment;
        	   
        	   app_preferences =
                       PreferenceManager.getDefaultSharedPreferences(activity);
                   
        	  }
        	  
        	  
        	  @Override
        	  public void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload){
        	   String storeID = "0";
        	   String packStoreIDs = "";
        	   // Looks up the local row whose product id matches itemId; StoreID stays "0" when no
        	   // row comes back, and that skips every update below.
        	   CursorLoader cl = new CursorLoader(myActivity, Uri.parse("content://" + myActivity.getPackageName() + ".library.db/fetch_store_productid/" + itemId), null, null, null, null);
        	   Cursor tic = cl.loadInBackground();
        	   if(tic != null && tic.getCount() > 0){
        	    storeID = tic.getString(tic.getColumnIndexOrThrow("StoreID"));
        	    packStoreIDs = tic.getString(tic.getColumnIndexOrThrow("PackStoreIDs"));
        	   }             	
        	   tic.close();

        	   Log.d("V1", "itemId=" + itemId);
        	   Log.d("V1", "storeID=" + storeID);

        	   //Only items known to the local store are updated
        	   if(storeID.equals("0") == false){
        	    if(purchaseState == PurchaseState.PURCHASED){
        	     ContentValues cv = new ContentValues();
        	     cv.put("PurchasedFlag", 1);
        	     Uri current = Uri.parse("content://" + myActivity.getPackageName() + ".library.db/update_store_purchased/" + storeID);
        	     myActivity.getContentResolver().update(current, cv, null, null);
        	     
        	     //A pack also unlocks each of its store items
        	     if(!packStoreIDs.equals("")){
	        	     // PackStoreIDs is a comma list, so "12,15" also marks stores 12 and 15 as
	        	     // purchased with the same values.
	        	     String[] allIds = packStoreIDs.split(",");
	        	        
	        	     for(int ind = 0; ind < allIds.length; ind++){
	        	    	 Uri currentOne = Uri.parse("content://" + myActivity.getPackageName() + ".library.db/update_store_purchased/" + allIds[ind]);
	        	    	 myActivity.getContentResolver().update(currentOne, cv, null, null);
	        	     }
        	     }
        	     
        	     SharedPreferences localSP = PreferenceManager.getDefaultSharedPreferences(myActivity);
                 SharedPreferences.Editor  edit = localSP.edit();
        	     edit.putBoolean("modelsDrillsChanged", true);
        	     edit.commit();
        	     
        	     String Login_String2 = localSP.getString("LoggedInUser_ISA", "0");
                 Log.d("V1","Login_String2="+Login_String2);
                 try{
        	     	// Code "1" reports a paid purchase; the server call runs in the background and
        	     	// its failures are ignored.
        	     	new StorePurchase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"1",Login_String2,storeID);
        	     }catch(Exception e){}
        	    }

        	    //If the subscription is cancelled, or a subscription payment is charged back
        	    else if(purchaseState == PurchaseState.CANCELED || purchaseState == PurchaseState.REFUNDED){
        	     ContentValues cv = new ContentValues();
        	     cv.put("PurchasedFlag", 0);
        	     Uri current = Uri.parse("content://" + myActivity.getPackageName() + ".library.db/update_store_purchased/" + storeID);
        	     myActivity.getContentResolver().update(current, cv, null, null);
        	     
        	     String Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
                 try{
        	    	// Code "0" asks the server to delete the purchase for this account and
        	    	// StoreID.
        	    	new StorePurchase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"0",Login_String2,storeID);
                 }catch(Exception e){}
        	    }
        	    //Refresh the list
        	    if(myCallbacks != null){
        	     try{
        	     	// Restarting loader 0 reruns its query so the list shows the new
        	     	// PurchasedFlag; any exception from the restart is swallowed.
        	     	myFragment.getLoaderManager().restartLoader(0, null, myCallbacks);
        	     }catch(Exception d){}
        	    }
        	   }
        	  }
        	  
        	  
        	  @Override
        	  public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
        	   
        	   // Only an accepted purchase request updates anything; other response codes leave
        	   // the table and the list unchanged.
        	   if (responseCode == ResponseCode.RESULT_OK) {
        	    if(myActivity != null){
        	     String storeID = "0";
        	     CursorLoader cl = new CursorLoader(myActivity, Uri.parse("content://" + myActivity.getPackageName() + ".library.db/fetch_store_productid/" + request.mProductId), null, null, null, null);
        	     Cursor tic = cl.loadInBackground();
        	     if(tic != null && tic.getCount() > 0){
        	      storeID = tic.getString(tic.getColumnIndexOrThrow("StoreID"));
        	     }
        	     tic.close();

        	     Log.d("V1", "request.mProductId=" + request.mProductId);
        	     Log.d("V1", "storeID=" + storeID);

        	     //Only items known to the local store are updated
        	     if(storeID.equals("0") == false){
        	      ContentValues cv = new ContentValues();
        	         // 2 marks the item as requested, distinct from 1 for purchased; a later
        	         // onPurchaseStateChange for the same item overwrites it with 1 or 0.
        	         cv.put("PurchasedFlag", 2);
        	         Uri current = Uri.parse("content://" + myActivity.getPackageName() + ".library.db/update_store_purchased/" + storeID);
        	         myActivity.getContentResolver().update(current, cv, null, null);
        	         
        	         String Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
                     try{
                     	new StorePurchase().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"2",Login_String2,storeID);
                     }catch(Exception e){}
        	      
        	     }
        	    }else{
        	     Log.d("V1", "myActivity is null");
        	    }
        	    if(myCallbacks != null){
	        	    try{
	        	    	myFragment.getLoaderManager().restartLoader(0, null, myCallbacks);
        	         }catch(Exception e) {}
        	    }
        	   }
        	  }    
        	  
        	  
        	  
        	  @Override
        	  public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
		SharedPreferences prefs_StoreRes;
        	  if (responseCode == ResponseCode.RESULT_OK) {
        		  // getPreferences is scoped to the hosting activity, so this flag lives in that
        		  // activity's own preference file rather than the default one.
        		  prefs_StoreRes = myActivity.getPreferences(android.content.Context.MODE_PRIVATE);
              	// Mark the store as initialized so transactions are not restored again
              	SharedPreferences.Editor ed = prefs_StoreRes.edit();
				ed.putBoolean("store_initialized", true);
				ed.commit();
        	  } else if (responseCode == ResponseCode.RESULT_DEVELOPER_ERROR){
        		  // A developer error sets the same flag as success.
        		  prefs_StoreRes = myActivity.getPreferences(android.content.Context.MODE_PRIVATE);
                  	SharedPreferences.Editor ed = prefs_StoreRes.edit();
    				ed.putBoolean("store_initialized", true);
    				ed.commit();
        	  }
        	 }

			@Override
			public void onBillingSupported(boolean supported) {
			}
        	 
        	 //Reports a purchase to the server: "0" = delete, "1" = paid, "2" = requested
        	 private class StorePurchase extends AsyncTask<String, Integer, Long> {
        			@Override
        			protected Long doInBackground(String... ids) {
        				// Arguments are code, account and StoreID; for example code "1", account
        				// "0" and StoreID "7" give a query with Paid=1, PurchaseAccount=0 and
        				// StoreID=7.
        				URL url = null;
        				
        				try {
        					if(ids[0].equals("0")){
        						url = new URL("https://app-server.example/android/store_purchase.asp?Delete=1&PurchaseAccount="+ids[1]+"&StoreID="+ids[2]);
        					}else if(ids[0].equals("1")){
        						url = new URL("https://app-server.example/android/store_purchase.asp?Paid=1&PurchaseAccount="+ids[1]+"&StoreID="+ids[2]);
        					}else if(ids[0].equals("2")){
        						url = new URL("https://app-server.example/android/store_purchase.asp?PurchaseAccount="+ids[1]+"&StoreID="+ids[2]);
        					}
        					
        					// An unknown code leaves url null and sends nothing.
        					if(url != null){
	        					URLConnection conn = url.openConnection();
								conn.setConnectTimeout(3000);
								conn.setReadTimeout(3000);
								// Opening the input stream is what sends the request; the body is
								// closed unread, and any error, including a three-second timeout,
								// is dropped.
								InputStream is = conn.getInputStream();
								is.close();
        					}
        				}catch (Exception e) { }
        				
						return null;
        			}
        			@Override
        			protected void onPostExecute(Long result) {
        			
        			}
        		}
}
