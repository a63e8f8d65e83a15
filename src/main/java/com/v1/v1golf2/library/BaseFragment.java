/*
 * Fragment base class with view cleanup on destroy and two connectivity checks.
 * checkInternetConnection asks ConnectivityManager about the active network.
 * hasActiveInternetConnection runs ActiveConnectionTask on the thread pool, and the task repeats
 * that check, then requests the probe_host preference over HTTP and counts only a 200 response as
 * online. The calling thread blocks on get() until the task ends, and the result is kept in
 * hasInternets.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.net.URL;

public class BaseFragment extends Fragment {
/**
 * Holds the last result of hasActiveInternetConnection; it starts true and keeps its old value
 * when the task throws.
 */
Boolean hasInternets = true;
	
	/**
	 * Depth first: clears the background callback, unbinds every child, then removes the children,
	 * so each child is unbound before its parent drops it.
	 */
	protected void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	      view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        unbindDrawables(((ViewGroup) view).getChildAt(i));
	      }
	      ((ViewGroup) view).removeAllViews();

	    }
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Catches the case where the activity or RootView is gone; System.gc is still requested.
	    try { unbindDrawables(getActivity().findViewById(R.id.RootView)); } catch (Exception e) { }
	    System.gc();
	}
	
	public boolean checkInternetConnection () {
		boolean hasInternet = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			
			// True when the active network is available and connected, and also when there is no
			// active network at all; false only when a network exists but is not both available
			// and connected, or when anything here throws, such as getActivity() returning null.
			if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected()) {
				hasInternet = true;
			} else if (connectivityManager.getActiveNetworkInfo() == null) {
				hasInternet = true;
			}
			
		} catch (Exception ex) {
			hasInternet = false;
		}
		
		return hasInternet;
	}
	
	public boolean hasActiveInternetConnection(Context context) {
        try {
        	ActiveConnectionTask actCon = new ActiveConnectionTask();
        	// get() blocks this thread for the whole probe, up to the 3 s connect and 3 s read
        	// timeouts.
        	hasInternets = actCon.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        	return hasInternets;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
		// Reached only after an exception, so a failed task counts as connected.
		return true;
	}
	
	private class ActiveConnectionTask extends AsyncTask<String, Boolean, Boolean> {
        @Override
        protected void onPreExecute() { }

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean returnVal = true;
			Boolean hasInt = checkInternetConnection();
			if (hasInt == false) {
				returnVal = false;
			} else {
				try {
					// The host comes from the probe_host preference, or the default when it is
					// unset, and the request goes to the root path over plain http.
					URL url = new URL("http://" + android.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("probe_host", "203.0.113.10"));
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestProperty("User-Agent", "Test");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(3000);
					urlc.setReadTimeout(3000);
					urlc.connect();
					
					// Any code other than 200, redirects included, counts as offline.
					if (urlc.getResponseCode() != 200) {
						returnVal = false;
					}
				} catch (Exception e) {
					// no internet
					returnVal = false;
				}
			}
			return returnVal;
		}
		
	}
}
