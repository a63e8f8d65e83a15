/*
 * Activity that receives an NFC NDEF message and reads a slash-separated text payload from its
 * first record. When no swing with that swing id and account id is stored yet, it adds a video row
 * to the local database. It then starts DownloadEncodedVideo with the parsed fields. onNewIntent
 * only replaces the current intent, onResume checks for ACTION_NDEF_DISCOVERED and calls
 * processIntent, and processIntent finishes the activity whether or not parsing worked.
 * createMimeRecord builds a MIME-typed record from a type string and payload bytes.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import com.v1.v1golf2.library.util.UriHelper;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@SuppressLint({ "SdCardPath", "NewApi" })
@SuppressWarnings("deprecation")
public class Beam extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Handling the intent here covers both a cold launch and an intent delivered through
		// onNewIntent, since onResume follows it.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) processIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		// onResume gets called after this to handle the intent
		setIntent(intent);
	}

	void processIntent(Intent intent) {
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Only one message sent during the beam
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		// The first record holds the data
		String body = new String(msg.getRecords()[0].getPayload());
		try {
			// break down body string
			String[] bodyArray = body.split("/");
			if (bodyArray.length > 1) {
				String swingID = bodyArray[0];
				String accountID = bodyArray[1];
				String description = bodyArray[2];
				String swingType = bodyArray[3];
				String path = bodyArray[4];
				
				// see if this video already exists in this user's account
				String searchUri = "content://" + this.getPackageName() + ".library.db/fetch_swing_swingid/";
				// The swing id and account id are appended as path segments; loadInBackground runs
				// synchronously on this thread.
				CursorLoader cl = new CursorLoader(this, Uri.parse(searchUri + swingID + "/" + accountID), null, null, null, null);
				Cursor results = cl.loadInBackground();
				if (results.getCount() == 0) {
					// Insert video record into local database
					Date now = new Date();
					// The thumbnail keeps the video's base name with a .jpg extension, so a.mp4
					// becomes a.jpg, resolved through StorageManager.getProperFilePath.
					String thumbPath = StorageManager.getProperFilePath(UriHelper.stripFileExtension(path) + ".jpg");
					// One more than the number of labels, so 5 labels give 6; the same value is
					// stored in Organize and SwingType.
					int maxIndex = getResources().getStringArray(R.array.labels).length + 1;
					try {
						ContentValues values = new ContentValues();
				        values.put("SwingID", swingID);
						values.put("Path", path);
						// The stored description is the beamed_video string; the description from
						// the payload goes only to the download intent.
						values.put("Description", getString(R.string.beamed_video));
						values.put("StatusID", "3");
	                    values.put("InstructorName", "1");
	                    // Stored in whole seconds, so 123456789 ms becomes 123456 s.
	                    values.put("Date", Long.valueOf(TimeUnit.SECONDS.convert(now.getTime(), TimeUnit.MILLISECONDS)));
	                    values.put("AcademyID", accountID);
	                    values.put("Thumb", thumbPath);
	                    values.put("DeleteFlag", false);
	                    values.put("Organize", Integer.valueOf(maxIndex));
	                    values.put("SwingType", Integer.valueOf(maxIndex));
	                    values.put("AccountID", "0");
	                    values.put("AccountID_ISA", "0");
	                    values.put("Downloaded_Flag", 1);
	                    values.put("Orientation", 0);
						values.put("StoreID", 0);
						
						String columnUri = "content://" + this.getPackageName() + ".library.db/create_video";
						getContentResolver().insert(Uri.parse(columnUri), values);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.d("V1", "Beam.java - cursor count greater than zero");
				}
				
				// The cursor is closed whether or not a row was inserted.
				results.close();
				
				Intent i = new Intent(this, DownloadEncodedVideo.class);
				i.putExtra("Path", path);
				i.putExtra("SwingID", swingID);
				i.putExtra("Description", description);
				i.putExtra("AcademyID", accountID);
				// A non-numeric swingType makes parseInt throw; the outer catch then skips
				// startActivity, but finish still runs.
				i.putExtra("SwingType", Integer.parseInt(swingType));
				i.putExtra("Beamed", true);
				startActivity(i);
			}
		} catch (Exception e) {
		}
		// Runs on every path, after the download activity starts or after any failure.
		finish();
	}
	
	// The type is encoded as US-ASCII and the record id is empty.
	public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
	    return mimeRecord;
	}
}
