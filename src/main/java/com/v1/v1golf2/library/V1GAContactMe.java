/*
 * Shows a contact form that collects first name, last name, email and an optional phone number,
 * and prefills the email box from the account stored in shared preferences. Tapping the create
 * button copies the four boxes into the activity's fields and validates them. When every check
 * passes and the device is online, it starts a ContactMe task on the thread pool with those
 * values. A failed check is reported with an error dialog, and a missing required field also gets
 * its label shown in red. An image opens an external web page, and Flurry sessions are opened in
 * onStart and closed in onStop.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.v1.v1golf2.library.tasks.ContactMe;
import com.v1.v1golf2.library.util.NetworkConnectionUtils;

public class V1GAContactMe extends BaseActivity {

    Dialog about;

    /**
     * These hold the latest submitted form values. They are overwritten on every tap of the create
     * button and start as empty strings, so the checks never see null.
     */
    String sEmail = "";
    String sPhone = "";
    String sFirstName = "";
    String sLastName = "";

    ProgressDialog myProgressDialog;

    @Override
    public void onCreate(Bundle icicle) {
        // On API 11 and later the Holo theme is applied unless the package is listed in
        // Consts.appsWithCutomTheme. It must be set before super.onCreate and setContentView so
        // the layout is inflated with it.
        if (Build.VERSION.SDK_INT >= 11 && !Consts.appsWithCutomTheme.contains(getPackageName()))
            setTheme(android.R.style.Theme_Holo);// this sets the holo theme for contact me page only

        super.onCreate(icicle);
        setContentView(R.layout.contact_me);
        FlurryAgent.onPageView();
        // This must be assigned before getUsername is called two lines below, because that method
        // reads from it.
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);

        EditText uName = (EditText) findViewById(R.id.txt_username);
        uName.setText(getUsername());
        ImageView branded_academy_iv = (ImageView) findViewById(R.id.branded_academy_iv);
        branded_academy_iv.setVisibility(View.VISIBLE);
        // Opens the branded academies web page in whatever app handles a VIEW intent.
        branded_academy_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.golf-site.example/coaches-instructors/branded-academies/"));
                startActivity(viewIntent);
            }
        });
        Button createButton = (Button) findViewById(R.id.create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                //check for input
                EditText fnEd = (EditText) findViewById(R.id.fn_box);
                EditText lnEd = (EditText) findViewById(R.id.ln_box);
                EditText usernameEd = (EditText) findViewById(R.id.txt_username);
                EditText phoneEd = (EditText) findViewById(R.id.txt_phone);

                //close the soft keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(fnEd.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(lnEd.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(usernameEd.getWindowToken(), 0);

                sFirstName = fnEd.getText().toString();
                sLastName = lnEd.getText().toString();
                sEmail = usernameEd.getText().toString();
                sPhone = phoneEd.getText().toString();

                // Email, first name and last name are required, while the phone number is never
                // checked and may be empty. Only the exact empty string fails, so a field holding
                // just spaces counts as filled.
                if (sEmail.equals("") || sFirstName.equals("") || sLastName.equals("")) {
                    Dialog test = new AlertDialog.Builder(V1GAContactMe.this)
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(getString(R.string.ok), null)
                            .setMessage(getString(R.string.Join0)).create();
                    try {
                        test.show();
                    } catch (Exception e) {
                        //ignore if the dialog can't be shown
                    }

                    // Each required label is shown in red when its field is empty and hidden
                    // otherwise, so resubmitting clears the labels of fields that have since been
                    // filled. The requestFocus calls run in email, last name, first name order, so
                    // the last empty field wins: with email and first name both empty, focus ends
                    // on the first-name label.
                    TextView fnTV = (TextView) findViewById(R.id.fn);
                    TextView lnTV = (TextView) findViewById(R.id.ln);
                    TextView usernameTV = (TextView) findViewById(R.id.username_text);

                    if (sEmail.equals("")) {
                        usernameTV.setTextColor(Color.RED);
                        usernameTV.setVisibility(View.VISIBLE);
                        usernameTV.requestFocus();

                    } else {
                        usernameTV.setTextColor(Color.WHITE);
                        usernameTV.setVisibility(View.GONE);
                    }

                    if (sLastName.equals("")) {
                        lnTV.setTextColor(Color.RED);
                        lnTV.setVisibility(View.VISIBLE);
                        lnTV.requestFocus();

                    } else {
                        lnTV.setTextColor(Color.WHITE);
                        lnTV.setVisibility(View.GONE);
                    }

                    if (sFirstName.equals("")) {
                        fnTV.setTextColor(Color.RED);
                        fnTV.setVisibility(View.VISIBLE);
                        fnTV.requestFocus();

                    } else {
                        fnTV.setTextColor(Color.WHITE);
                        fnTV.setVisibility(View.GONE);
                    }

                } else if (!(sEmail.contains("@") && sEmail.contains("."))) {
                    // The email check only needs an '@' and a '.' somewhere in the text. For
                    // example, "a@b" fails because it has no dot, while "a.b@c" passes even though
                    // the dot comes before the '@'.
                    Dialog test = new AlertDialog.Builder(V1GAContactMe.this)
                            .setTitle(getString(R.string.error))
                            .setPositiveButton(getString(R.string.ok), null)
                            .setMessage(getString(R.string.Join6)).create();
                    try {
                        test.show();
                    } catch (Exception e) {
                        //ignore if the dialog can't be shown
                    }

                } else {
                    // The task is started only when NetworkConnectionUtils.isOnline reports a
                    // connection; otherwise a reconnect message is shown and nothing is sent.
                    if (NetworkConnectionUtils.isOnline(V1GAContactMe.this)) {


                        try {
                            // Runs on AsyncTask's shared thread pool instead of the default serial
                            // executor, with an empty argument array, since the form values travel
                            // through the constructor.
                            new ContactMe(V1GAContactMe.this, sFirstName, sLastName, sEmail, sPhone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        } catch (Exception e) {
                        }

                    } else {
                        Log.d("V1", "contact me - has internet connection failed");
                        Dialog test = new AlertDialog.Builder(V1GAContactMe.this)
                                .setTitle(getString(R.string.error))
                                .setPositiveButton(getString(R.string.ok), null)
                                .setMessage(getString(R.string.network_reconnect)).create();

                        try {
                            test.show();
                        } catch (Exception e) {
                            //ignore if the dialog can't be shown
                        }

                    }
                }//end of form complete check
            }
        });

        // Keeps the soft keyboard hidden when this window gains focus, so it does not open over
        // the form at launch.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public String getUsername() {
        // Returns null when no account is stored under the userAccount key.
        return app_preferences.getString("userAccount", null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This session is paired with onEndSession in onStop and is keyed by the flurry_id string
        // resource.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onConfigurationChanged(Configuration myConfig) {
        super.onConfigurationChanged(myConfig);
        if (Build.VERSION.SDK_INT >= 11)
            fixMenu();
    }

    public boolean onSearchRequested() {
        // Returning false declines search requests, so the search key does nothing on this screen.
        return false;
    }
}
