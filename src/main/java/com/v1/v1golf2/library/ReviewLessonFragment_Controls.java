/*
 * Builds the wrap-up screen shown after a lesson video is reviewed, where an instructor adds a
 * description, chooses social sharing and SMS options, and then sends, saves or discards the
 * lesson. Sending and saving run the same steps: write a Windows Media ASX playlist (.wvx) when
 * the lesson has several wrap-up clips, store the description on the swing row, look up the
 * student for the swing, and create or update an inbox row through the app's content provider.
 * Sending also starts UploadVideo with the lesson and student details before it does the inbox
 * step. Discarding deletes the swing's files and its database row. Every handler reads its swing
 * id and wrap-up clips from the host ReviewLessonActivity, so this fragment only works inside that
 * activity.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.CursorLoader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Retained fragment whose handlers all cast getActivity() to ReviewLessonActivity. They read
 * currentSwingID, distanceFlag, the wrap-up list and the other description box from it, so hosting
 * it in any other activity throws ClassCastException on the first click or resume.
 */
public class ReviewLessonFragment_Controls extends BaseFragment {

    SharedPreferences.Editor                                    editor;

    private V1GolfLib                                           application;
    /**
     * Static, so one downloader is shared by all instances; onDestroy resets it only when it has
     * been set.
     */
    private static DrawableBackgroundDownloader                 d;
    FragmentManager                                             fm;
    /**
     * Root view of the fragment. Because the instance is retained, this reference outlives the
     * activity that first showed it, which is why onCreateView detaches it before inflating a new
     * one.
     */
    private FrameLayout                                         viewer = null;
    int                                                         visibleHolder;
    EditText                                                    descBox;
    String                                                      currentSwingID = "";
    String                                                      currentStatusID = "";
    Button                                                      discardButton, sendButton;
    Boolean                                                     paidFlag, dialogFlag;
    static ColorStateList                                       csl;
    /**
     * Static login ids are refreshed from preferences in each onCreate, with "0" when nothing is
     * stored. Login_String2 is the value sent as the instructor id on uploads and inbox rows.
     */
    static String                                               Login_String = "0", Login_String2 = "0", _lastswingid = "";
    static int                                                  myCounter = 0;
    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    static ReviewLessonFragment_Controls                        me;
    String                                                      mCurFilter;
    SharedPreferences                                           app_preferences;
    private ToggleButton youtube, facebook, twitter, sms;
    /**
     * Starts true and is set false only when onCreateView hides the whole social row. While false,
     * the stored currentStudent_SMS preference decides SMS in place of the sms toggle.
     */
    private Boolean isSMSvisible;
    SwipeRefreshLayout                                          pullToRefreshView;

    public ReviewLessonFragment_Controls() {

        // These defaults are set per instance. isSMSvisible can then only be turned off by
        // onCreateView.
        visibleHolder = 1;
        dialogFlag = true;
        isSMSvisible = true;
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        // Reset is skipped while the static downloader is still null, for example when no instance
        // has created one.
        if (d != null)
            d.Reset();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Records this instance in the static field before anything else runs, so code holding
        // "me" sees the newest fragment.
        me = this;
        application = (V1GolfLib) getActivity().getApplication();

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        // PaidFlag defaults to true when the preference is missing.
        paidFlag = app_preferences.getBoolean("PaidFlag", true);

        // Keeps this fragment object alive across configuration changes, so fields such as viewer
        // and isSMSvisible carry over while the view is rebuilt.
        setRetainInstance(true);

    }

    /**
     * Shows the error dialog about the pro app's account state. lockFlag picks the locked or
     * not-locked message. When lockFlag is true, OK also disables the send button so the lesson
     * cannot be sent from this screen. The second button opens an email draft and leaves the
     * dialog open.
     */
    private void proAppDialog(final boolean lockFlag) {

        // FLURRY

        HashMap<String, String> dict = new HashMap<String, String>();
        // Logs a Flurry "Pro App Dialog" event tagged with the WrapUp page before the dialog is
        // built.
        dict.put("Page", "WrapUp");
        FlurryAgent.onEvent("Pro App Dialog", dict);

        // FLURRY

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Only the locked case disables sending. In the not-locked case the dialog just
                // closes.
                if (lockFlag) { sendButton.setEnabled(false); }


            }
        }).setNegativeButton(R.string.send_email2, new DialogInterface.OnClickListener() {

            // Left empty on purpose: passing a listener makes the builder create the negative
            // button. Its real behaviour is attached after show().
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });


        // lockFlag true comes from the "False"/"True" result of runProAppCheck in onCreateView.
        // false comes from the "False"/"False"/"True" result.
        if (lockFlag) {

            builder.setMessage(R.string.v1pro_locked_down);

        } else {

            builder.setMessage(R.string.v1pro_not_locked_down);
        }

        AlertDialog dialog = builder.create();
        try {
            // Showing a dialog on a finishing activity fails, so the dialog is skipped then. Any
            // other exception thrown while showing or wiring the button is swallowed.
            if (!getActivity().isFinishing()) {
                dialog.show();

                // handles negative button differently, so it doesnt autodismiss
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                // getButton returns the button only after show(). Replacing its click listener
                // here overrides the dialog's automatic dismiss, so the dialog stays up after the
                // email app opens.
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        // ACTION_SENDTO with a mailto: URI targets email apps. The address and the
                        // subject come from string resources.
                        intent.setData(Uri.parse("mailto:" + getString(R.string.sales_sendto)));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.v1pro_email_subject));
                        startActivity(intent);


                    }


                });

            }

        } catch (Exception e) {

        }

    }

    /**
     * Inflates the controls layout and sets which sharing toggles are usable from the stored
     * academy settings. It wires the discard, send and save buttons, then runs the pro-app check,
     * which may open proAppDialog on top of the new view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A retained instance can still hold the previous view attached to the old container.
        // Removing it first avoids adding a view that already has a parent.
        if (viewer != null) {

            ViewGroup parent = (ViewGroup) viewer.getParent();
            if (parent != null)
                parent.removeView(viewer);

        }

        viewer = (FrameLayout) inflater.inflate(R.layout.reviewlesson_controls_fragment, container,
                false);

        RelativeLayout top_menu = (RelativeLayout) viewer.findViewById(R.id.top_menu);
        top_menu.setVisibility(View.GONE);

        // The top menu in the layout is shown only on API levels below 11 and stays hidden
        // everywhere else.
        if (Build.VERSION.SDK_INT < 11) {

            top_menu.setVisibility(View.VISIBLE);

        }

        // on start up, hide soft keyboard
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Description text. onResume copies text into it from the activity's other description
        // box, and send and save read it for the ASX title, the swing row, the upload extras and
        // the inbox row.
        descBox = (EditText) viewer.findViewById(R.id.desc_box);

        youtube = (ToggleButton) viewer.findViewById(R.id.youtube_switch);
        facebook = (ToggleButton) viewer.findViewById(R.id.facebook_switch);
        twitter = (ToggleButton) viewer.findViewById(R.id.twitter_switch);
        sms = (ToggleButton) viewer.findViewById(R.id.sms_switch);

        // Takes this branch when the inflated layout gives the youtube toggle no tag. Otherwise
        // the whole social row is hidden and isSMSvisible becomes false.
        if (youtube.getTag() == null) {

            // If the academy's YouTube setting is "0" or missing, all three social toggles are
            // disabled. The Facebook and Twitter settings below can disable their toggles further
            // but never enable them again.
            if (app_preferences.getString("V1Pro_AcademyYouTube", "0").equals("0")) {

                youtube.setEnabled(false);
                twitter.setEnabled(false);
                facebook.setEnabled(false);

            }

            // if false for facebook option, disable facebook
            if (app_preferences.getString("V1Pro_AcademyFacebook", "0").equals("0")) {

                facebook.setEnabled(false);

            } else {

                // The listener is attached only when the academy allows Facebook. With it
                // disabled, the facebook toggle never changes YouTube's state.
                facebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // Facebook or Twitter sharing forces YouTube on and locks it. For example,
                        // checking facebook sets youtube checked and disabled. Unchecking facebook
                        // while twitter is still checked keeps it locked, and it is re-enabled
                        // only when both are off. It stays checked after being unlocked.
                        if (!isChecked && !twitter.isChecked()) {

                            youtube.setEnabled(true);

                        } else {

                            youtube.setChecked(true);
                            youtube.setEnabled(false);

                        }

                    }

                });

            }

            // if false for twitter option, disable twitter
            if (app_preferences.getString("V1Pro_AcademyTwitter", "0").equals("0")) {

                twitter.setEnabled(false);

            } else {

                // Mirror of the Facebook rule, attached only when the academy allows Twitter, so
                // either social toggle can lock YouTube on.
                twitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        if (!isChecked && !facebook.isChecked()) {

                            youtube.setEnabled(true);

                        } else {

                            youtube.setChecked(true);
                            youtube.setEnabled(false);

                        }

                    }

                });

            }

            // if local sms is false, hide sms toggle
            if (!app_preferences.getBoolean("currentStudent_SMS", false)) {

                // Only the toggle is hidden here and isSMSvisible stays true, so send and save
                // still read this hidden toggle's checked state.
                sms.setVisibility(View.GONE);

            }

        } else {

            LinearLayout social_layout = (LinearLayout) viewer.findViewById(R.id.social_layout);

            // With the social row gone, isSMSvisible false makes send and save use the student's
            // stored SMS preference instead.
            social_layout.setVisibility(View.GONE);
            isSMSvisible = false;

        }


        discardButton = (Button) viewer.findViewById(R.id.discard_lesson);
        discardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                discardLesson();

            }

        });


        // Send flow: build and write the playlist, save the description, find the student for the
        // swing, start UploadVideo, create or update the inbox row, then finish the activity with
        // result 0. If no student row is found, nothing after the description update happens and
        // the screen stays open.
        sendButton = (Button) viewer.findViewById(R.id.send_now);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Packs the social choices into bit flags: YouTube 1, Facebook 2, Twitter 4. For
                // example, YouTube plus Twitter gives 1 + 4 = 5, and all three give 7. The value
                // goes out as the fb_fanpage extra and the inbox Social column.
                int i = 0;
                if (youtube.isChecked()) i++;
                if (facebook.isChecked()) i = i + 2;
                if (twitter.isChecked()) i = i + 4;


                // musical wrapups
                String asx = "";

                // ASX version 3.0 header with a base HREF for relative clip references, titled
                // with the raw description text.
                asx = "<ASX VERSION=\"3.0\">\n";
                asx += "<BASE HREF=\"http://www.v1sports.com/SwingStore/\"/>\n";
                asx += "<TITLE>" + descBox.getText() + "</TITLE>\n";

                ((ReviewLessonActivity) getActivity()).handleCheckbox();
                // handleCheckbox is called on the activity before getWrapup, so the activity runs
                // it before handing back the wrap-up list used below.
                ArrayList<SearchResults> wrapup_vids = ((ReviewLessonActivity) getActivity())
                        .getWrapup();

                // The playlist is built and written only when there are two or more wrap-up clips.
                // With zero, one or a null list, no .wvx file is written and the send continues.
                if (wrapup_vids != null && wrapup_vids.size() > 1) {
                    for (int c = 0; c < wrapup_vids.size(); c++) {

                        asx += "<ENTRY>\n";
                        asx += "<TITLE>" + wrapup_vids.get(c).getName() + "</TITLE>\n";
                        // The clip whose URL is this swing's own .mp4 is referenced as lesson.wmv.
                        // Every other clip keeps its own URL as the reference.
                        if (wrapup_vids.get(c).getURL().equals(((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4")) {

                            asx += "<REF HREF=\"lesson.wmv\"/>\n";

                        } else {

                            asx += "<REF HREF=\"" + wrapup_vids.get(c).getURL() + "\"/>\n";

                        }


                        asx += "</ENTRY>\n";

                    }

                    asx += "</ASX>\n";

                    // The playlist file takes the swing id with a .wvx extension, in the directory
                    // StorageManager resolves.
                    String toPath = StorageManager.getProperFilePath(((ReviewLessonActivity) getActivity()).currentSwingID + ".wvx");

                    // A failed write is only printed to the log and the upload still goes ahead.
                    // The writer is not closed when write() throws.
                    try {

                        File file = new File(toPath);
                        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
                        bufferedWriter.write(asx);
                        bufferedWriter.close();

                    } catch (FileNotFoundException e) {

                        e.printStackTrace();

                    } catch (IOException e) {

                        e.printStackTrace();

                    }
                    Log.d("V1", "" + asx);
                }

                Log.d("V1", "swing id=" + ((ReviewLessonActivity) getActivity()).currentSwingID);
                Log.d("V1", "description=" + descBox.getText());
                Log.d("V1", "instructor=" + Login_String2);
                Log.d("V1", "sportID=" + getString(R.string.sportID));

                // Saves the current description on the swing's row before the student lookup, so
                // it is stored even when no student is found.
                ContentValues values = new ContentValues();
                values.put("Description", descBox.getText().toString());
                getActivity().getContentResolver().update(
                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + ((ReviewLessonActivity) getActivity()).currentSwingID),
                        values, null, null);

                // FIND ACADEMY OR STUDENT ID
                Cursor studentCursor = new CursorLoader(
                        getActivity(),
                        Uri.parse("content://" + getActivity().getPackageName()
                                        + ".library.db/fetch_student_swingid/" + ((ReviewLessonActivity) getActivity()).currentSwingID),
                        null,
                        null,
                        null,
                        null).loadInBackground();

                // A null cursor skips everything below, and close() is called only when the cursor
                // is non-null.
                if (studentCursor != null) {
                    if (studentCursor.getCount() > 0) {

                        Log.d("V1", "academyID=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")));
                        Log.d("V1", "student name=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("FirstName"))
                                + " " + studentCursor.getString(studentCursor.getColumnIndexOrThrow("LastName")));
                        Log.d("V1", "student email=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("Email")));

                        // launch upload activity

                        Intent uploadActivity = new Intent(getActivity(), UploadVideo.class);
                        // The upload is handed the file name, the description, the instructor id,
                        // the student's academy and the swing id. isLesson true marks the upload
                        // as a lesson.
                        uploadActivity.putExtra("Path", ((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4");
                        uploadActivity.putExtra("Description", descBox.getText().toString());
                        uploadActivity.putExtra("AssignInstructor", Login_String2);
                        uploadActivity.putExtra("AssignAcademy", studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")));
                        uploadActivity.putExtra("isLesson", true);
                        uploadActivity.putExtra("distanceFlag", ((ReviewLessonActivity) getActivity()).distanceFlag);
                        uploadActivity.putExtra("swing_id", ((ReviewLessonActivity) getActivity()).currentSwingID);
                        uploadActivity.putExtra("sport_id", getString(R.string.sportID));
                        uploadActivity.putExtra("student_name", studentCursor.getString(studentCursor.getColumnIndexOrThrow("FirstName"))
                                + " "
                                + studentCursor.getString(studentCursor.getColumnIndexOrThrow("LastName")));
                        uploadActivity.putExtra("student_email", studentCursor.getString(studentCursor.getColumnIndexOrThrow("Email")));

                        // if toggle or server toggle is on -> add in phone
                        if (sms.isChecked() || (!isSMSvisible && app_preferences.getBoolean("currentStudent_SMS", false))) {

                            // The phone number is added when the SMS toggle is checked. It is also
                            // added when the social row is hidden and the student's stored SMS
                            // preference is on.
                            uploadActivity.putExtra("student_phone", studentCursor.getString(studentCursor.getColumnIndexOrThrow("PhoneNumber")));

                        }

                        // Carries the social bit flags computed at the top of this handler.
                        uploadActivity.putExtra("fb_fanpage", i);

                        // UploadVideo is started before the inbox row is written, so the local
                        // inbox bookkeeping below runs even while the upload screen is opening.
                        startActivity(uploadActivity);

                        // Current time in milliseconds, converted to seconds for the inbox date
                        // columns.
                        long now = new Date().getTime();

                        // CREATE INBOX ENTRY / UPDATE IF NECESSARY

                        if (((ReviewLessonActivity) getActivity()).currentSwingID != null
                                && ((ReviewLessonActivity) getActivity()).currentSwingID.trim().length() > 0
                                && studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")) != null
                                && studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")).length() > 0) {

                            // FIND INBOX BY BASE SWING ID AND ACADEMY

                            // IF MATCH is NULL CREATE INBOX - ELSE UPDATE

                            Cursor foundInbox = new CursorLoader(getActivity(), Uri.parse("content://"
                                    + getActivity().getPackageName() + ".library.db/fetch_inbox_swingid/"
                                    + ((ReviewLessonActivity) getActivity()).currentSwingID.substring(0,
                                    ((ReviewLessonActivity) getActivity()).currentSwingID.length() - 7)
                                    + "/" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID"))), null, null,
                                    null, null).loadInBackground();

                            // The inbox lookup uses the swing id minus its last seven characters
                            // plus the academy id. For example, a 20-character id contributes its
                            // first 13 characters. A match is updated in place and a miss creates
                            // a new inbox row.
                            if (foundInbox != null && foundInbox.getCount() > 0) {

                                // INBOX FOUND, UPDATE INSTEAD

                                ContentValues values2 = new ContentValues();
                                // An existing inbox row is repointed at this lesson's video and
                                // swing id and marked as a lesson. Its other columns are left
                                // unchanged.
                                values2.put("Path", ((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4");
                                values2.put("LessonFlag", 1);
                                values2.put("SwingID", ((ReviewLessonActivity) getActivity()).currentSwingID);

                                getActivity().getContentResolver().update(
                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/"
                                                + ((ReviewLessonActivity) getActivity()).currentSwingID.substring(0,
                                                ((ReviewLessonActivity) getActivity()).currentSwingID.length() - 7)), values2,
                                        null, null);

                                // Closed only on the update path. A non-null cursor with no rows
                                // falls into the create branch without being closed.
                                foundInbox.close();

                            } else {

                                // INBOX MISSING - THEREFORE CREATE INBOX

                                ContentValues msg_values = new ContentValues();

                                // A new inbox row is filled from the instructor id and name in
                                // preferences, the student cursor, the description and the social
                                // flags.
                                msg_values.put("InstructorID", Login_String2);
                                msg_values.put("LessonFlag", 1);
                                msg_values.put("Path", ((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4");
                                msg_values.put("SwingID", ((ReviewLessonActivity) getActivity()).currentSwingID);
                                msg_values.put("AcademyID", studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")));
                                msg_values.put("StudentID", studentCursor.getString(studentCursor.getColumnIndexOrThrow("_id")));
                                msg_values.put("Description", descBox.getText().toString());
                                // TimeUnit conversion truncates, so 5,999 ms becomes 5 s.
                                // DateUpload and DateAccept get the same value.
                                msg_values.put("DateUpload", TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS));
                                msg_values.put("DateAccept", TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS));
                                msg_values.put("SportID", getString(R.string.sportID));
                                msg_values.put("Thumb", studentCursor.getString(studentCursor.getColumnIndexOrThrow("Thumb")));

                                msg_values.put("InstructorName", app_preferences.getString("FullName", ""));
                                msg_values.put("Social", i);

                                // if sms toggle is hidden and student sms is on -> set SMS flag

                                if (!isSMSvisible && app_preferences.getBoolean("currentStudent_SMS", false)) {

                                    // With the toggle hidden, the stored student preference wins,
                                    // matching the rule used for the phone extra.
                                    msg_values.put("SMSFlag", true);

                                } else {

                                    msg_values.put("SMSFlag", sms.isChecked());

                                }

                                // DistanceFlag is stored as false on the new row even though the
                                // upload extra carries the activity's distanceFlag.
                                msg_values.put("DistanceFlag", false);

                                getActivity().getContentResolver().insert(
                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_inbox"), msg_values);

                            }

                        }

                        // Result 0 reports a sent or saved lesson, and discard reports 1. The
                        // slide animation plays as the activity closes.
                        getActivity().setResult(0);
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_right);

                    } else {

                        // No student row for this swing: nothing is uploaded or written to the
                        // inbox, and the screen stays open.
                        Log.d("V1", "cant find swing");

                    }

                    // Releases the student cursor after both the found and not-found cases.
                    studentCursor.close();

                }


            }

        });

        Button save_outbox = (Button) viewer.findViewById(R.id.save_outbox);
        save_outbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Save takes the same steps as send, without launching UploadVideo.
                saveToOutbox();

            }

        });

        // check on startup to see if app is locked down

        final String[] active = application.runProAppCheck(app_preferences.getString("V1Pro_AcademyID", ""),
                Login_String2);

        // runProAppCheck returns three "True"/"False" strings. It may return null, or an array
        // with null entries, and then no dialog is shown.
        if (active != null) {

            if (active[0] != null && active[1] != null && active[2] != null) {

                // "False","True" at indexes 0 and 1 opens the locking dialog.
                // "False","False","True" opens the non-locking one. Every other combination shows
                // nothing.
                if (active[0].equals("False") && active[1].equals("True")) {

                    proAppDialog(true);

                } else if (active[0].equals("False") && active[1].equals("False")
                        && active[2].equals("True")) {

                    proAppDialog(false);

                }

            }

        }


        return viewer;

    }

    /**
     * Asks for confirmation, then deletes the swing's files and its database row and finishes the
     * activity with result 1. The dialog is not cancelable, so only Yes or No closes it.
     */
    private void discardLesson() {

        // discard confirmation

        AlertDialog discardDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.are_you_sure_title))
                .setMessage(
                        getString(R.string.ays_discard))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String file_name = ((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4";
                        // Cutting the last three characters keeps the dot. For example, "abc.mp4"
                        // becomes "abc.", and adding "jpg" gives "abc.jpg".
                        String before_file_name = file_name.substring(0, file_name.length() - 3);

                        File poster = new File(StorageManager.getProperFilePath(before_file_name + "jpg"));
                        File etc = new File(StorageManager.getProperFilePath(before_file_name + "etc"));
                        File pcm = new File(StorageManager.getProperFilePath(before_file_name + "pcm"));
                        File mp4 = new File(StorageManager.getProperFilePath(before_file_name + "mp4"));
                        File three_gp = new File(StorageManager.getProperFilePath(before_file_name + "3gp"));
                        File file = new File(StorageManager.getProperFilePath(file_name));

                        // File.delete() returns false rather than throwing when a file is missing,
                        // so swings without some of these files still discard.
                        poster.delete();
                        etc.delete();
                        pcm.delete();
                        mp4.delete();
                        three_gp.delete();
                        file.delete();

                        // The swing row is deleted by its full id once the files are gone.
                        getActivity().getContentResolver().delete(
                                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_swing_swingid/" + ((ReviewLessonActivity) getActivity()).currentSwingID),
                                null,
                                null);

                        // Result 1 tells the caller the lesson was discarded, unlike the 0 that
                        // send and save return.
                        getActivity().setResult(1);

                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_right);

                    }

                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                }).create();

        // Failures while showing the confirmation are swallowed, and the lesson is then left
        // untouched.
        try {
            discardDialog.show();
        } catch (Exception e) {
        }


    }

    /**
     * Saves the lesson to the outbox without uploading. It writes the playlist, saves the
     * description, and creates or updates the inbox row, then finishes with result 0. Unlike send,
     * it queries the inbox without first checking that the swing id and academy id are non-empty.
     */
    private void saveToOutbox() {

        // Same YouTube 1, Facebook 2, Twitter 4 bit flags as send. Here they reach only the inbox
        // Social column.
        int i = 0;
        if (youtube.isChecked()) i++;
        if (facebook.isChecked()) i = i + 2;
        if (twitter.isChecked()) i = i + 4;

        // musical wrapups
        String asx = "";

        asx = "<ASX VERSION=\"3.0\">\n";
        asx += "<BASE HREF=\"http://www.v1sports.com/SwingStore/\"/>\n";
        asx += "<TITLE>" + descBox.getText() + "</TITLE>\n";

        ((ReviewLessonActivity) getActivity()).handleCheckbox();
        ArrayList<SearchResults> wrapup_vids = ((ReviewLessonActivity) getActivity()).getWrapup();

        // As in send, the .wvx playlist is written only for two or more wrap-up clips.
        if (wrapup_vids != null && wrapup_vids.size() > 1) {
            for (int c = 0; c < wrapup_vids.size(); c++) {

                asx += "<ENTRY>\n";
                asx += "<TITLE>" + wrapup_vids.get(c).getName() + "</TITLE>\n";
                if (wrapup_vids.get(c).getURL().equals(((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4")) {

                    asx += "<REF HREF=\"lesson.wmv\"/>\n";

                } else {

                    asx += "<REF HREF=\"" + wrapup_vids.get(c).getURL() + "\"/>\n";

                }


                asx += "</ENTRY>\n";

            }

            asx += "</ASX>\n";

            String toPath = StorageManager.getProperFilePath(((ReviewLessonActivity) getActivity()).currentSwingID + ".wvx");

            // Write errors are only printed, and saving continues.
            try {

                File file = new File(toPath);
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
                bufferedWriter.write(asx);
                bufferedWriter.close();

            } catch (FileNotFoundException e) {

                e.printStackTrace();

            } catch (IOException e) {

                e.printStackTrace();

            }
            Log.d("V1", "" + asx);
        }

        Log.d("V1", "swing id=" + ((ReviewLessonActivity) getActivity()).currentSwingID);
        Log.d("V1", "description=" + descBox.getText());
        Log.d("V1", "instructor=" + Login_String2);
        Log.d("V1", "sportID=" + getString(R.string.sportID));

        // The description is stored on the swing row before the student lookup, as in send.
        ContentValues values = new ContentValues();
        values.put("Description", descBox.getText().toString());
        getActivity().getContentResolver().update(
                Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + ((ReviewLessonActivity) getActivity()).currentSwingID),
                values, null, null);

        // FIND ACADEMY OR STUDENT ID
        Cursor studentCursor = new CursorLoader(
                getActivity(),
                Uri.parse("content://" + getActivity().getPackageName()
                        + ".library.db/fetch_student_swingid/" + ((ReviewLessonActivity) getActivity()).currentSwingID),
                null,
                null,
                null,
                null).loadInBackground();

        if (studentCursor != null) {
            // Without a student row nothing is written to the inbox, and the screen stays open.
            if (studentCursor.getCount() > 0) {

                Log.d("V1", "academyID=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")));
                Log.d("V1", "student name=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("FirstName"))
                        + " " + studentCursor.getString(studentCursor.getColumnIndexOrThrow("LastName")));
                Log.d("V1", "student email=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("Email")));
                Log.d("V1", "student id=" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("_id")));

                // Milliseconds now, stored as whole seconds in the inbox date columns.
                long now = new Date().getTime();

                // creating or updating inbox

                Cursor foundInbox = new CursorLoader(getActivity(), Uri.parse("content://"
                        + getActivity().getPackageName() + ".library.db/fetch_inbox_swingid/"
                        + ((ReviewLessonActivity) getActivity()).currentSwingID.substring(0,
                        ((ReviewLessonActivity) getActivity()).currentSwingID.length() - 7)
                        + "/" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID"))), null, null,
                        null, null).loadInBackground();

                // Same base-id-plus-academy lookup as send. A match is updated, and no match
                // creates a new row.
                if (foundInbox != null && foundInbox.getCount() > 0) {

                    // INBOX FOUND, UPDATE INSTEAD

                    ContentValues values2 = new ContentValues();
                    values2.put("Path", ((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4");
                    values2.put("LessonFlag", 1);
                    values2.put("SwingID", ((ReviewLessonActivity) getActivity()).currentSwingID);

                    getActivity().getContentResolver().update(
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/"
                                    + ((ReviewLessonActivity) getActivity()).currentSwingID.substring(0,
                                    ((ReviewLessonActivity) getActivity()).currentSwingID.length() - 7)), values2,
                            null, null);

                    // Only the update path closes the inbox cursor.
                    foundInbox.close();

                } else {

                    // INBOX MISSING - THEREFORE CREATE INBOX

                    ContentValues msg_values = new ContentValues();

                    // The new inbox row has the same columns and values as in send.
                    msg_values.put("InstructorID", Login_String2);
                    msg_values.put("LessonFlag", 1);
                    msg_values.put("Path", ((ReviewLessonActivity) getActivity()).currentSwingID + ".mp4");
                    msg_values.put("SwingID", ((ReviewLessonActivity) getActivity()).currentSwingID);
                    msg_values.put("AcademyID", studentCursor.getString(studentCursor.getColumnIndexOrThrow("AcademyID")));
                    msg_values.put("StudentID", studentCursor.getString(studentCursor.getColumnIndexOrThrow("_id")));
                    msg_values.put("Description", descBox.getText().toString());
                    msg_values.put("DateUpload", TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS));
                    msg_values.put("DateAccept", TimeUnit.SECONDS.convert(now, TimeUnit.MILLISECONDS));
                    msg_values.put("SportID", getString(R.string.sportID));
                    msg_values.put("Thumb", studentCursor.getString(studentCursor.getColumnIndexOrThrow("Thumb")));

                    msg_values.put("InstructorName", app_preferences.getString("FullName", ""));
                    msg_values.put("Social", i);

                    // if sms toggle is hidden and student sms is on -> set SMS flag

                    if (!isSMSvisible && app_preferences.getBoolean("currentStudent_SMS", false)) {

                        msg_values.put("SMSFlag", true);

                    } else {

                        msg_values.put("SMSFlag", sms.isChecked());

                    }

                    msg_values.put("DistanceFlag", false);


                    getActivity().getContentResolver().insert(
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_inbox"), msg_values);

                }

                // Closes the wrap-up screen with result 0, the same as a sent lesson.
                getActivity().setResult(0);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);

            } else {

                Log.d("V1", "cant find swing");

            }

            // Closes the student cursor in both the found and not-found cases.
            studentCursor.close();

        }


    }


    /**
     * Only asks the runtime for a garbage collection. It does not release any of this fragment's
     * fields.
     */
    @Override
    public void onPause() {

        super.onPause();

        System.gc();

    }

    /**
     * Copies the text from the activity's other description box into this one on every resume, so
     * edits there win over edits made here. It is skipped until onCreateView has created descBox.
     */
    @Override
    public void onResume() {

        super.onResume();

        // keep this desc box in sync with the other desc box
        if (descBox != null) {

            Log.d("V1", "this desc box = " + descBox.getText());
            // getOtherDesc can return null, and then this box keeps its own text.
            EditText desc = ((ReviewLessonActivity) getActivity()).getOtherDesc();

            if (desc != null) {

                Log.d("V1", "other desc box = " + desc.getText());
                descBox.setText(desc.getText());

            }
        }
    }

}
