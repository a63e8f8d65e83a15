/*
 * Hosts the store preview screen: it picks the Holo theme on newer devices unless the package is
 * listed in Consts.appsWithCutomTheme, inflates the layout holding StorePreviewFragment, opens and
 * closes an analytics session around the visible lifetime, and forwards billing activity results
 * to that fragment's IabHelper.
 */
package com.v1.v1golf2.library;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class StorePreviewActivity extends BaseFragmentActivity{

    String SwingID = null;
    String Academy = null;
    Integer ViewFeeder = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       //If this device is running 3.0+ - change theme
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Consts.appsWithCutomTheme.contains(getPackageName())){
           setTheme(android.R.style.Theme_Holo);
       }
        setContentView(R.layout.store_preview_fragment);

        TextView title = (TextView)findViewById(R.id.title_text);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            String x = title.getText() + getString(R.string.space_dash) + getString(R.string.store);
            title.setText(x);
        }
        loader(getString(R.string.preview));
      
    }

    @Override
    public void onStart() {
        super.onStart();
        
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
       super.onStop();
       
      FlurryAgent.onEndSession(this);
    }
    
    //iap start
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
          Log.d("V1", "onActivityResult - storepreview("+requestCode+","+resultCode+","+data);
          // The fragment's mHelper must already exist; results it does not recognise fall through
          // to the default handling, and if the fragment is absent the result is dropped.
          StorePreviewFragment s = (StorePreviewFragment)getSupportFragmentManager().findFragmentById(R.id.store_preview_fragment);
          if(s != null){
               if (!s.mHelper.handleActivityResult(requestCode, resultCode, data)) {    
                   super.onActivityResult(requestCode, resultCode, data);
               }
               else {         
                   Log.d("V1", "onActivityResult handled by IABUtil.");
              }
          }
    }
    //iap - end
}
