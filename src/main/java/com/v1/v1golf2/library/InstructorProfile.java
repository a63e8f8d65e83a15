/*
 * Shows an instructor's profile page downloaded over HTTPS and passes the user's yes/no answer
 * back to the calling activity as a result code. onCreate reads the instructor, account and
 * academy IDs from the intent extras and starts BuildProfile. BuildProfile shows a progress
 * dialog, downloads the page on a pool thread, then on the UI thread loads the page into a WebView
 * and wires the two buttons. The VCCcheck field is written by the download and read later by the
 * Yes button, so the code returned depends on the header the server sent.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class InstructorProfile extends Activity
{
	//input data
	private String proID;
	private String accountID;
	private String academyID;

	ProgressDialog dialog; // Progress Dialog
	/**
	 * Value from the "VCC=<n>" header. -1 means no header has been read yet, which also keeps the
	 * download loop looking for it.
	 */
	private int VCCcheck = -1;

	//async task
	private BuildProfile BuildProfile;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FlurryAgent.onPageView();

		//check for bundle
		Bundle extras = getIntent().getExtras();
		if(extras!=null)
		{
			proID = extras.getString("InstructorID");
			accountID = extras.getString("AccountID");
			academyID = extras.getString("AcademyID");
		}
		
		BuildProfile = new BuildProfile();
		// Runs on the thread-pool executor rather than AsyncTask's default serial one. If starting
		// the task throws, only a toast is shown and the screen gets no layout.
		try
		{
			BuildProfile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, proID, accountID, academyID);
		}
		catch (Exception e)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.DEV10), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back reports result 1, the same code as the No button. Other keys return false so they
		// are not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(1);
			finish();
			return super.onKeyDown(keyCode, event);
		}
		else return false;
	}

	@Override
	public void onConfigurationChanged(Configuration conf)
	{
		super.onConfigurationChanged(conf);
	}

	////////////////////////////////////////////////////////////////////////
	// Progress Dialog Background Process ///
	////////////////////////////////////////////////////////////////////////

	private class BuildProfile extends AsyncTask<String, Integer, String>
	{
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = new ProgressDialog(InstructorProfile.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			try
			{
				dialog.show();
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... vars)
		{
			try
			{
				URL url = null;
				// Academy "V1GA" leaves out the ISA=1 parameter and any other academy adds it. A
				// null academyID makes equals throw, and the catch then returns null.
				if (vars[2].equals("V1GA"))url = new URL("https://secure.coaching.example/android/instructor_getinfo.asp?ProID=" + vars[0] + "&AccountID=" + vars[1]);
				else url = new URL("https://secure.coaching.example/android/instructor_getinfo.asp?ISA=1" + "&ProID=" + vars[0] + "&AccountID=" + vars[1]);

				URLConnection connection = url.openConnection();
				// Connecting must succeed within 1 second and each read within 30 seconds. A
				// timeout lands in the catch and yields null.
				connection.setConnectTimeout(1000);
				connection.setReadTimeout(30000);
				InputStream in = connection.getInputStream();
				BufferedInputStream buffer = new BufferedInputStream(in);
				String line = "";
				final int buffSize = 8192;
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(buffer, "UTF-8"), buffSize);
				String s = "";
				// lines are skipped until the "VCC=<n>" header has been read; the rest is the page body
				while ((line = bufferedReader.readLine()) != null)
				{
					if(VCCcheck == -1)
					{						
						// For example "VCC=1" splits into ["VCC", "1"] and sets VCCcheck to 1.
						// Every later line is appended to the page without its line break.
						String temp[] = line.split("=");
						if(temp[0].equals("VCC"))
						{
							VCCcheck = Integer.parseInt(temp[1]);
						}
					}
					else
					{
						s += line;
					}
				}
				bufferedReader.close();
				buffer.close();
				in.close();
				// If no VCC header arrives, the result is an empty string and VCCcheck stays -1.
				return s;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(final String s)
		{
			// The guard covers a dialog whose show() failed in onPreExecute. The layout is set
			// only after this, so the screen stays empty until the download ends.
			if ((dialog != null) && dialog.isShowing()) dialog.dismiss();

			// setup UI
			setContentView(R.layout.instructor_profile);

			//setup the webview
			WebView viewer = (WebView) findViewById(R.id.webview);
			viewer.setVerticalScrollBarEnabled(true);
			viewer.setHorizontalScrollBarEnabled(true);
			// The page goes through loadDataWithBaseURL with a null base URL on every API level.
			if (android.os.Build.VERSION.SDK_INT < 11)
			{
				viewer.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
			}
			else viewer.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
			viewer.setId(1);

			//buttons
			Button yesButton = (Button) findViewById(R.id.helpButton);
			yesButton.setText(getString(R.string.yes));
			yesButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{	
					// VCC 0 returns result 0. Any other value, including -1 when no header came,
					// returns the instructor ID parsed as an int, e.g. ProID "57" gives result 57.
					if(VCCcheck == 0)
					{
						setResult(0);
					}
					else
					{
						setResult(Integer.parseInt(proID));
					}
					
					finish();
				}
			});

			Button noButton = (Button) findViewById(R.id.secondButton);
			noButton.setVisibility(View.VISIBLE);
			noButton.setText(getString(R.string.no));
			noButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					setResult(1);
					finish();
				}
			});

		}
	}
}
