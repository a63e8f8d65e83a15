/*
 * Sends one GET request to a lesson-view endpoint with the account, academy and swing ids from
 * execute arguments 0, 1 and 2, and closes the response unread. Every exception is swallowed and
 * "1" is returned regardless, so callers cannot tell success from failure.
 */
package com.v1.v1golf2.library.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LessonView extends AsyncTask<String, String, String> {
	@Override
	protected String doInBackground(String... str) {
	       try {
   			// The ids are concatenated as given, without URL encoding.
   			URL lesson_view = new URL("https://www.v1golfacademy.com/scripts/lesson_view.asp?AccountID=" + str[0] + "&AcademyID=" + str[1] + "&SwingID=" + str[2]);
			Log.d("V1", "https://www.v1golfacademy.com/scripts/lesson_view.asp?AccountID=" + str[0] + "&AcademyID=" + str[1] + "&SwingID=" + str[2]);
   			URLConnection urlConnection = lesson_view.openConnection();
	        InputStream inputStream = urlConnection.getInputStream();
	        urlConnection.setConnectTimeout(1000);
	        urlConnection.setReadTimeout(30000);
	        inputStream.close();
	      } catch (Exception e) {
	    	  
	      }
		return "1";
	}

}
