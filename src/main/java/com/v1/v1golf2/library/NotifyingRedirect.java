package com.v1.v1golf2.library;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.Iterator;

public class NotifyingRedirect extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		if(android.os.Build.VERSION.SDK_INT >= 11){
			// Holo theme on API 11+
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();
		
		Bundle bu = getIntent().getExtras(); //Does the bundle exist?
		if(bu != null){
			// A missing key reads as 0, so only an explicit 1 skips the redirect.
			if(bu.getInt("QuickFinish") == 1){
				finish();
				return;
			}
		}
		
		//Only the front task is checked: if it was started by this activity the app is not running yet,
		//so it is started through the splash screen; otherwise the intent is handled directly
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		Iterator<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(50).iterator();
		// With no task returned, nothing is started and the activity only finishes.
		if(tasks.hasNext()){
			ActivityManager.RunningTaskInfo task = tasks.next();
			// The class name is matched as a literal string, so moving or renaming this class
			// silently sends every launch down the direct path.
			if(task.baseActivity.getClassName().equals("com.v1.v1golf2.library.NotifyingRedirect") == true){
				
				Intent in = new Intent(NotifyingRedirect.this, SplashScreen.class);
				if(bu != null){
					in.putExtras(bu);
				}
				in.putExtra("FromNotify", "true");
	    		in.setData(getIntent().getData());
	    		startActivity(in);
			}else{
				redirectFunction(getIntent());
			}
		}
		
		finish();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
}
