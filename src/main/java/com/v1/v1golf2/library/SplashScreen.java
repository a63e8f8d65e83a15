package com.v1.v1golf2.library;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class SplashScreen extends BaseActivity
{
    
	private V1GolfLib application;
	
	private Bitmap bitmapx = null;
    
	private String aid; 
    private String currentAcademyID;                                                     
    private String newSplash;
    private String currentSplashVersion;
    private Boolean setSplash_Flag = false;
    
    private ProgressDialog dialog;
    
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;

	String Login_String = "0";
	String Login_String2 = "0";

	String newVersion;

	TextView copyright;
	
	/** NO2
	 * State flags consulted in onResume to decide whether to redirect again.
	 */
	private boolean injectFlag = false;
	private boolean newIntentFlag = false;
	private boolean pausedFlag = false;

	/** NO3
	 * runnable and handler that takes you to the main application.
	 */
    Handler mHandler_Redirect = new Handler();
	Runnable mRunnable_Redirect;
    
    private Bundle extras;

    protected PostMortemReportExceptionHandler mDamageReport = new PostMortemReportExceptionHandler(SplashScreen.this);
    
    /** NO1
     * This value is from the phone and contains the name of the program.
     */
    String myPackageName;
    
    private String fromNotify = null;
    
    private Uri theData = null; 
    
    /** 
     * Sets up the splash screen and schedules the redirect to the Dashboard.
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	
    	// Extras and the notification data are read before the brought-to-front check, so they are
    	// captured even when that check returns early.
    	super.onCreate(savedInstanceState);

			if (getIntent().getExtras() != null) {
				extras = getIntent().getExtras();
				// Check the extra to see if it has a value stored with the key of FromNotify
				fromNotify = getIntent().getExtras().getString("FromNotify");

				if (fromNotify != null) {
					if (fromNotify.equals("true")) {
						// The intent data is kept only when FromNotify is exactly "true";
						// otherwise theData stays null and the Dashboard gets a plain intent.
						theData = getIntent().getData();	
					}
				}
			}
		
		//Don't do anything if the activity was only brought to the front
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Returning here skips the redirect, the layout and the preference setup, so a
			// re-fronted splash shows nothing new and schedules no redirect.
			return;
		}
		
		// The Holo theme is applied only on API 11 and up, and only for packages not listed in
		// Consts.appsWithCutomTheme.
		if (Build.VERSION.SDK_INT >= 11){
			if (!Consts.appsWithCutomTheme.contains(getPackageName()))
				setTheme(android.R.style.Theme_Holo);
	    }
    	
    	//check for previous crashes.
    	mDamageReport.initialize();
    	
		dialog = new ProgressDialog(SplashScreen.this);
		dialog.setMessage(getString(R.string.loading));
		dialog.setCancelable(false);
		
		// The redirect fires 2500 ms after onCreate; onPause cancels it, and onResume posts a new
		// one after a pause.
		mHandler_Redirect.postDelayed(
                new Runnable() {

                    public void run() 
                    {

    					Intent intent = new Intent(SplashScreen.this, Dashboard.class);
    					
    					// Extras and data are forwarded only for notification launches, so the
    					// Dashboard sees them only on that path.
    					if(theData != null){
    						intent.putExtras(extras);
    						intent.setData(theData);
    					}
    					
    					startActivity(intent);
					    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					    // Finishing removes the splash from the back stack, so back from the
					    // Dashboard does not return here.
					    finish();
                    }
                }, 2500);
		
		
        application = (V1GolfLib) getApplication();

        /** No1 getting the package name from this phone.
         * 
         */
        myPackageName = getPackageName();
        
		setContentView(R.layout.splashscreen);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		display = wm.getDefaultDisplay();
		
		ImageView imgCirArea = (ImageView) findViewById(R.id.picture);
        // Orientation value 2 is landscape; the image is fit to the view there so it is not
        // cropped.
        if(imgCirArea.getResources().getConfiguration().orientation == 2)
        {
            ImageView.ScaleType sn = ImageView.ScaleType.FIT_CENTER;
            imgCirArea.setScaleType(sn);
        }
        
        /** 
	      * start session
	      */
	     try{FlurryAgent.onPageView();}
	     catch(Exception noflurry) { /* do nothing */ }
	     
	     //add dynamic copyright date.
	        try {
				
				Calendar now = Calendar.getInstance();
			   	 int year = now.get(Calendar.YEAR);
				
			   	 copyright = (TextView) findViewById(R.id.copyright_text);
			   	 
			   	 copyright.setText("©" + year + getString(R.string.copyright));
				 

			} catch (Exception e) {
			}
        
        
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		
		app_preferences = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
		editor = app_preferences.edit();
		
		// The teachmode default is written only once, on the first launch, so a user's later
		// choice is never overwritten.
		if (!app_preferences.contains("teachmode")){
			// first time here.
			editor.putBoolean("teachmode", true);
			editor.commit();
		}
    
		/** If this is not the main, pro or sports app, sony mode is turned on.
		 */
		if((!this.getPackageName().equals("com.v1.v1golf2") && !Utils.isProApp(SplashScreen.this)) && !this.getPackageName().equals("com.v1.v1sports") ){
			editor.putString("sonymode", "1");
			editor.commit();
		}
		
		
		Login_String = app_preferences.getString("LoggedInUser", "0");

		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		
   	     /**  If the user has actually logged in then we want to send up the message. */
   	    if(!Login_String.equals("0") || !Login_String2.equals("0")){
   	    	MessengerHelper.sendMessageAF(SplashScreen.this, "login");  	
   	    }
   	     
   	    /** We must create this block for our writing path
   	     * 
   	     */
   	    createV1Directory();
	
		// The academy splash image is set after setContentView, because it looks up R.id.picture
		// in the loaded layout.
		doAfterAffiliate();
    }

	/** onDestroy
	 * 
	 * Restores the crash handler and drops the splash bitmap.
	 */
    @Override
    protected void onDestroy()
    {
    	// The original uncaught exception handler is restored before the reference is dropped, so
    	// later crashes still reach it.
    	mDamageReport.restoreOriginalHandler();
    	mDamageReport = null;
    	
    	try{
    		if (bitmapx != null) { bitmapx = null; }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	System.gc();
    	
    	super.onDestroy();
    }
    
	/** onPause
	 * 
	 */
    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	pausedFlag = true;
    	
    	if (mHandler_Redirect != null) {
    		// Removing all callbacks cancels the pending redirect, so the Dashboard does not open
    		// while the splash is in the background.
    		mHandler_Redirect.removeCallbacksAndMessages(null);
    	}
    }
    
    /** injectFlag logic
     * If there is an inject request then we run it, otherwise the intent is redirected.
     * 
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) 
    {
    	
    	newIntentFlag = true;
    	
    	// we have do some decision making here.
    	if( intent != null){
    		String var = intent.getStringExtra("methodName");
    		
    		if (var != null) {
		    	// An "Inject" request only reloads the splash image and starts no redirect.
		    	if (var.equals("Inject")) {
		    		// the process to move the items needs to be done here.
		    		doAfterAffiliate();
		    	} else {
		    		// we have a desired move.
		    		 redirectFunction(intent);
		    	}
		   }else {
			   // we have a desired move.
			   redirectFunction(intent);
		   }
    		
    	}else {
    		// we have a desired move.
			redirectFunction(intent);
    	}
    	
    	// super.onNewIntent runs after the redirect or inject logic, not before it.
    	super.onNewIntent(intent);
    }


    
	/**
	 * Reloads the login state and, when coming back after a pause, schedules the redirect again.
	 * 
	 * @see android.app.Activity#onResume()
	 */
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	
    	try {
    		app_preferences = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
    		
    		editor = app_preferences.edit();
    		
    		Login_String = app_preferences.getString("LoggedInUser", "0");
    		
    		Login_String2 = app_preferences.getString("LoggedInUser_ISA","0");
    		
			// The redirect is posted again after a pause, or after an inject with no new intent.
			// The first onResume after onCreate posts nothing, because the onCreate runnable is
			// already pending.
			if ((!newIntentFlag || !injectFlag) && (injectFlag || pausedFlag) ) {
					// This flag will fix the problem if we are coming back from another intent like the Dashboardactivity
		    	  	mHandler_Redirect.postDelayed(
		                    new Runnable() {

		                        public void run() 
		                        {

		        					Intent intent = new Intent(SplashScreen.this, Dashboard.class);
		        					
		        					if(theData != null){
		        						intent.putExtras(extras);
		        						intent.setData(theData);
		        					}
		        					
		        					startActivity(intent);
		        					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		        					finish(); 
		                        }
		                    }, 2500);
				
			} 
			
			
		} catch(IllegalArgumentException e){
    		//do nothing in this exception right now.
		}catch (Exception e) {
		}
    }

    
    
    /**
     * Starts the Flurry session.
     */
	@Override
	public void onStart() 
    {
		super.onStart();

		FlurryAgent.onStartSession(SplashScreen.this, getString(R.string.flurry_id));
    }
    
	
	
	/**
     * Ends the Flurry session.
     */
	@Override
	public void onStop() 
    {
		try{super.onStop();
		FlurryAgent.onEndSession(SplashScreen.this);
		} catch(Exception failBored){
		}
	}
	
	
    /**
     * Swallows the search key; all other key events are passed on.
     */
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {

		// Returning false for the search key drops it before the default dispatch sees it.
		if (ev.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			// the search key is ignored here.
			return false;
		} else {
			// we pass on the key event.
			try {
				return super.dispatchKeyEvent(ev);	
			} catch (Exception e) {
				return false;
			}
		}
	}
    
	/**
	 * Search is only allowed for logged in users.
	 */
	@Override
	public boolean onSearchRequested()
	{

		app_preferences = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
		
		
		// Search is refused only when both login keys still hold the default "0".
		if(Login_String.equals("0") && Login_String2.equals("0")){
			Toast.makeText(getApplicationContext(), getString(R.string.search_login), Toast.LENGTH_SHORT).show();
			return false;
		}else {
			return super.onSearchRequested();
		}
	}

	/**
	 * Trapping for a hard back key on the phone.
	 * 
	 */
	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event)
	{
		
		// Key code 4 is KEYCODE_BACK. Returning true consumes it, so the default back handling
		// does not run.
		if (keyCode == 4) {
			
			listPackages2();
			
			// Korean is never reset, so once the Korean golf process has been seen, back always
			// finishes the activity.
			if (Korean){
				finish();
			}else{			
				// Otherwise the home screen is brought forward and the splash stays in its task.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			return true;
		}else{
			return false;
		}   
	}

	/**
	 * Returns the name of the first Google account, without the domain for gmail.com addresses.
	 */
    public String getUsername()
    {
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts)
        {
            possibleEmails.add(account.name);
        }

        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null)
        {
        	String gmail = possibleEmails.get(0);

        	String[] parts = gmail.split("@");

        	if(parts.length > 0 && parts[0] != null){
        		// An account name with no "@" gives only one part, so parts[1] throws
        		// ArrayIndexOutOfBoundsException.
        		if(parts[1].equals("gmail.com")){
        			return parts[0];
        		}else {
        			return gmail;
        		}
        	}else {
        		return null;
        	}
        }
        else
            return null;
    }

    
    private Boolean Korean = false;
	
    
    /**  Sets the Korean flag when the Korean golf app is among the running processes.
     * 
     */
	private void listPackages2() {
		   ArrayList<PInfo> apps = getRunningApps(false);
		   int count = apps.size();
		   for (int p = 0; p < count; p++) {
		       PInfo info = apps.get(p);
		       
		       if (info.pname.equals("kr.co.sorf.allinonegolf")) {
		    		Korean = true;
		       }
		   }
	}

	
	/** Lists the names of the running processes.
	 * 
	 * @param getSysPackages unused
	 * @return one entry per running process
	 */
	private ArrayList<PInfo> getRunningApps(boolean getSysPackages) {
	    ArrayList<PInfo> res = new ArrayList<PInfo>();        
	    // Only process names are collected, so a package appears only while its process is
	    // running.
	    List<ActivityManager.RunningAppProcessInfo> procInfos = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
	    for (int i = 0; i < procInfos.size(); i++) {
	        ActivityManager.RunningAppProcessInfo app = procInfos.get(i);           
	        PInfo info = new PInfo();
	        info.pname = app.processName;
	        res.add(info);          
	    }
	    return res; 
	}

	/**
	 * Keeping a string holder.
	 * 
	 */
	class PInfo {
	    private String pname="";
	}
	
	
	/** doAfterAffilaite
	 * 
	 * Shows the academy's splash image if one has been stored.
	 */
	private void doAfterAffiliate(){
	    
        app_preferences = PreferenceManager.getDefaultSharedPreferences(SplashScreen.this);
        // With no AcademyID stored, the file looked up is "_splash.png" in the image directory.
        currentAcademyID = app_preferences.getString("AcademyID", "");
        currentSplashVersion = app_preferences.getString("SplashVersion", "0");
		newSplash = StorageManager.getProperFilePath(currentAcademyID+"_splash.png");
		
		File file;
		file=new File(newSplash);
        if(file.exists()){
       	 	// A bitmap that is already decoded and not recycled is reused, so repeated inject
       	 	// requests do not decode the file again.
       	 	if(bitmapx == null || bitmapx.isRecycled()){
				bitmapx = BitmapFactory.decodeFile(newSplash);
       	 	}
	        ImageView imgCirArea = (ImageView) findViewById(R.id.picture);
    		try{
    			imgCirArea.setImageBitmap(bitmapx);
    		} catch (Exception e){
    			e.printStackTrace();
    		}
        }
    	
    	return;
	   }
    
}
