/*
 * Syncs the signed-in account's swing videos from a server XML listing into the app's content
 * provider, behind a progress dialog that is shown in onPreExecute and closed in onPostExecute or
 * in an error handler. Before downloading, it checks whether the account already has local videos
 * and, if it does, calls update_swings_mark on them and remembers that it did. Each LockerRecord
 * with a status below 4 is then inserted or updated, depending on whether its video file is on
 * disk and whether a matching row exists. If marks were set, delete_swings_mark runs after the
 * parse.
 */
package com.v1.v1golf2.library.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.v1.v1golf2.library.R;
import com.v1.v1golf2.library.StorageManager;
import com.v1.v1golf2.library.V1GolfLib;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RefreshLockerTask extends AsyncTask<String, Void, String> {

	private ProgressDialog myProgressDialog;
	private Activity context;
	private V1GolfLib application;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	String Login_String;
	String Login_String2;

	/**
	 * Both login IDs are read once here, with "0" as the default, and are used in every provider
	 * URI and in the server URL.
	 */
	public RefreshLockerTask(Activity theContext) {
		this.context = theContext;

		app_preferences = PreferenceManager.getDefaultSharedPreferences(context);

		editor = app_preferences.edit();

		Login_String = app_preferences.getString("LoggedInUser", "0");
		Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

		this.application = (V1GolfLib) context.getApplication();
	}

	@Override
	protected void onPreExecute() {
		myProgressDialog = new ProgressDialog(this.context);
		myProgressDialog.setMessage(context.getString(R.string.Locker1));
		myProgressDialog.setIndeterminate(true);
		myProgressDialog.setCanceledOnTouchOutside(false);
		// Cancelling only closes the dialog; the background work keeps running.
		myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

	        @Override
	        public void onCancel(DialogInterface arg0) {
	        	// close the dialog
	        	if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
	        		myProgressDialog.dismiss();
	        	}
	        }
		});
		try {
			myProgressDialog.show();
		}
		//catching android bug
		catch (Exception e) {

        }

	}

	 @Override
	 protected String doInBackground(final String... args) {
		// Stays true when the account had no local videos or the lookup failed, which makes
		// missing-file records be inserted without checking for an existing row. It becomes false
		// once marks are set, and that turns on the update-or-insert path and the final delete of
		// marked rows.
		Boolean delete = true;
		// Fixed values written into new rows; organize also fills Downloaded_Flag and StoreID.
		Boolean deleteFlag = false;
		Integer organize = 0;
		Integer orientation = 0;
		try{

			//see if there are video in there
			Cursor allV =  context.getContentResolver().query(Uri.parse("content://" + this.context.getPackageName() + ".library.db/fetch_all_video/" + Login_String + "/" + Login_String2), null, null, null, null);

			if(allV != null)
			{
				if(allV.getCount() > 0)
				{
					//flag them all as a mark
					this.context.getContentResolver().update(Uri.parse("content://" + this.context.getPackageName() + ".library.db/update_swings_mark/" + Login_String + "/" + Login_String2), null, null, null);
					delete = false;
				}
				allV.close();
			}
		}
		catch(Exception d)
		{
			d.printStackTrace();
		}


		try {

			URL url = new URL("https://secure.swing-locker.example/android/xml_locker2.asp?V1GA_AccountID=" + Login_String + "&ISA_AccountID=" + Login_String2);
			Log.d("V1", "hitting " + url.getPath());
			URLConnection ucon = url.openConnection();
			// A connect or read timeout throws SocketTimeoutException, which has its own catch and
			// message below.
			ucon.setConnectTimeout(3000);
			ucon.setReadTimeout(30000);
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
				// Reads one byte at a time; 50 is only the starting capacity, and the buffer grows
				// as needed.
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
			}
			// Decodes with the platform default charset.
			String xmlResult = new String(baf.toByteArray());

			// The hash is saved before parsing, so it is kept even if a later record fails to
			// parse.
			editor.putInt("lockerHash", xmlResult.hashCode());
			editor.commit();

			bis.close();
			is.close();

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xmlResult));
			int eventType = parser.getEventType();

			// These hold one record's values; a record that lacks a tag keeps the empty default,
			// or null for the date.
			String swingID = "";
			String swingPath = "";
			String swingDescription = "";
			String swingAcademy = "";
			String swingStatusID = "";
			String currentTag = "";
			String swingInstructor = "";
			Long swingDate = null;

			// The parser keeps only the tag name most recently opened. Whitespace between tags is
			// skipped.
			while (eventType != XmlPullParser.END_DOCUMENT && !isCancelled()) {

					if (eventType == XmlPullParser.START_TAG) {
						currentTag = parser.getName();
					} else if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
						if (currentTag.equals("SwingID")) {
							swingID = parser.getText();
						} else if (currentTag.equals("Path")) {
							swingPath = parser.getText();
						} else if (currentTag.equals("Description")) {
							swingDescription = parser.getText();
						} else if (currentTag.equals("StatusID")) {
							swingStatusID = parser.getText();
						} else if (currentTag.equals("Instructor")) {
							swingInstructor = parser.getText();
						} else if (currentTag.equals("Date")) {
							// A non-numeric Date throws NumberFormatException, which ends the
							// whole sync in the generic catch below.
							swingDate = Long.parseLong(parser.getText());
						} else if (currentTag.equals("Academy")) {
							swingAcademy = parser.getText();
						}
					} else if (eventType == XmlPullParser.END_TAG
							&& ("LockerRecord".equals(parser.getName()))) {

						// Records with status 4 or higher are skipped, though their fields are
						// still reset. For example, "2" is processed and "5" is not; a record with
						// no StatusID leaves "" here, which parseInt rejects.
						if(Integer.parseInt(swingStatusID) < 4)
						{
							//see if we're updating or deleting or doing nothing

							String tempOldSwingDescription = "";
							Integer lockerResults;


							// Looks up an existing row by swing ID and academy; its count decides
							// between update and insert further down.
							Cursor swingFromLocker = this.context.getContentResolver().query(Uri.parse("content://" + this.context.getPackageName() + ".library.db/fetch_swing_swingid/" + swingID + "/" + swingAcademy), null, null, null, null);

							lockerResults = swingFromLocker.getCount();

							if (lockerResults > 0) {
								String swingDescription_Column = "Description";
								int swingDescription_Column_id = swingFromLocker.getColumnIndexOrThrow(swingDescription_Column);
								tempOldSwingDescription = swingFromLocker.getString(swingDescription_Column_id);

								//take the new description when only one side carries the unbilled mark
								if ((swingDescription.contains("[Unbilled]") && !tempOldSwingDescription.contains("[Unbilled]")) || (tempOldSwingDescription.contains("[Unbilled]") && !swingDescription.contains("[Unbilled]"))) {
									// For example, with old "Lesson [Unbilled]" and new "Lesson",
									// the new text wins. When both or neither carry the mark, the
									// local description is kept.
									tempOldSwingDescription = swingDescription;
								}

							}

							swingFromLocker.close();

							String imageFileName = "";
							// Status 3 gets an _A thumbnail and every other status a _V one, so
							// swing 123 with status 3 gives "123_A.jpg". This uses the status as
							// received, before any pro-app change below.
							if (!swingStatusID.equals("3")) {
								imageFileName = swingID + "_V.jpg";
							} else {
								imageFileName = swingID + "_A.jpg";
							}


							//now see if the file exists either as is or with the mp4 extension
							File testVideoFileMp4 = new File(StorageManager.getProperFilePath(swingPath));
							// The server path is kept as given for the on-disk branch, even when
							// the file is found only under its mp4 name.
							String swingPathForDBUpdate = swingPath;
							boolean onDisk = testVideoFileMp4.exists();

							if(!onDisk)
							{
								String oldSwingPath = swingPath;

								// Replaces the last three characters with "mp4", so
								// "clips/123.mov" becomes "clips/123.mp4".
								String newSwingPath = oldSwingPath.substring(0, oldSwingPath.length() - 3) + "mp4";

								File testVideoFile = new File(StorageManager.getProperFilePath(newSwingPath));
								onDisk = testVideoFile.exists();
								if (!onDisk) //mp4 doesn't exist either so we need to add it no matter what
								{
									// With no marks set there was no local library, so the record
									// is inserted directly.
									if(delete)
									{
										// In the pro app, status 3 is kept and any other status is
										// stored as "0".
										if(Utils.isProApp(this.context))
										{
											if (swingStatusID.equals("3")) {
												swingStatusID = "3";
											} else {
												swingStatusID = "0";
											}
										}
										//create it
										ContentValues swingValues = new ContentValues();
										swingValues.put("SwingID", swingID);
										// The original server path is stored, not the mp4 variant
										// that was looked for.
										swingValues.put("Path", oldSwingPath);
										swingValues.put("Description", swingDescription);
										swingValues.put("StatusID", swingStatusID);
										swingValues.put("InstructorName", swingInstructor);
										swingValues.put("Date", swingDate);
										swingValues.put("AcademyID", swingAcademy);
										swingValues.put("Thumb", imageFileName);
										swingValues.put("DeleteFlag", deleteFlag);
										swingValues.put("Organize", organize);

										swingValues.put("SwingType", 9);
										swingValues.put("AccountID", Login_String);
										swingValues.put("AccountID_ISA", Login_String2);
										swingValues.put("Downloaded_Flag", organize);
										swingValues.put("Orientation", orientation);
										swingValues.put("StoreID", organize);
										Log.d("V1", "b: added " + swingID);
										this.context.getContentResolver().insert(Uri.parse("content://" + this.context.getPackageName() + ".library.db/create_video"), swingValues);
									}
									else
									{
										// Marks were set, so an existing row is updated in place
										// by swing ID with the merged description. SwingID,
										// Organize, SwingType and the account columns are left
										// untouched.
										if(lockerResults > 0)
										{
											if(Utils.isProApp(this.context))
											{
												if (swingStatusID.equals("3")) {
													swingStatusID = "3";
												} else {
													swingStatusID = "0";
												}
											}
											//replace it
											ContentValues swingValues = new ContentValues();
											swingValues.put("Path", oldSwingPath);
											swingValues.put("Description", tempOldSwingDescription);
											swingValues.put("StatusID", swingStatusID);
											swingValues.put("InstructorName", swingInstructor);
											swingValues.put("Date", swingDate);
											swingValues.put("AcademyID", swingAcademy);
											swingValues.put("Thumb", imageFileName);
											// Writes DeleteFlag false for the updated row before
											// the delete_swings_mark call at the end.
											swingValues.put("DeleteFlag", deleteFlag);
											this.context.getContentResolver().update(Uri.parse("content://" + this.context.getPackageName() + ".library.db/update_swing_swingid/" + swingID), swingValues, null, null);


										}
										else {
											// With no matching row, the record is inserted just as
											// in the no-marks case.
											if (Utils.isProApp(this.context)) {
												if (swingStatusID.equals("3")) {
													swingStatusID = "3";
												} else {
													swingStatusID = "0";
												}
											}
											//create it
											ContentValues swingValues = new ContentValues();
											swingValues.put("SwingID", swingID);
											swingValues.put("Path", oldSwingPath);
											swingValues.put("Description", swingDescription);
											swingValues.put("StatusID", swingStatusID);
											swingValues.put("InstructorName", swingInstructor);
											swingValues.put("Date", swingDate);
											swingValues.put("AcademyID", swingAcademy);
											swingValues.put("Thumb", imageFileName);
											swingValues.put("DeleteFlag", deleteFlag);
											swingValues.put("Organize", organize);

											swingValues.put("SwingType", 9);
											swingValues.put("AccountID", Login_String);
											swingValues.put("AccountID_ISA", Login_String2);
											swingValues.put("Downloaded_Flag", organize);
											swingValues.put("Orientation", orientation);
											swingValues.put("StoreID", organize);
											Log.d("V1", "c: added " + swingID);
											this.context.getContentResolver().insert(Uri.parse("content://" + this.context.getPackageName() + ".library.db/create_video"), swingValues);
										}

									}
								}

							}

							// True when the file exists under the original path or under its mp4
							// name.
							if (onDisk) //found the file on disk so update and move on
							{
								Log.d("V1","adding swing id " + swingID + " becasue it already exists on disk") ;
								if(Utils.isProApp(this.context))
								{
									if (swingStatusID.equals("3")) {
										swingStatusID = "3";
									} else {
										swingStatusID = "0";
									}
								}

								Log.d("V1","path is "+swingPathForDBUpdate) ;

								// This check matches on path, not on swing ID and academy as the
								// earlier lookup did.
								Cursor pathExists = this.context.getContentResolver().query(Uri.parse("content://" + this.context.getPackageName() + ".library.db/fetch_swing_path/" + swingPathForDBUpdate), null, null, null, null);

								// No row has this path: insert it as downloaded, then set Organize
								// to 9 in a second update, since the insert writes Organize 0.
								if (pathExists.getCount() == 0)
								{
									Log.d("V1","content://" + this.context.getPackageName() + ".library.db/fetch_swing_path/" + swingPathForDBUpdate + " says that it's not in the DB") ;

									//create it

									ContentValues swingValues = new ContentValues();
									swingValues.put("SwingID", swingID);
									swingValues.put("Path", swingPathForDBUpdate);
									swingValues.put("Description", swingDescription);
									swingValues.put("StatusID", swingStatusID);
									swingValues.put("InstructorName", swingInstructor);
									swingValues.put("Date", swingDate);
									swingValues.put("AcademyID", swingAcademy);
									swingValues.put("Thumb", imageFileName);
									swingValues.put("DeleteFlag", deleteFlag);
									swingValues.put("Organize", organize);

									swingValues.put("SwingType", 9);
									swingValues.put("AccountID", Login_String);
									swingValues.put("AccountID_ISA", Login_String2);

									//the video is already on disk, so mark it as downloaded
									swingValues.put("Downloaded_Flag", 1);

									swingValues.put("Orientation", orientation);
									swingValues.put("StoreID", organize);
									Log.d("V1", "a: added " + swingID);
									this.context.getContentResolver().insert(Uri.parse("content://" + this.context.getPackageName() + ".library.db/create_video"), swingValues);

									ContentValues swingValues2 = new ContentValues();
									swingValues2.put("Organize", 9);
									//update the Organize value in the DB
									this.context.getContentResolver().update(Uri.parse("content://" + this.context.getPackageName() + ".library.db/update_swing_misc/" + swingID), swingValues2, null, null);
								}
								else{
									// The row exists: only DeleteFlag is reset to 0, and its
									// description and other columns stay as they were.
									ContentValues swingValues2 = new ContentValues();
									swingValues2.put("DeleteFlag", 0);
									//clear the delete flag in the DB
									this.context.getContentResolver().update(Uri.parse("content://" + this.context.getPackageName() + ".library.db/update_swing_misc/" + swingID), swingValues2, null, null);
								}

								pathExists.close();
							}

						}

						// Clears the values so the next record cannot inherit fields it does not
						// carry.
						swingID = "";
						swingPath = "";
						swingDescription = "";
						swingAcademy = "";
						swingStatusID = "";
						swingInstructor = "";
						swingDate = null;
					}

					eventType = parser.next();

			}

			// Runs only when marks were set at the start.
			if(!delete)
			{
				//see if we have any swings that are marked those are the ones we should delete
				this.context.getContentResolver().delete(Uri.parse("content://" +  context.getPackageName() + ".library.db/delete_swings_mark/"), null, null);
			}

			// Every path returns null; onPostExecute ignores the result.
			return null;
		} catch (SocketTimeoutException e) {
			// Runs on the worker thread; the alert itself is built through runOnUiThread because
			// dialogs need the UI thread.
			try {
				if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
					myProgressDialog.dismiss();
				}
			}
			//catching android bug
			catch (Exception new_e) {

			}

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.error))
							.setPositiveButton(
									context.getString(R.string.ok), null)
							.setMessage(context.getString(R.string.Locker3)).create();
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
			try {
				if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
					myProgressDialog.dismiss();
				}
			}
			//catching android bug
			catch (Exception new_e) {

			}

			e.printStackTrace();

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Dialog dialog = new AlertDialog.Builder(context)
							.setTitle(context.getString(R.string.error))
							.setPositiveButton(
									context.getString(R.string.ok), null)
							.setMessage(context.getString(R.string.Drills4)).create();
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
	 // The error handlers may already have closed the dialog, so isShowing guards against a second
	 // dismiss.
	 try {
		if ((myProgressDialog != null) && (myProgressDialog.isShowing())) {
			myProgressDialog.dismiss();
			}
		}
		//catching android bug
		catch (Exception e) {

		}
 }
}
