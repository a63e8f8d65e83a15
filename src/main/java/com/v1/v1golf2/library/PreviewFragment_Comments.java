/*
 * Shows the comments web page for one swing inside a WebView. The page address is built from the
 * swing id and the user's stored name and email. The swing id arrives through the argument bundle
 * that newInstance fills, and it is read in onCreate and again in onCreateView. A nested
 * WebViewClient watches each finished page. After a login, a logout or a social sign-in completes,
 * it steers the view back to this swing's comments address.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class PreviewFragment_Comments extends Fragment {

	private static final String ARG_PARAM1 = "SwingID";
	private static final String ARG_PARAM2 = "param2";

	private static final String target_url_prefix = "www.swingacademy.example";
	private static final String target_url = "https://www.swingacademy.example/Academy/include/_muut_mobile.php";

	private String SwingID;

	private WebView mWebview;
	private String myURL;
	private FrameLayout mContainer;
	private Context mContext;
	private WebView mWebviewPop;
	
	private long mLastBackPressTime = 0;

	/**
	 * Stores the swing id under the "SwingID" key, which is the same literal that onCreateView
	 * reads directly.
	 */
	public static PreviewFragment_Comments newInstance(String SwingID) {
		PreviewFragment_Comments fragment = new PreviewFragment_Comments();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, SwingID);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment, so all state
	 * must travel through the argument bundle.
	 */
	public PreviewFragment_Comments() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("V1", "preview comments on create");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			SwingID = getArguments().getString(ARG_PARAM1);
		}
	}

	/**
	 * Keeps the comments address so it can return to it after authentication pages have taken the
	 * view elsewhere.
	 */
	public class MyWebViewClient extends WebViewClient {
		private String myUrl;

		public MyWebViewClient(String _myURL) {
			this.myUrl = _myURL;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("page started", url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.i("disqus error", "failed: " + failingUrl + ", error code: "
					+ errorCode + " [" + description + "]");
		}

		/**
		 * The three checks are independent and run in order. A social sign-in takes two hops: its
		 * completion page loads the site login page, and that page's own finish then matches the
		 * third check and loads myUrl.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// just finished logging out or logging in, so load the target URL
			if (url.indexOf("logout") > -1 || url.indexOf("disqus.com/next/login-success") > -1) {
				view.loadUrl(this.myUrl);
			}
			// redirect back to our site after a social login
			if (url.indexOf("muut.com/socialauth?complete=true") > -1 && url.indexOf("&token=") > -1 || url.indexOf("disqus.com/_ax/twitter/complete") > -1 || url.indexOf("disqus.com/_ax/facebook/complete") > -1 || url.indexOf("disqus.com/_ax/google/complete") > -1) {
				view.loadUrl("https://www.swingacademy.example/Academy/include/disqus_login.php");
			}
			// back on our login page, so redirect to the target URL
			if (url.indexOf("https://www.swingacademy.example/Academy/include/disqus_login.php") > -1) {
				view.loadUrl(this.myUrl);
			}
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("V1", "preview comments on create view");

		Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			SwingID = bundle.getString("SwingID");
		}

		View myView = inflater.inflate(R.layout.fragment_preview_fragment__comments, container, false);

		// Cookies must be accepted so the sign-in session survives the chain of redirects that
		// MyWebViewClient drives.
		CookieManager.getInstance().setAcceptCookie(true);
		mWebview= (WebView) myView.findViewById(R.id.commentView);
		
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// FullName is used twice. With its spaces removed it becomes the id; unchanged it becomes
		// the name. These values are URL-encoded, so a name like "Jo Ann" gives id=JoAnn&name=Jo%20Ann. If
		// no preferences are stored, all three values are empty.
		myURL = target_url + "?SwingID=" + SwingID + "&id="
				+ Uri.encode(sharedPref.getString("FullName", "").replace(" ", ""))
				+ "&email=" + Uri.encode(sharedPref.getString("emailAddress", ""))
				+ "&name=" + Uri.encode(sharedPref.getString("FullName", ""));

		
		WebSettings webSettings = mWebview.getSettings();
		// Scripts are enabled and may open windows without a user gesture.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// The client gets the same address that is loaded below, so every post-login return lands
		// on this swing's comments.
		mWebview.setWebViewClient(new MyWebViewClient(myURL));
		mWebview.setWebChromeClient(new WebChromeClient());
		mWebview.loadUrl(this.myURL);
		
		mContext = getActivity().getApplicationContext();
		
		mContainer = (FrameLayout) myView.findViewById(R.id.webview_frame);

		return myView;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
