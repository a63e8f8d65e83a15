/*
 * Rebuilds the drill list for the calling library screen. It deletes all drill rows, downloads an
 * XML listing for the app, sport, models account, academy and purchase account, and inserts one
 * drill row for each LockerRecord whose Instructor matches a fixed value. Parsing uses the
 * activity's currentSwingID and currentStatusID as its scratch space for each record. On success
 * it saves a hash of the listing, clears modelsDrillsChanged and returns "1". onPostExecute then
 * starts the models task for one package and calls finishLoad otherwise, and any failure shows an
 * alert and returns null.
 */
package com.v1.v1golf2.library.tasks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.v1.v1golf2.library.LibraryActivity;
import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.StorageManager;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SelectDrillsTask extends AsyncTask<String, Void, String> {

	private LibraryActivity libraryActivity;
	private String Login_String2;

	/**
	 * loginString2 is used as the purchase account unless the package check below picks another.
	 */
	public SelectDrillsTask(LibraryActivity libraryActivity, String loginString2) {
		this.libraryActivity = libraryActivity;
		this.Login_String2 = loginString2;
	}

	@Override
	protected String doInBackground(final String... args) {
		Log.d("V1","loading drills");
		// Shared activity fields serve as per-record scratch, so they are cleared before parsing
		// and again after each record.
		libraryActivity.currentSwingID = "";
		libraryActivity.currentStatusID = "";
		Boolean carryDelete = false;
		Integer zero = 0;

		String academyID = libraryActivity.app_preferences.getString("AcademyID", "");

		String swingPath = "";
		String swingAcademy = "";
		String swingDescription = "";
		Boolean swingIsModels = false;
		Long swingDate = null;
		String swingStoreID = "";

		String imageFileName = "";

		try {
			// Existing drills are removed before the download, so a failed download leaves the
			// list empty.
			libraryActivity.getContentResolver().delete(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/delete_all_drill/"), null, null);

			// Only for that one package name does the purchase account come from Utils; otherwise
			// it is the ID passed in.
			String purchaseAccount = (libraryActivity.getPackageName().equals("com.v1sports.v1baseball"))
				? Utils.getPurchasedAccount(libraryActivity)
				: Login_String2;

			String tempUrlString = "https://secure.swing-locker.example/android/xml_locker_md_new2.asp?App="
					+ Utils.getAppCode(libraryActivity) + "&SportID=" + Utils.getSportId(libraryActivity)
					+ "&ModelsAccount=" + Utils.getModelsAccount(libraryActivity)
					+ "&AcademyID=" + academyID + "&PurchaseAccount=" + purchaseAccount;

			URL url = new URL(tempUrlString);

			URLConnection ucon = url.openConnection();
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(30000);
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is, 1024);
			ByteArrayOutputStream baf = new ByteArrayOutputStream(1024);


			byte[] buffer = new byte[50];
			int current = 0;
			// Reads in 50-byte chunks and writes only the count actually read, so a short final
			// chunk adds no stale bytes.
			while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
				baf.write(buffer, 0, current);
			}
			String xmlResult = new String(baf.toByteArray());

			bis.close();
			is.close();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlResult));
			int eventType = xpp.getEventType();
			String currentTextTag = "";

			while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {
				if (!isCancelled()) {
					if (eventType == XmlPullParser.START_TAG) {
						currentTextTag = xpp.getName();
					} else if (eventType == XmlPullParser.TEXT && !xpp.isWhitespace()) {
						if (currentTextTag
								.equals("SwingID")) {
							libraryActivity.currentSwingID = xpp.getText();
						} else if (currentTextTag.equals("Path")) {
							swingPath = xpp.getText();
						} else if (currentTextTag
								.equals("Description")) {
							swingDescription = xpp.getText();
						} else if (currentTextTag
								.equals("StatusID")) {
							libraryActivity.currentStatusID = xpp.getText();
						} else if (currentTextTag
								.equals("Instructor")) {
							// The flag stays set until the record ends, and only flagged records
							// become drills.
							if (xpp.getText().equals("iPhone Models")) {
								swingIsModels = true;
							}
						} else if (currentTextTag.equals("Date")) {
							// A non-numeric Date throws and ends the load in the generic catch,
							// with no hash saved.
							swingDate = Long.parseLong(xpp.getText());
						} else if (currentTextTag.equals("Academy")) {
							swingAcademy = xpp.getText();
						}
						else if (currentTextTag.equals("StoreID")) {
							swingStoreID = xpp.getText();
						}
					} else if (eventType == XmlPullParser.END_TAG
							&& ("LockerRecord".equals(xpp.getName()))) {

						// For example, swing 55 gets "55_drill.jpg".
						imageFileName = libraryActivity.currentSwingID + "_drill.jpg";

						//only swings from Models are added as drills
						if (swingIsModels) {

							//change to .mp4
							String newSwingPath = swingPath.substring(0, swingPath.length() - 3) + "mp4";

							// Only the mp4 name is checked, while the Path column keeps the
							// original server path.
							File testVideoFile = new File(StorageManager.getProperFilePath(newSwingPath));
							if (testVideoFile.exists()) {
								//create it, already downloaded
								ContentValues drillValues = new ContentValues();
								// Drill rows use fixed values for status, instructor, type and
								// accounts, unlike locker rows, plus the StoreID from the listing.
								drillValues.put("SwingID", libraryActivity.currentSwingID);
								drillValues.put("Path", swingPath);
								drillValues.put("Description", swingDescription);
								drillValues.put("StatusID", "0");
								drillValues.put("InstructorName", "1");
								drillValues.put("Date", swingDate);
								drillValues.put("AcademyID", swingAcademy);
								drillValues.put("Thumb", imageFileName);
								drillValues.put("DeleteFlag", carryDelete);
								drillValues.put("Organize", zero);

								drillValues.put("SwingType", 4);
								drillValues.put("AccountID", "0");
								drillValues.put("AccountID_ISA", "0");
								drillValues.put("Downloaded_Flag", 1);
								drillValues.put("Orientation", zero);
								drillValues.put("StoreID", swingStoreID);
								libraryActivity.getContentResolver().insert(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/create_video"), drillValues);

								ContentValues drillValues2 = new ContentValues();
								// The insert wrote Organize 0, and only the already-downloaded
								// drill is then moved to 4; the other branch keeps 0.
								drillValues2.put("Organize", 4);
								//update the Organize value in the DB
								libraryActivity.getContentResolver().update(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/update_swing_misc/" + libraryActivity.currentSwingID), drillValues2, null, null);
							} else {
								//create it
								ContentValues drillValues = new ContentValues();
								drillValues.put("SwingID", libraryActivity.currentSwingID);
								drillValues.put("Path", swingPath);
								drillValues.put("Description", swingDescription);
								drillValues.put("StatusID", "0");
								drillValues.put("InstructorName", "1");
								drillValues.put("Date", swingDate);
								drillValues.put("AcademyID", swingAcademy);
								drillValues.put("Thumb", imageFileName);
								drillValues.put("DeleteFlag", carryDelete);
								drillValues.put("Organize", zero);

								drillValues.put("SwingType", 4);
								drillValues.put("AccountID", "0");
								drillValues.put("AccountID_ISA", "0");
								// The file is not on disk, so the drill is recorded as not
								// downloaded.
								drillValues.put("Downloaded_Flag", zero);
								drillValues.put("Orientation", zero);
								drillValues.put("StoreID", swingStoreID);
								libraryActivity.getContentResolver().insert(Uri.parse("content://" + libraryActivity.getPackageName() + ".library.db/create_video"), drillValues);
							}
						}
						// reset settings
						libraryActivity.currentSwingID = "";
						libraryActivity.currentStatusID = "";
						swingIsModels = false;
						swingAcademy = "";
						swingPath = "";
						swingDescription = "";
						swingStoreID = "";
						swingDate = null;
					}

					eventType = xpp.next();
				} else {
					libraryActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									libraryActivity.getApplicationContext(),
									libraryActivity.getString(R.string.Drills2),
									Toast.LENGTH_LONG).show();


							onPostExecute(null);
						}
					});

					eventType = 1; /* END_DOCUMENT */
				}
			}

			// Reached only after the parse loop finishes without throwing.
			SharedPreferences.Editor editor = libraryActivity.app_preferences.edit();
			editor.putInt("modelsDrillsHash", xmlResult.hashCode());
			editor.putBoolean("modelsDrillsChanged", false);
			editor.commit();
			// A non-null result tells onPostExecute that the load succeeded.
			return "1";

		} catch (SocketTimeoutException e) {
			// Timeouts get their own message; returning null makes onPostExecute call finishLoad.
			libraryActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = new AlertDialog.Builder(libraryActivity)
							.setTitle(libraryActivity.getString(R.string.error))
							.setPositiveButton(
									libraryActivity.getString(R.string.ok), null)
							.setMessage(libraryActivity.getString(R.string.Drills3))
							.create();
					try {
						dialog.show();
					}
					//catching android bug
					catch (Exception e) {

					}
				}
			});

			return null;
		} catch (Exception e) {
			// Any other failure, including XML or number parse errors, shows the generic message.
			libraryActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = new AlertDialog.Builder(libraryActivity)
							.setTitle(libraryActivity.getString(R.string.error))
							.setPositiveButton(
									libraryActivity.getString(R.string.ok), null)
							.setMessage(libraryActivity.getString(R.string.Drills4))
							.create();
					try {
						dialog.show();
					}
					//catching android bug
					catch (Exception e) {

					}
				}
			});

			return null;
		}
	}

	@Override
	protected void onPostExecute(final String result) {

		// Only the golf app has the V1 Golf Plus models tab; the others finish here.
		if (libraryActivity.getPackageName().equals("com.v1.v1golf2")
			&& result != null)
		 {
			 libraryActivity.startV1GPModelsTask();
		 } else {
			 // Also reached for the golf package whenever doInBackground failed, since both catch
			 // blocks return null.
			 libraryActivity.finishLoad();
		 }

	}
}
