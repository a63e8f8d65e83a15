/*
 * Shows and edits one student's bio (name, email, phone, SMS flag and headshot) inside
 * StudentsActivity. It reads and writes student rows through the app's content provider URIs and
 * tracks the "current student" in the default SharedPreferences. onCreateView loads a row, using
 * the activity's student ID or else the stored current ID, and hands it to popuplateFields.
 * popuplateFields binds the views, sets the button labels through changeBioButton and wires the
 * select, delete and headshot handlers. Selecting stores the student as current, creating the row
 * first through createNew when the ID is "-1"; deleting runs through deleteStudent, saveCurrent
 * writes edits back, and onResume and onActivityResult reload the headshot.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.CursorLoader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;


public class StudentsFragment_Bio extends BaseFragment  {

    private V1GolfLib application;
    private FrameLayout viewer = null;
    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
	EditText nameText, emailText, phoneText;
    ToggleButton smsButton;
	Boolean mDualPane;
	String mCurFilter;
    FragmentManager fm;
	/**
	 * Static, so it holds whichever instance ran onCreate most recently, not one per instance.
	 */
	static StudentsFragment_Bio me;
    static  ColorStateList csl;
    Button selectStudent, deleteStudent;
    /**
     * Shared by all instances; onDestroy resets it only when it is set, and no code in this class
     * assigns it.
     */
    private static DrawableBackgroundDownloader downloader;
    ImageView headshot;
    Boolean paidFlag;
    String currentSwingID ="";
    String currentStatusID ="";
    int visibleHolder =1;
    Boolean dialogFlag = true;
    /**
     * Both are refreshed from preferences in onCreate and default to "0"; Login_String2 becomes
     * the last segment of the history URIs queried when a student is deleted.
     */
    static String Login_String = "0";
    static String Login_String2 = "0";
    static String _lastswingid = "";
    static int myCounter;
    /**
     * Null until popuplateFields first runs; "-1" marks a student not yet saved, and createNew
     * replaces it with the ID of the inserted row.
     */
    String myStudentID = null;
    /**
     * Filled by splitting a full name at its first space; createNew and the select handler read
     * them.
     */
    String firstName = "", lastName = "";

    SwipeRefreshLayout pullToRefreshView;

    /**
     * Resets the shared downloader when the fragment is destroyed, so its state does not outlive
     * this screen.
     */
    public void onDestroy() {


        super.onDestroy();
        Log.d("V1", "bio on destroy");
        if (downloader != null)
        {


            downloader.Reset();
        }



    }

	/**
	 * Must run before onCreateView, which reads app_preferences assigned here.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        application = (V1GolfLib) getActivity().getApplication();

        app_preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2  = app_preferences.getString("LoggedInUser_ISA", "0");

        paidFlag = app_preferences.getBoolean("PaidFlag", true);
	}

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewer = (FrameLayout) inflater.inflate(R.layout.students_bio, container, false);

        // Used only when the activity supplies no student ID; "0" means no current student and
        // skips loading entirely.
        String tempStudentID = app_preferences.getString("currentStudent_StudentID", "0");
        // An ID from the activity takes priority over the stored current student.
        String fromBlank = ((StudentsActivity)getActivity()).getStudentID();
        if (fromBlank != null)
        {
            Uri bookUri = Uri.parse("content://" + this.getActivity().getPackageName() + ".library.db/fetch_student_studentid/" + fromBlank);

            CursorLoader myLoader = new CursorLoader(getActivity(), bookUri, null, null, null, null);
            // loadInBackground is called directly, so the query runs synchronously on the calling
            // thread.
            Cursor stuCursor = myLoader.loadInBackground();

            if (stuCursor.getCount()>0) { // in case of a stale studentID
                Log.d("V1", "populate A");

                // First and last names are joined with one space; popuplateFields later splits at
                // the first space only, so "Ann Marie Lee" becomes first "Ann" and last "Marie
                // Lee".
                popuplateFields(stuCursor.getString(stuCursor.getColumnIndexOrThrow("FirstName")) + " " +
                        stuCursor.getString(stuCursor.getColumnIndexOrThrow("LastName")),
                        stuCursor.getString(stuCursor.getColumnIndexOrThrow("Email")),
                        stuCursor.getString(stuCursor.getColumnIndexOrThrow("PhoneNumber")),
                        stuCursor.getInt(stuCursor.getColumnIndexOrThrow("SMSFlag")),
                        stuCursor.getString(stuCursor.getColumnIndexOrThrow("_id")));
            }
        } else
        {
            if (!tempStudentID.equals("0"))
            {
                Uri bookUri = Uri.parse("content://" + this.getActivity().getPackageName() + ".library.db/fetch_student_studentid/" + tempStudentID);

                CursorLoader myLoader = new CursorLoader(getActivity(),bookUri, null,null, null, null);
                Cursor stuCursor= myLoader.loadInBackground();

                if (stuCursor.getCount()>0) { // in case of a stale studentID
                    Log.d("V1", "populate B");


                    popuplateFields(stuCursor.getString(stuCursor.getColumnIndexOrThrow("FirstName")) + " " +
                                    stuCursor.getString(stuCursor.getColumnIndexOrThrow("LastName")),
                            stuCursor.getString(stuCursor.getColumnIndexOrThrow("Email")),
                            stuCursor.getString(stuCursor.getColumnIndexOrThrow("PhoneNumber")),
                        stuCursor.getInt(stuCursor.getColumnIndexOrThrow("SMSFlag")),
                        stuCursor.getString(stuCursor.getColumnIndexOrThrow("_id")));
                    ((StudentsActivity)getActivity()).currentStudentID = tempStudentID;

                }

                stuCursor.close();
            }
        }

        // Keeps the soft keyboard hidden when the bio first appears, even though it holds
        // EditTexts.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        return viewer;
    }


	
  /**
   * With 0 the select button becomes "create" and delete is hidden; otherwise the label is
   * "deselect" only when the shown student is the stored current one. Needs popuplateFields to
   * have bound both buttons first.
   */
  public void changeBioButton(int isExisting)
    {
        if (isExisting == 0)
        {
            selectStudent.setText(getString(R.string.create_student));
            deleteStudent.setVisibility(View.GONE);
        }
        else
        {
            String temp = app_preferences.getString("currentStudent_StudentID", "0");

            if (temp.equals("0"))
            {
                selectStudent.setText(getString(R.string.select_student));
            }
            else
            {
                // myStudentID must be non-null here; popuplateFields assigns it before calling
                // this method.
                if (myStudentID.equals(temp))
                {
                    selectStudent.setText(getString(R.string.deselect_student));
                }

                else
                {
                    selectStudent.setText(getString(R.string.select_student));
                }
            }


        }
    }

    /**
     * Binds one student to the views, keeping edits already typed when the same student is shown
     * again, and wires the button and headshot handlers. SMS is an integer where any value above 0
     * turns the toggle on.
     */
    public void popuplateFields(String name, String email, String phone, int SMS, String studentID)
    {
        // Views are looked up again on every call, so the fields always point into the current
        // viewer layout.
        nameText = (EditText) viewer.findViewById(R.id.bio_name);
        emailText = (EditText) viewer.findViewById(R.id.bio_email);
        phoneText = (EditText) viewer.findViewById(R.id.bio_phone);
        smsButton = (ToggleButton) viewer.findViewById(R.id.smsSwitch);
        selectStudent = (Button) viewer.findViewById(R.id.select_student);
        deleteStudent = (Button) viewer.findViewById(R.id.delete_student);

        Boolean differentUser = false;
        // On a repeat call the name comes from the field, with the user's edits, rather than from
        // the argument.
        if (myStudentID != null)
        {
            String tempName = nameText.getText().toString().trim();
            // split with a positive limit returns at least one element, so the length check always
            // passes; when there is no space lastName keeps whatever value it had before.
            String[] splitter = tempName.split(" ",2);
            if (splitter.length>0)
            {
                firstName= splitter[0];
                if (splitter.length>1) {
                    lastName = splitter[1];
                }
            }

            // When the ID is unchanged differentUser becomes true, and the check near the end then
            // leaves the text fields untouched.
            if (myStudentID.equals(studentID)) // they are looking at the same student
            {

                differentUser = true;
            }
            else
            {
                differentUser = false;
            }
        }
        else
        {
            String[] splitter = name.split(" ",2);

            if (splitter.length>0)
            {
                firstName= splitter[0];
                if (splitter.length>1) {
                    lastName = splitter[1];
                }
            }
        }

        // Assigned before changeBioButton, which compares myStudentID with the stored current
        // student.
        myStudentID = studentID;
        if (studentID.equals("-1"))
        {
            changeBioButton(0); // enable create button from beginning, if is a -1 user
        }
        else
        {
            changeBioButton(1); // not -1 user
        }




        // Offers three choices: Yes removes the student's swing files and rows and then the
        // student, No removes only the student, and Cancel does nothing.
        deleteStudent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Dialog myDialog =
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.delete_student))
                                .setMessage(getString(R.string.delete_student_also))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface d, int id) {
                                        Log.d("V1", "BIO - myStudentID = " +myStudentID);



                                        // Lessons in the history are found by student ID and
                                        // Login_String2; each row gives a file Path and a SwingID.
                                        Uri tempUri = Uri.parse("content://" + getActivity().getPackageName() + ".library.db/" +
                                                "fetch_students_history_lessons/" + myStudentID +"/"+Login_String2);

                                        CursorLoader myLoader = new CursorLoader(getActivity(), tempUri, null, null, null, null);
                                        Cursor swingsCursor = myLoader.loadInBackground();
                                        if (swingsCursor!=null) {


                                            Log.d("V1", "BIO - Swings Count = " + swingsCursor.getCount());
                                            // The row count bounds the loop and moveToNext at its
                                            // end advances the cursor one row per pass.
                                            for (int z = 0; z < swingsCursor.getCount(); z++) {
                                                String temper = swingsCursor.getString(swingsCursor.getColumnIndexOrThrow("Path"));
                                                Log.d("V1", "BIO - KEY_PATH = " + temper); // video file name
                                                Log.d("V1", "BIO - KEY_SWINGID = " + swingsCursor.getString(swingsCursor.getColumnIndexOrThrow("SwingID")));

                                                // Swaps the last three characters of Path for each
                                                // companion extension, so "swing.mp4" yields
                                                // "swing.jpg", then etc, pcm, mp4 and 3gp, and last
                                                // Path itself. A Path shorter than three characters
                                                // makes substring throw.
                                                String delete_source = StorageManager.getProperFilePath(temper.substring(0, temper.length() - 3) + "jpg");
                                                File tempFile = new File(delete_source);
                                                // The boolean from delete is ignored, so a missing
                                                // companion file does not stop the loop.
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper.substring(0, temper.length() - 3) + "etc");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper.substring(0, temper.length() - 3) + "pcm");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper.substring(0, temper.length() - 3) + "mp4");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper.substring(0, temper.length() - 3) + "3gp");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper);
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                // Files go first, then the inbox entry and the swing
                                                // row, both keyed by the same SwingID.
                                                getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/" +
                                                            "delete_inbox_swingid/" + swingsCursor.getString(swingsCursor.getColumnIndexOrThrow("SwingID"))), null,null);

                                                getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/" +
                                                            "delete_swing_swingid/" + swingsCursor.getString(swingsCursor.getColumnIndexOrThrow("SwingID"))), null,null);



                                                swingsCursor.moveToNext();
                                            }

                                            swingsCursor.close();
                                        }



                                        // Videos in the history get the same file and row cleanup
                                        // as lessons above.
                                        tempUri = Uri.parse("content://" + getActivity().getPackageName() + ".library.db/" +
                                                "fetch_students_history_videos/" + myStudentID +"/"+Login_String2);

                                        myLoader = new CursorLoader(getActivity(), tempUri, null, null, null, null);
                                        Cursor videosCursor = myLoader.loadInBackground();


                                        if (videosCursor!=null) {
                                            for (int zz = 0; zz < videosCursor.getCount(); zz++) {
                                                String temper2 = videosCursor.getString(videosCursor.getColumnIndexOrThrow("Path"));



                                                String delete_source = StorageManager.getProperFilePath(temper2.substring(0, temper2.length() - 3) + "jpg");
                                                File tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper2.substring(0, temper2.length() - 3) + "etc");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper2.substring(0, temper2.length() - 3) + "pcm");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper2.substring(0, temper2.length() - 3) + "mp4");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper2.substring(0, temper2.length() - 3) + "3gp");
                                                tempFile = new File(delete_source);
                                                tempFile.delete();

                                                delete_source = StorageManager.getProperFilePath(temper2);
                                                tempFile = new File(delete_source);
                                                tempFile.delete();


                                                getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/" +
                                                        "delete_inbox_swingid/" + videosCursor.getString(videosCursor.getColumnIndexOrThrow("SwingID"))), null, null);

                                                getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/" +
                                                        "delete_swing_swingid/" + videosCursor.getString(videosCursor.getColumnIndexOrThrow("SwingID"))), null, null);

                                                videosCursor.moveToNext();
                                            }


                                            videosCursor.close();
                                        }
                                        // The student row is removed only after both passes, so
                                        // the history queries can still find its swings.
                                        deleteStudent();
                                    }
                                }


                                ).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface d, int id) {

                                        // This choice removes the student and clears the selection
                                        // but leaves swing files and rows in place.
                                        deleteStudent();


                                    }
                                }
                                ).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface d, int id) {


                                    }
                                }
                                )

                                .create();


                        // Any exception from show is swallowed, so the dialog just does not
                        // appear, for example when the activity is no longer showing.
                        try
                        {
                            myDialog.show();
                        }
                        catch (Exception e)
		                {
		                }
            }
        });

        selectStudent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // allgood decides, after the branch, whether the buttons are redrawn after a
                // selection; deselect redraws them itself. Deselect and a failed check both clear it.
                String temp2 = "0";
                Boolean allgood = true;

                ((StudentsActivity)getActivity()).mViewPager.setPagingEnabled(true);
                ((StudentsActivity)getActivity()).mTabs.setUsable(true);

                temp2 = app_preferences.getString("currentStudent_StudentID", "0");
                // the shown student is the current one, so deselect it
                if (!temp2.equals("0") && myStudentID.equals(temp2))
                {
                    // The title reverts to the app name because no student is selected any more.
                    if (getActivity().getActionBar() != null)
		            {                           	
		                getActivity().getActionBar().setTitle(getString(R.string.app_name));
		            }
                    // All four current-student keys are cleared together; commit is synchronous,
                    // so bannerLayoutUpdate sees the new values.
                    editor.putString("currentStudent_StudentID", "0");
                    editor.putString("currentStudent_Name", "");
                    editor.putBoolean("currentStudent_SMS", false);
                    editor.putString("currentStudent_Phone", "");
                    editor.commit();
                    ((BaseFragmentActivity)getActivity()).bannerLayoutUpdate();
                    allgood = false;
                    changeBioButton(1);
                }
                else // make the shown student the current one
                {

                    // The name is re-read from the field at click time; unlike popuplateFields,
                    // this split trims both parts and resets lastName to "" for a single word.
                    String tempName = nameText.getText().toString();
                    String[] splitter = tempName.split(" ",2);
                    if (splitter.length>0)
                    {
                        firstName= splitter[0].trim();
                        if (splitter.length>1) {
                            lastName = splitter[1].trim();
                        }
                        else
                        {
                            lastName = "";
                        }
                    }
                    if (myStudentID.equals("-1"))
                    {
                        Dialog myDialog;
                        if (emailText.getText().toString().isEmpty())
                        {
                            allgood = false;
                            myDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setMessage(getString(R.string.Join0))
                                    .create();



                            try
                            {
                                myDialog.show();
                            }
                            catch (Exception e)
                            {
                            }

                        }
                        else if (!emailText.getText().toString().contains("@") || !emailText.getText().toString().contains("."))
                        {
                            allgood = false;
                            myDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(getString(R.string.error))
                                    .setPositiveButton(getString(R.string.ok), null)
                                    .setMessage(getString(R.string.Join6))
                                    .create();



                            try
                            {
                                myDialog.show();
                            }
                            catch (Exception e)
                            {
                            }

                        }
                        else
                        {
                            allgood = true;
                            // createNew replaces myStudentID with the new row's ID before it is
                            // stored as current below.
                            createNew();
                        }
                    }
                    // Existing students skip validation, so allgood is still true here.
                    if (allgood)
                    {
                        editor.putString("currentStudent_StudentID", myStudentID);
                        // The stored name is "first last", or just the first name when there is no
                        // last part.
                        if (!lastName.equals(""))
                        {
                            editor.putString("currentStudent_Name", firstName+" "+lastName);
                        }
                        else
                        {
                            editor.putString("currentStudent_Name", firstName);
                        }
                        editor.putBoolean("currentStudent_SMS", smsButton.isChecked());
                        editor.putString("currentStudent_Phone", phoneText.getText().toString().trim());

                        editor.commit();

                        ((BaseFragmentActivity)getActivity()).bannerLayoutUpdate();
                        // A non-null fromWhere means another screen opened this activity to pick a
                        // student, so the pick is returned with RESULT_OK and the activity closes.
                        if (((StudentsActivity)getActivity()).fromWhere!=null)
	                    {
	                        getActivity().setResult(Activity.RESULT_OK);
	                        getActivity().finish();
	                    }

                    }


                }

                // now let's redraw our two buttons, in case there was a change
                if (allgood)
                {
                    changeBioButton(1);
                }




            }

        });

        // The headshot is searched in this order: the ID-named file, then the name-named file,
        // then the placeholder drawable.
        headshot = (ImageView) viewer.findViewById(R.id.image1);
        // For ID 42 the file name is "42_headshot.jpg", resolved by
        // StorageManager.getProperFilePath.
        final File imageFile = new File(StorageManager.getProperFilePath(studentID + "_headshot.jpg" ));

        if (imageFile.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the image at full resolution.
            options.inSampleSize = 1;
            options.inPurgeable = true;
            Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            headshot.setImageBitmap(b);

        }
        else
        {
            // The fallback uses the full name argument, such as "Ann Lee_headshot.jpg", the same
            // form createNew renames from.
            final File imageFile2 = new File(StorageManager.getProperFilePath(name + "_headshot.jpg" ));
            if (imageFile2.exists()) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPurgeable = true;
                Bitmap b = BitmapFactory.decodeFile(imageFile2.getAbsolutePath(), options);

                headshot.setImageBitmap(b);

            }
            else
            {
                headshot.setImageResource(R.drawable.person);
            }
        }

        // onTouch runs for every MotionEvent of a gesture, not only on a tap; returning false
        // leaves the event unconsumed.
        headshot.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                ((StudentsActivity)getActivity()).takePicture(myStudentID);
                return false;
            }
        });

        // The fields are overwritten for a different student or for an unsaved "-1" student;
        // otherwise the text on screen is kept.
        if (!(differentUser) || myStudentID.equals("-1")) {
            nameText.setText(name.trim());
            emailText.setText(email.trim());
            phoneText.setText(phone.trim());
            Boolean smsToggle = SMS > 0;
            smsButton.setChecked(smsToggle);
        }

        // No student, shown as null or "0", leaves nothing to select, so the select button is
        // disabled.
        if (myStudentID == null || myStudentID.equals("0"))
        {
            selectStudent.setEnabled(false);
        }
        else
        {
            selectStudent.setEnabled(true);
        }



    }
    
    /**
     * Clears the current-student preferences if they point at this student, shows the blank
     * screen, deletes the row and refreshes the list. Expects the students_list_fragment to be
     * present; findFragmentById returns null otherwise and refreshLoader then throws.
     */
    private void deleteStudent()
    {
        String temp = app_preferences.getString("currentStudent_StudentID", "0");

        if (!temp.equals("0"))
        {
            if (myStudentID.equals(temp)) // it's the selected one!
            {
                if (getActivity().getActionBar() != null)
		        {
		            getActivity().getActionBar().setTitle(getString(R.string.app_name));
		        }
                editor.putString("currentStudent_StudentID", "0");
                editor.putString("currentStudent_Name", "");
                editor.putBoolean("currentStudent_SMS", false);
                editor.putString("currentStudent_Phone", "");
                editor.commit();
                ((BaseFragmentActivity)getActivity()).bannerLayoutUpdate();

            }
        }

        ((StudentsActivity) getActivity()).showBlank();


        // Deletes the row by myStudentID, which must still hold the deleted student's ID at this
        // point.
        Uri bookUri = Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_student/"+myStudentID);
        getActivity().getContentResolver().delete(bookUri, null,null);

        StudentsFragment_List info = (StudentsFragment_List) getActivity().getSupportFragmentManager().findFragmentById(R.id.students_list_fragment);


        info.refreshLoader();
    }

    /**
     * Inserts a row from firstName and lastName, set by the select handler just before, together
     * with the email, phone and SMS fields. The new ID is the last path segment of the returned
     * URI, so a URI ending in /57 gives myStudentID "57".
     */
    public void createNew()
    {
        Uri bookUri  = null;
        String tempString = null;
        ContentValues values = new ContentValues();
        values.put("FirstName", firstName.trim());
        values.put("LastName", lastName.trim());
        values.put("Email", emailText.getText().toString().trim());
        values.put("PhoneNumber", phoneText.getText().toString().trim());
        // AccountID_ISA starts empty for a student created on the device.
        values.put("AccountID_ISA", "");
        values.put("SMSFlag", smsButton.isChecked());

        bookUri = Uri.parse("content://" + this.getActivity().getPackageName() + ".library.db/create_student");
        tempString = getActivity().getContentResolver().insert(bookUri, values).getLastPathSegment();
        myStudentID = tempString;
        String tempPath = firstName+" "+lastName;
        // The name here is trimmed as a whole, so a single-word name with an empty last part still
        // finds "Ann_headshot.jpg".
        final File imageFile2 = new File(StorageManager.getProperFilePath(tempPath.trim() + "_headshot.jpg" ));

        // move a headshot saved under the name or the "-1" id to the new student id
        if (imageFile2.exists())
        {
          imageFile2.renameTo(new File(StorageManager.getProperFilePath(myStudentID + "_headshot.jpg")));
        }
        // A headshot taken while the ID was still "-1" is checked after the name-based one.
        final File imageFile3 = new File(StorageManager.getProperFilePath("-1" + "_headshot.jpg" ));
        if (imageFile3.exists())
        {
            imageFile3.renameTo(new File(StorageManager.getProperFilePath(myStudentID + "_headshot.jpg")));
        }

        StudentsFragment_List info = (StudentsFragment_List) getActivity().getSupportFragmentManager().findFragmentById(R.id.students_list_fragment);
        info.refreshLoader();
        // Delete becomes available once the row exists, undoing the GONE set by
        // changeBioButton(0).
        deleteStudent.setVisibility(View.VISIBLE);

    }

    /**
     * Writes the visible fields back to the row for myStudentID and does nothing when no student
     * has been loaded. The local views shadow the fields of the same names.
     */
    public void saveCurrent()
    {
        if (myStudentID!=null) {
            Uri bookUri = null;
            EditText nameText = (EditText) viewer.findViewById(R.id.bio_name);
            EditText emailText = (EditText) viewer.findViewById(R.id.bio_email);
            EditText phoneText = (EditText) viewer.findViewById(R.id.bio_phone);
            ToggleButton smsButton = (ToggleButton) viewer.findViewById(R.id.smsSwitch);

            // split up name into first and last name
            String tempName = nameText.getText().toString();
            String[] splitter = tempName.split(" ", 2);

            String currentStudent = app_preferences.getString("currentStudent_StudentID", "0");
            ContentValues values = new ContentValues();
            // Always true for a split result; a single word stores LastName as "".
            if (splitter.length > 0) {
                values.put("FirstName", splitter[0].trim());

                if (splitter.length > 1) {
                    values.put("LastName", splitter[1].trim());
                    // if this is the currently selected student, update the name
                    if (myStudentID.equals(currentStudent)) {
                        editor.putString("currentStudent_Name", splitter[0].trim() + " " + splitter[1].trim());
                    }
                } else {
                    values.put("LastName", "");
                    if (myStudentID.equals(currentStudent)) {
                        editor.putString("currentStudent_Name", splitter[0].trim());
                    }
                }
            }

            // For the current student, name, SMS and phone are committed together; this name put
            // comes after the ones above for the same key, so its untrimmed parts are what gets
            // stored.
            if (myStudentID.equals(currentStudent)) {
                if (splitter.length > 1) {
                    editor.putString("currentStudent_Name", splitter[0] + " " + splitter[1]);
                } else {
                    editor.putString("currentStudent_Name", splitter[0]);
                }
                editor.putBoolean("currentStudent_SMS", smsButton.isChecked());
                editor.putString("currentStudent_Phone", phoneText.getText().toString().trim());
                editor.commit();
                ((BaseFragmentActivity)getActivity()).bannerLayoutUpdate();
            }
            values.put("Email", emailText.getText().toString().trim());
            values.put("PhoneNumber", phoneText.getText().toString().trim());
            values.put("SMSFlag", smsButton.isChecked());

            // The update is keyed by ID in the path; refreshList then updates the list to show the
            // new values.
            bookUri = Uri.parse("content://" + this.getActivity().getPackageName() + ".library.db/" + "update_student_studentid/" + myStudentID);
            getActivity().getContentResolver().update(bookUri, values, null, null);
            ((StudentsActivity) getActivity()).refreshList();
        }

    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d("V1", "bio on pause");
        // Asks the VM to collect garbage when the screen pauses, which can free memory held by the
        // headshot bitmap.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("V1", "bio on resume");

        // Decoding a full-size image can throw OutOfMemoryError; that and any other exception are
        // swallowed, leaving the previous image in place.
        try
        {
            headshot = (ImageView) viewer.findViewById(R.id.image1);
            final File imageFile = new File(StorageManager.getProperFilePath(myStudentID + "_headshot.jpg"));

            if (imageFile.exists()) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPurgeable = true;
                Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

                headshot.setImageBitmap(b);

            } else {
                // This fallback uses the name field's text untrimmed, whereas popuplateFields uses
                // the trimmed name argument.
                final File imageFile2 = new File(StorageManager.getProperFilePath(nameText.getText().toString() + "_headshot.jpg"));
                if (imageFile2.exists()) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inPurgeable = true;
                    Bitmap b = BitmapFactory.decodeFile(imageFile2.getAbsolutePath(), options);

                    headshot.setImageBitmap(b);

                } else {
                    headshot.setImageResource(R.drawable.person);
                }
            }
        }
        catch (OutOfMemoryError e)
        {}
        catch (Exception e)
        {}



    }

   /**
    * Reloads the headshot after any result, whatever the request and result codes, using the same
    * ID, name and placeholder order; unlike onResume it catches nothing.
    */
   @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("V1", "picture taken");
        headshot = (ImageView) viewer.findViewById(R.id.image1);
        final File imageFile = new File(StorageManager.getProperFilePath(myStudentID + "_headshot.jpg"));

        if (imageFile.exists()) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPurgeable = true;
            Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

            headshot.setImageBitmap(b);

        } else {
            final File imageFile2 = new File(StorageManager.getProperFilePath(nameText.getText().toString() + "_headshot.jpg"));
            if (imageFile2.exists()) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                options.inPurgeable = true;
                Bitmap b = BitmapFactory.decodeFile(imageFile2.getAbsolutePath(), options);

                headshot.setImageBitmap(b);

            } else {
                headshot.setImageResource(R.drawable.person);
            }
        }
     }

}
