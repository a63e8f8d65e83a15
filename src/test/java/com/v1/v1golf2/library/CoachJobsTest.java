/*
 * Robolectric tests that drive the coach screens against a local server and the app's content
 * provider. @Before forces the pro app and turns off the JSON API, and @After restores both.
 * open() creates the coach account on the server, stores the prefs a licensed login leaves, and
 * builds the screen. It keeps the screen's controller in the static screen and the account ids in
 * the static coach. swing() and recordedLesson() read coach[1], so a test must call open() or
 * coachIds() first. The tests assert on screen texts, dialogs, provider counts and files on disk.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;
import com.v1.v1golf2.library.util.Utils;

import standin.LockerPaths;
import standin.StandIn;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The coach app (BuildConfig.PRO_APP; here Utils.forceProApp and the coach build's legacy
 * services): students, inbox and recorded lessons. The stand-in refuses the pro-app licence, so
 * the coach login ends at the lock dialog and what the code gates behind the check stops there.
 * Nothing in the code opens StudentsActivity, InboxActivity (BaseActivity.fixMenu's inbox item is
 * never added), ReviewLessonActivity or ReviewLessonActivity_FullScreen: the tests start them by
 * their intents, from the Dashboard, with the prefs a licensed coach's login left.
 */
@RunWith(AppTestRunner.class)
public class CoachJobsTest {

    /**
     * Used both for the join and login requests in coachIds and for typing into the login screen.
     */
    private static final String COACH = "coach@fairway-academy.example", PASSWORD = "Teach-2001";

    /** The build's own value, put back after each test. */
    private final boolean jsonApi = BuildConfig.useJsonApi;

    @Before
    public void coachApp() {
        // With the pro app forced and the JSON flag off, the app takes the coach code paths and
        // the older request paths these tests expect.
        Utils.forceProApp(true);
        BuildConfig.useJsonApi = false;
    }

    @After
    public void defaultApp() {
        // Puts back the default app and the build's JSON flag, so a later test class sees
        // unchanged values.
        Utils.forceProApp(null);
        BuildConfig.useJsonApi = jsonApi;
    }

    @Test
    public void coachLoginStopsAtTheLicenceCheck() throws Exception {
        Activity dash = AppHost.start();
        // The account must exist on the server before the login screen sends these credentials.
        coachIds();
        AppHost.tap(dash, dash.getString(R.string.locker));
        Activity login = AppHost.next(dash);
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);   // the privacy note
        // The privacy note is kept so the wait below can tell when a different dialog, the academy
        // picker, replaces it.
        AlertDialog note = AppHost.dialog();
        AppHost.logIn(login, COACH, PASSWORD);
        AppHost.waitFor(() -> AppHost.dialog() != note && AppHost.dialog().getListView() != null);

        assertEquals(Arrays.asList("Fairway Demo Academy", "Diamond Demo Academy"), Arrays.asList(shadowOf(AppHost.dialog()).getItems()));
        // Choosing the first academy runs the licence check, which fails and shows the lock
        // message.
        shadowOf(AppHost.dialog()).clickOnItem(0);
        AppHost.idle(0);
        assertEquals(login.getString(R.string.v1pro_locked_down), AppHost.dialogMessage());
        // The check starts the logout action first; the assertion after it shows that no further
        // screen, such as the locker, was started.
        assertEquals(login.getPackageName() + ".V1GALogout", shadowOf(login).getNextStartedActivity().getAction());
        assertNull(shadowOf(login).getNextStartedActivity());   // not the locker
        assertEquals("", prefs(login).getString("V1Pro_AcademyID", ""));

        // behind the check, as the login goes on for a licensed coach: the academy's sharing
        // (2001: Facebook, no Twitter) reaches the lesson review
        java.lang.reflect.Method authorize = V1GALogin.class.getDeclaredMethod("authorizeUser", DialogInterface.class);
        authorize.setAccessible(true);
        authorize.invoke(login, AppHost.dialog());
        // recordedLesson reads coach[1], which coachIds set above.
        Activity review = recordedLesson(login, "700104_lesson", "Chip lesson", 1);
        assertTrue(review.findViewById(R.id.facebook_switch).isEnabled());
        assertFalse(review.findViewById(R.id.twitter_switch).isEnabled());
    }

    @Test
    public void studentsListAndItsRefreshStopAtTheLicenceCheck() throws Exception {
        Activity st = open(StudentsActivity.class);
        // The first opening downloads this coach's students at this academy (instructor_students.asp).
        assertEquals(Arrays.asList("Ada Birdie", "ada.birdie@example.org", "Ben Eagle", "ben.eagle@example.org"),
                texts(st.findViewById(android.R.id.list)));
        // Two rows in the provider, one for each student the download returned.
        assertEquals(2, count(st, "fetch_students"));

        // The lock dialog comes from the refresh, which the licence check stops before any new
        // download.
        SwipeRefreshLayout pull = pull(st);
        assertEquals(st.getString(R.string.v1pro_locked_down), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The refresh indicator is turned off even though no download ran, and the student count
        // stays at two.
        assertFalse(pull.isRefreshing());
        assertEquals(2, count(st, "fetch_students"));
    }

    @Test
    public void addStudentFromTheContactsChecksTheEmail() throws Exception {
        Activity st = open(StudentsActivity.class);
        // Registers the test's contacts provider under the real contacts authority, so the picker
        // result below resolves to contact 7.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        AppHost.menu(st, 9);   // "New student"
        IntentForResult pick = shadowOf(st).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returns the picker's answer as the contacts app would: the URI of contact 7, the only id
        // the provider answers.
        shadowOf(st).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        AppHost.idle(0);
        assertEquals("Eve Fairway", text(st, R.id.bio_name));
        assertEquals("5550199", text(st, R.id.bio_phone));

        AppHost.tap(st, st.getString(R.string.create_student));   // the contact's e-mail has no "@"
        assertEquals(st.getString(R.string.Join6), AppHost.dialogMessage());
        // An empty e-mail field gives a different message (Join0) than a malformed one (Join6),
        // and neither adds a student.
        AppHost.type(st, R.id.bio_email, "");
        AppHost.tap(st, st.getString(R.string.create_student));
        assertEquals(st.getString(R.string.Join0), AppHost.dialogMessage());
        assertEquals(2, count(st, "fetch_students"));

        AppHost.type(st, R.id.bio_email, "eve@example.org");
        AppHost.tap(st, st.getString(R.string.create_student));
        // Back after Create returns to the list, which has reloaded by then with the third student
        // selected as current.
        st.onBackPressed();
        AppHost.idle(0);
        assertEquals(3, count(st, "fetch_students"));
        assertEquals(1, count(st, "fetch_student_email/eve@example.org"));
        assertTrue(texts(st.findViewById(android.R.id.list)).contains("Eve Fairway"));
        assertEquals("Current student: Eve Fairway", texts(st.findViewById(R.id.banner_layout)).get(0));
    }

    @Test
    public void selectEditAndSaveTheCurrentStudent() throws Exception {
        Activity st = open(StudentsActivity.class);
        AppHost.tap(st, "Ben Eagle");
        AppHost.tap(st, st.getString(R.string.select_student));
        assertEquals("Current student: Ben Eagle", texts(st.findViewById(R.id.banner_layout)).get(0));

        AppHost.type(st, R.id.bio_name, "Ben Eagle-Owl");
        AppHost.type(st, R.id.bio_phone, "5550222");
        st.onBackPressed();   // saves the student and shows the list again
        AppHost.idle(0);
        assertTrue(texts(st.findViewById(android.R.id.list)).contains("Ben Eagle-Owl"));
        assertEquals("Current student: Ben Eagle-Owl", texts(st.findViewById(R.id.banner_layout)).get(0));
        assertEquals("Current Student: Ben Eagle-Owl", st.getActionBar().getTitle());
        // The typed full name is split at its first space, so the hyphenated surname is stored
        // whole as LastName.
        Cursor ben = query(st, "fetch_student_accountid/600002");
        assertEquals("Eagle-Owl", ben.getString(ben.getColumnIndexOrThrow("LastName")));
        assertEquals("5550222", ben.getString(ben.getColumnIndexOrThrow("PhoneNumber")));

        AppHost.tap(st, "Ben Eagle-Owl");
        AppHost.tap(st, st.getString(R.string.deselect_student));
        assertEquals(View.GONE, st.findViewById(R.id.banner_layout).getVisibility());
        // Deselecting stores "0" as the current student id, hides the banner and puts the app name
        // back in the title.
        assertEquals("0", prefs(st).getString("currentStudent_StudentID", "0"));
        assertEquals(st.getString(R.string.app_name), st.getActionBar().getTitle());
    }

    @Test
    public void historyOfVideosAndLessons() throws Exception {
        Activity st = open(StudentsActivity.class);
        earlierSwings(st);
        AppHost.tap(st, "Ada Birdie");
        // Page 1 of the student's pager lists videos and page 2 lists lessons; the rows for the
        // other student appear on neither.
        List<Fragment> pages = ((StudentsActivity) st).fragments;
        assertEquals(Arrays.asList("Driver slice"), firstLines(pages.get(1).getView().findViewById(android.R.id.list)));
        assertEquals(Arrays.asList("Iron lesson"), firstLines(pages.get(2).getView().findViewById(android.R.id.list)));

        // The tab strip shows its labels in upper case, so the tap has to match that text.
        AppHost.tap(st, st.getString(R.string.videos).toUpperCase());
        AppHost.tap(st, "Driver slice");
        assertEquals(View.VISIBLE, st.findViewById(R.id.preview_layout).getVisibility());
        assertTrue(texts(st.findViewById(R.id.preview_layout)).contains("Driver slice"));
        // Back closes the preview and shows the pager again.
        st.onBackPressed();
        AppHost.idle(0);
        assertEquals(View.VISIBLE, st.findViewById(R.id.swipey_layout).getVisibility());
    }

    @Test
    public void deleteStudentWithOrWithoutTheirVideos() throws Exception {
        Activity st = open(StudentsActivity.class);
        earlierSwings(st);
        AppHost.tap(st, "Ada Birdie");
        AppHost.tap(st, st.getString(R.string.select_student));
        AppHost.tap(st, st.getString(R.string.delete_student));
        assertEquals(st.getString(R.string.delete_student_also), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);   // yes, with the videos and lessons
        // Answering yes removes the student's movie files as well as their video and lesson rows.
        assertFalse(movie("700101.mp4").exists() || movie("700103_lesson.mp4").exists());
        assertEquals(0, count(st, "fetch_students_history_videos/1/x") + count(st, "fetch_students_history_lessons/1/x"));
        assertEquals(View.GONE, st.findViewById(R.id.banner_layout).getVisibility());

        AppHost.tap(st, "Ben Eagle");
        AppHost.tap(st, st.getString(R.string.delete_student));
        AppHost.dialogButton(DialogInterface.BUTTON_NEUTRAL);   // no, the student only
        // Answering no keeps the second student's movie and history row, but removes the student,
        // so the list shows only its placeholder text.
        assertTrue(movie("700102.mp4").exists());
        assertEquals(1, count(st, "fetch_students_history_videos/2/x"));
        assertEquals(0, count(st, "fetch_students"));
        assertEquals(Arrays.asList(st.getString(R.string.coach_students_holder)), texts(st.findViewById(R.id.holder)));
    }

    @Test
    public void headshotFromTheCameraApp() throws Exception {
        Activity st = open(StudentsActivity.class);
        AppHost.tap(st, "Ben Eagle");
        ImageView headshot = st.findViewById(R.id.image1);
        // A touch-down on the headshot is enough to open the camera app for a result.
        headshot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        IntentForResult camera = shadowOf(st).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The photo file is named after the student id, here 2.
        assertEquals("2_headshot.jpg", photo.getName());

        // The camera app writes its photo where it was asked to, and answers RESULT_OK.
        screen.pause();
        Bitmap shot = Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(st).receiveResult(camera.intent, Activity.RESULT_OK, null);
        screen.resume();
        AppHost.idle(0);
        // The app rewrites the 1024-pixel-wide photo at a width of 320 and shows that scaled
        // bitmap in the headshot view.
        assertEquals(320, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        assertEquals(320, ((BitmapDrawable) headshot.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void inboxInOutAndSent() throws Exception {
        Activity in = open(InboxActivity.class);
        // xml_inbox.asp: this coach's swings not yet answered, newest first; their students are added.
        assertEquals(Arrays.asList("Ben Eagle", "Ada Birdie"), firstLines(tab(in, 0)));
        assertTrue(texts(tab(in, 0)).get(1).startsWith("Putting stroke\n"));
        // Students first seen in the inbox are added to the provider; both were already there, so
        // the count stays at two.
        assertEquals(2, count(in, "fetch_students"));
        assertTrue(firstLines(tab(in, 1)).isEmpty());

        AppHost.tap(in, "Ada Birdie");
        // Tapping a row hides the list and shows the swing's preview, whose student line has the
        // form "name (e-mail)".
        assertEquals(View.GONE, in.findViewById(R.id.list_layout).getVisibility());
        List<String> preview = texts(in.findViewById(R.id.preview_layout));
        assertTrue(preview.contains("Driver slice") && preview.contains("Ada Birdie (ada.birdie@example.org)"));
        in.onBackPressed();
        AppHost.idle(0);

        // A lesson sent earlier, as UploadVideo leaves its row once the upload is done.
        ContentValues sent = new ContentValues();
        // InstructorID is this coach's ISA id, which the tab filter below depends on; otherCoach
        // changes that login and the row drops out.
        for (String[] kv : new String[][] { {"InstructorID", coach[1]}, {"LessonFlag", "2"}, {"SwingID", "900001"},
                {"AcademyID", "2001"}, {"StudentID", "2"}, {"Description", "Putting lesson"}, {"DateUpload", "1700100000"},
                {"DateSent", "1700300000"}, {"SportID", "GOLF"}, {"Path", "900001.mp4"}, {"Thumb", "900001.jpg"}}) {
            sent.put(kv[0], kv[1]);
        }
        in.getContentResolver().insert(uri(in, "create_inbox"), sent);
        ((InboxActivity) in).refreshLoaders();
        AppHost.tap(in, in.getString(R.string.coach_inbox_tab_sent).toUpperCase());
        AppHost.idle(0);
        // Tab positions are 0 for In, 1 for Out and 2 for Sent.
        assertEquals(2, ((InboxActivity) in).getActiveTab());
        AppHost.waitFor(() -> Arrays.asList("Ben Eagle").equals(firstLines(tab(in, 2))));
        assertTrue(texts(tab(in, 2)).get(1).startsWith("Putting lesson\n"));

        // Another coach logs in while the inbox is in the background: back, it shows none of these.
        otherCoach(in);
        AppHost.waitFor(() -> firstLines(tab(in, 2)).isEmpty());
    }

    /** Another coach logs in on this phone while the inbox screen is stopped; then it comes back. */
    private static void otherCoach(Activity in) {
        // The login prefs change while the screen is stopped, so the screen must notice the new
        // user when it restarts; uses the controller that open() kept.
        screen.pause().stop();
        prefs(in).edit().putString("LoggedInUser", "999998").putString("LoggedInUser_ISA", "999999").commit();
        screen.restart().resume();
    }

    @Test
    public void acceptAndRejectSwingsAssignedAtTheAcademy() throws Exception {
        // A student's locker swings, assigned at academy 2001 where the coach teaches: one uploaded
        // as the app uploads (FTP, then newupload.asp), one put in the locker.
        String student = "sam.assigned@example.org";
        StandIn.start();
        // Creates the student's account and returns its ISA id, which the upload below is filed
        // under.
        String isa = LockerPaths.account(student, "Swing-2024");
        Path video = Paths.get("stubs/server/data/swings/swing.mp4");
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1");
        ftp.login("FTP_USERNAME", "FTP_PASSWORD");
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        ftp.enterLocalPassiveMode();
        try (java.io.InputStream file = Files.newInputStream(video)) {
            assertTrue(ftp.storeFile("/upload/bunker.mp4", file));
        }
        ftp.disconnect();
        // Registers the uploaded file for academy 2001 as an assigned swing. The (?s) flag lets
        // the pattern span the whole multi-line reply, so only the digits after "SwingID=" are
        // left; a reply without them would come back unchanged.
        String bunker = get("/newupload.asp?filesize=" + Files.size(video) + "&desc=Bunker%20shot&file=bunker.mp4&account=" + isa
                + "&siteid=2001&Assign=1&AssignTo=3001").replaceAll("(?s).*SwingID=(\\d+).*", "$1");
        String wood = LockerPaths.addSwing(student, "Fairway wood", "1", "2024-03-02T10:00:00Z", "2001", "swing.mp4");
        try {
            Activity in = open(InboxActivity.class);
            AppHost.freeSpace();
            AppHost.tap(in, row(in, "Bunker shot\n"));
            AppHost.tap(in, in.getString(R.string.accept));
            // Accepting is done on the server asynchronously; the swing's status turns "2" and its
            // instructor becomes this coach's ISA id.
            AppHost.waitFor(() -> "2".equals(LockerPaths.swing(bunker).get("status_id")));
            assertEquals(coach[1], LockerPaths.swing(bunker).get("instructor_id"));
            assertEquals(1, count(in, "fetch_swing_swingid/" + bunker + "/2001"));   // kept on the device
            // The accept also starts a download screen; the movie it saves has the uploaded bytes.
            Activity download = AppHost.next(in);
            AppHost.waitFor(download::isFinishing);
            assertArrayEquals(Files.readAllBytes(video), Files.readAllBytes(movie(bunker + ".mp4").toPath()));
            in.onBackPressed();
            AppHost.idle(0);

            AppHost.tap(in, row(in, "Fairway wood\n"));
            AppHost.tap(in, in.getString(R.string.reject));
            // Rejecting asks for confirmation first; afterwards the server status is "0", the
            // instructor is cleared and the inbox row is removed.
            AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
            AppHost.waitFor(() -> "0".equals(LockerPaths.swing(wood).get("status_id")));
            assertNull(LockerPaths.swing(wood).get("instructor_id"));
            assertEquals(0, count(in, "fetch_inbox_swingid/" + wood + "/2001"));

            // the inbox again: the accepted swing with the time of its accept
            Cursor accepted = query(open(InboxActivity.class), "fetch_inbox_swingid/" + bunker + "/2001");
            assertTrue(accepted.getLong(accepted.getColumnIndexOrThrow("DateAccept")) > 0);
        } finally {
            get("/android/_mydelete.asp?AcademyID=2001&SwingID=" + bunker);
            get("/android/_mydelete.asp?AcademyID=2001&SwingID=" + wood);
        }
    }

    @Test
    public void sendALessonToTheStudentsLocker() throws Exception {
        // behind the licence check, as the review's Send starts the upload of a recorded lesson
        Activity in = open(InboxActivity.class);
        String student = "lee.lesson@example.org";
        LockerPaths.account(student, "Swing-2024");
        // A type 9 row carries the coach's account ids, and the real movie bytes and a small
        // thumbnail are written over the empty file that swing() left.
        swing(in, "700105_lesson", "Bunker lesson", "0", 9, 1);
        byte[] lesson = Files.readAllBytes(Paths.get("stubs/server/data/swings/swing.mp4"));
        Files.write(movie("700105_lesson.mp4").toPath(), lesson);
        Files.write(Paths.get(StorageManager.getProperFilePath("700105_lesson.jpg")), new byte[] {1, 2, 3});   // its thumbnail
        String typed = "Open the face, splash 2 inches behind the ball";
        // These extras are the ones the review's Send passes; UploadVideo finishes by itself once
        // the upload is done.
        Activity upload = AppHost.launch(new Intent(in, UploadVideo.class).putExtra("Path", "700105_lesson.mp4")
                .putExtra("Description", typed).putExtra("AssignInstructor", coach[1]).putExtra("AssignAcademy", "2001")
                .putExtra("isLesson", true).putExtra("distanceFlag", false).putExtra("swing_id", "700105_lesson")
                .putExtra("sport_id", in.getString(R.string.sportID)).putExtra("student_name", "Lee Lesson")
                .putExtra("student_email", student).putExtra("fb_fanpage", 1));
        AppHost.waitFor(upload::isFinishing);
        assertEquals("Lesson sent to Lee Lesson", AppHost.toast());

        // The row is found by its movie path; its SwingID then names the swing record read from
        // the server.
        Cursor row = query(in, "fetch_swing_path/700105_lesson.mp4");
        java.util.Map<String, String> sent = LockerPaths.swing(row.getString(row.getColumnIndexOrThrow("SwingID")));
        // On the server the lesson has status "3", the typed text as its title and this coach as
        // its instructor; its video URL serves back the same bytes.
        assertEquals(Arrays.asList("3", typed, coach[1]), Arrays.asList(sent.get("status_id"), sent.get("title"), sent.get("instructor_id")));
        try (java.io.InputStream video = new URL(sent.get("video_url")).openStream()) {
            assertArrayEquals(lesson, video.readAllBytes());
        }
    }

    /** The text of the inbox's row whose description starts so, once the list shows it. */
    private static String row(Activity in, String start) {
        // Waits until the In tab shows the row, then returns its whole text so that the tap
        // matches it exactly.
        AppHost.waitFor(() -> texts(tab(in, 0)).stream().anyMatch(t -> t.startsWith(start)));
        return texts(tab(in, 0)).stream().filter(t -> t.startsWith(start)).findFirst().get();
    }

    @Test
    public void reviewLessonWrapupAndSaveToTheOutbox() throws Exception {
        Activity in = open(InboxActivity.class);
        Activity review = recordedLesson(in, "700101_lesson", "Driver slice lesson", 1);
        // My Lessons & Drills: a drill of the library and a lesson this coach sent earlier.
        swing(in, "800001", "Tempo drill", "3", 4, 0);
        swing(in, "700050_lesson", "Grip lesson", "3", 9, 0);
        assertFalse(review.findViewById(R.id.send_now).isEnabled());   // locked by the licence check

        ((ViewPager) review.findViewById(R.id.pager)).setCurrentItem(1);
        AppHost.idle(0);
        AppHost.tap(review, review.getString(R.string.coach_add_videos));
        // The Add button starts the picker asynchronously; the test launches the picker itself and
        // hands its result back to the review.
        AppHost.waitFor(() -> shadowOf(review).peekNextStartedActivityForResult() != null);
        IntentForResult add = shadowOf(review).getNextStartedActivityForResult();
        Activity pick = AppHost.launch(add.intent);
        tapRow(pick, "Tempo drill\n");
        tapRow(pick, "Grip lesson\n");
        AppHost.tap(pick, pick.getString(R.string.coach_add_videos));
        shadowOf(review).receiveResult(add.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        AppHost.idle(0);
        DragSortListView wrapup = review.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Driver slice lesson", "Grip lesson", "Tempo drill"), names(wrapup));
        // The recorded lesson's own row has no remove control, so it cannot be dropped from the
        // wrap-up.
        assertEquals(View.GONE, wrapup.getChildAt(0).findViewById(R.id.click_remove).getVisibility());

        // From [lesson, Grip, Tempo], moving index 2 to 0 gives [Tempo, lesson, Grip]; removing
        // index 2 then drops Grip, and the second idle lets the removal finish.
        wrapup.moveItem(2, 0);
        AppHost.idle(0);
        wrapup.removeItem(2);
        AppHost.idle(1000);
        assertEquals(Arrays.asList("Tempo drill", "Driver slice lesson"), names(wrapup));
        // Remember stores the wrap-up in the savedWrapup pref, which the next review starts from.
        AppHost.tap(review, review.getString(R.string.coach_remember_wrapup));

        ((ViewPager) review.findViewById(R.id.pager)).setCurrentItem(0);
        AppHost.idle(0);
        AppHost.type(review, R.id.desc_box, "Keep the clubface square");
        ToggleButton youtube = review.findViewById(R.id.youtube_switch), facebook = review.findViewById(R.id.facebook_switch);
        facebook.performClick();
        assertTrue(youtube.isChecked() && !youtube.isEnabled());   // Facebook shares through YouTube
        assertFalse(review.findViewById(R.id.twitter_switch).isEnabled());   // the academy has no Twitter
        assertEquals(View.GONE, review.findViewById(R.id.sms_switch).getVisibility());

        // Saving to the outbox finishes the review with result 0 and writes a playlist that lists
        // its entries in wrap-up order.
        AppHost.tap(review, review.getString(R.string.coach_save_outbox));
        assertTrue(review.isFinishing());
        assertEquals(0, shadowOf(review).getResultCode());
        String playlist = new String(Files.readAllBytes(movie("700101_lesson.wvx").toPath()));
        assertTrue(playlist.indexOf("<REF HREF=\"800001.mp4\"/>") < playlist.indexOf("<REF HREF=\"lesson.wmv\"/>"));
        assertTrue(prefs(in).getString("savedWrapup", "").contains("Tempo drill"));
        Cursor lesson = query(in, "fetch_swing_swingid/700101_lesson/2001");
        assertEquals("Keep the clubface square", lesson.getString(lesson.getColumnIndexOrThrow("Description")));

        // The answered swing moves from In to Out, and stays out of In when the inbox downloads again.
        ((InboxActivity) in).refreshLoaders();
        AppHost.tap(in, in.getString(R.string.coach_inbox_tab_out).toUpperCase());
        AppHost.waitFor(() -> Arrays.asList("Ada Birdie").equals(firstLines(tab(in, 1))));
        AppHost.tap(in, in.getString(R.string.coach_inbox_tab_in).toUpperCase());
        SwipeRefreshLayout pull = pull(in);
        AppHost.waitFor(() -> !pull.isRefreshing());
        assertEquals(Arrays.asList("Ben Eagle"), firstLines(tab(in, 0)));
        assertEquals(Arrays.asList("Ada Birdie"), firstLines(tab(in, 1)));

        // Once another coach has logged in, Out is empty too.
        otherCoach(in);
        AppHost.waitFor(() -> firstLines(tab(in, 1)).isEmpty());
    }

    @Test
    public void reviewLessonFullScreenThenDiscard() throws Exception {
        Activity in = open(InboxActivity.class);
        // The wrap-up the coach asked to remember in an earlier review.
        prefs(in).edit().putString("savedWrapup", "[{\"name\":\"Tempo drill\",\"date\":\"11/14/2023\",\"url\":\"800001.mp4\","
                + "\"thumb\":\"800001.jpg\"},{\"name\":\"Driver slice lesson\",\"date\":\"11/14/2023\",\"url\":\"700101_lesson.mp4\","
                + "\"thumb\":\"700101_lesson.jpg\"}]").commit();
        Activity review = recordedLesson(in, "700102_lesson", "Putting lesson", 2);
        // The remembered wrap-up is used, but the remembered lesson's entry is replaced by the
        // lesson under review.
        assertEquals(Arrays.asList("Tempo drill", "Putting lesson"), names(review.findViewById(android.R.id.list)));

        Activity full = AppHost.launch(new Intent(review, ReviewLessonActivity_FullScreen.class)
                .putExtra("Encoded_Path", movie("700102_lesson.mp4").getPath()));
        VideoView video = full.findViewById(R.id.surfacevideoview);
        assertEquals(movie("700102_lesson.mp4").getPath(), shadowOf(video).getVideoPath());
        // The full-screen player finishes when playback completes.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(full.isFinishing());

        review.onBackPressed();   // Back asks to discard
        assertEquals(review.getString(R.string.ays_discard), AppHost.dialogMessage());
        // Declining the discard question keeps the review open; Discard then finishes it with
        // result 1 and deletes the lesson's movie and row.
        AppHost.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(review.isFinishing());
        AppHost.tap(review, review.getString(R.string.coach_discard_lesson));
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(review.isFinishing());
        assertEquals(1, shadowOf(review).getResultCode());
        assertFalse(movie("700102_lesson.mp4").exists());
        assertEquals(0, count(in, "fetch_swing_swingid/700102_lesson/2001"));

        // After a locker change Add refreshes the locker first; the coach leaves before it is done.
        Activity left = recordedLesson(in, "700103_lesson", "Chipping lesson", 2);
        // With lockerChanged set, Add refreshes the locker first; the flag turning false shows
        // that the refresh finished after the review was gone.
        prefs(in).edit().putBoolean("lockerChanged", true).commit();
        ((ViewPager) left.findViewById(R.id.pager)).setCurrentItem(1);
        left.findViewById(R.id.add).performClick();
        left.finish();
        AppHost.finished(left);
        AppHost.waitFor(() -> !prefs(in).getBoolean("lockerChanged", true));   // done, and the app lives on
    }

    // ---- the coach's session and the swings earlier sessions left ----

    /** The screen that open() started. */
    private static ActivityController<? extends Activity> screen;

    /** The ids of the coach's account (V1GA, ISA). */
    private static String[] coach;

    /** The coach's account, made once through the stand-in's join page; its V1GA and ISA ids. */
    private static String[] coachIds() throws IOException {
        get("/android/new_member_app.asp?Email=" + COACH + "&FirstName=Cal&LastName=Coach&Gender=M&BirthYear=1980&Password="
                + PASSWORD + "&ConfirmPW=" + PASSWORD);
        String ids = get("/android/_slogin.asp?Login=" + COACH + "&Password=" + PASSWORD);
        return coach = new String[] { ids.replaceAll("(?s).*V1GA_Account=(\\d+).*", "$1"), ids.replaceAll("(?s).*ISA_Account=(\\d+).*", "$1") };
    }

    private static String get(String path) throws IOException {
        // Reads the whole reply body as a string; any HTTP or network failure is thrown as
        // IOException.
        try (java.io.InputStream in = new URL("https://secure.fairway.example" + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Starts the app, leaves the prefs that a licensed coach's login stored (V1GALogin.authorizeUser
     * for academy 2001), and opens the screen by its intent; waits for its list of students or swings.
     */
    private static Activity open(Class<? extends Activity> screen) throws IOException {
        // Starts the app from the Dashboard, so the prefs written next land in the same default
        // preferences the screen reads.
        Activity dash = AppHost.start();
        String[] ids = coachIds();
        prefs(dash).edit().putString("LoggedInUser", ids[0]).putString("LoggedInUser_ISA", ids[1]).putString("FullName", "Cal Coach")
                .putString("V1Pro_AcademyID", "2001").putString("V1Pro_AcademyYouTube", "1").putString("V1Pro_AcademyFacebook", "1")
                .putString("V1Pro_AcademyTwitter", "0").putString("V1Pro_AcademyMobile", "0").commit();
        // setup() runs the screen through create, start and resume; the controller is kept for
        // otherCoach and the headshot test.
        CoachJobsTest.screen = Robolectric.buildActivity(screen, new Intent(dash, screen)).setup();
        Activity activity = CoachJobsTest.screen.get();
        // The first student's name showing on the screen means its list has finished loading.
        AppHost.waitFor(() -> AppHost.texts(activity).contains("Ada Birdie"));
        AppHost.idle(0);
        return activity;
    }

    /** A video accepted from Ada's inbox, a lesson sent to her, and a video accepted from Ben's. */
    private static void earlierSwings(Activity a) throws IOException {
        // Student 1 gets a video and a lesson, student 2 a video, all for academy 2001.
        swing(a, "700101", "Driver slice", "0", 16, 1);
        swing(a, "700103_lesson", "Iron lesson", "3", 9, 1);
        swing(a, "700102", "Putting stroke", "0", 16, 2);
    }

    /** A swing row as the app stores it (the inbox's accept, the lesson recorder), with its movie file. */
    private static void swing(Activity a, String id, String description, String status, int type, int student) throws IOException {
        ContentValues cv = new ContentValues();
        // Only type 9 rows carry the coach's own account ids; other types store "0" for both.
        for (String[] kv : new String[][] { {"SwingID", id}, {"Path", id + ".mp4"}, {"Description", description}, {"StatusID", status},
                {"Date", "1700000000"}, {"AcademyID", "2001"}, {"Thumb", id + ".jpg"}, {"InstructorID", coach[1]},
                {"InstructorName", "Cal Coach"}, {"AccountID", type == 9 ? coach[0] : "0"}, {"AccountID_ISA", type == 9 ? coach[1] : "0"}}) {
            cv.put(kv[0], kv[1]);
        }
        cv.put("SwingType", type);
        cv.put("StudentID", student);
        cv.put("DeleteFlag", false);
        cv.put("Organize", 0);
        cv.put("Downloaded_Flag", 1);
        cv.put("Orientation", 0);
        cv.put("StoreID", 0);
        a.getContentResolver().insert(uri(a, "create_video"), cv);
        // An empty movie file is created so the tests can check whether deletions remove it.
        new FileOutputStream(movie(id + ".mp4")).close();
    }

    /**
     * A lesson recorded for the student's inbox swing (the recorder is not in the tree: its swing
     * row and movie as the review reads them), opened for review; the licence check's lock dialog
     * is answered.
     */
    private static Activity recordedLesson(Activity in, String id, String description, int student) throws IOException {
        // The review shows the lock dialog as soon as it opens; it is answered here so the caller
        // gets a usable screen.
        swing(in, id, description, "0", 9, student);
        Activity review = AppHost.launch(new Intent(in, ReviewLessonActivity.class).putExtra("Encoded_Path", id + ".mp4")
                .putExtra("Path", id + ".mp4").putExtra("swing_id", id).putExtra("desc", description).putExtra("date", "1700000000"));
        assertEquals(in.getString(R.string.v1pro_locked_down), AppHost.dialogMessage());
        AppHost.dialogButton(DialogInterface.BUTTON_POSITIVE);
        return review;
    }

    // ---- small readers ----

    private static SharedPreferences prefs(Activity a) {
        return PreferenceManager.getDefaultSharedPreferences(a);
    }

    private static Uri uri(Activity a, String path) {
        return Uri.parse("content://" + a.getPackageName() + ".library.db/" + path);
    }

    private static Cursor query(Activity a, String path) {
        // Positioned on the first row for direct reads; the caller owns the cursor, and count()
        // closes it.
        Cursor c = a.getContentResolver().query(uri(a, path), null, null, null, null);
        c.moveToFirst();
        return c;
    }

    private static int count(Activity a, String path) {
        try (Cursor c = query(a, path)) {
            return c.getCount();
        }
    }

    private static File movie(String name) {
        return new File(StorageManager.getProperFilePath(name));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Pulls the screen's list down to refresh it, as the user's swipe would. */
    private static SwipeRefreshLayout pull(Activity a) throws ReflectiveOperationException {
        SwipeRefreshLayout pull = a.findViewById(R.id.pull_to_refresh_listview);
        // setRefreshing(true) alone never calls the listener, so the private field is read to call
        // onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AppHost.idle(0);
        return pull;
    }

    /** Taps the row of the screen's list whose first text starts so. */
    private static void tapRow(Activity a, String start) {
        ListView list = a.findViewById(android.R.id.list);
        // Looks only at the rows the list has laid out, and compares only the first visible text
        // of each row.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).get(0).startsWith(start)) {
                AppHost.tap(a, texts(list.getChildAt(i)).get(0));
                return;
            }
        }
        throw new AssertionError("no row starts with " + start);
    }

    /** The first line (R.id.firstLine) of each row of a list. */
    private static List<String> firstLines(View list) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            lines.add(((TextView) ((ViewGroup) list).getChildAt(i).findViewById(R.id.firstLine)).getText().toString());
        }
        return lines;
    }

    /** The inbox tab's list (0 in, 1 out, 2 sent). */
    private static View tab(Activity in, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
        // finds the tab's fragment without the adapter.
        return ((InboxActivity) in).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position)
                .getView().findViewById(android.R.id.list);
    }

    private static List<String> names(DragSortListView list) {
        List<String> names = new ArrayList<>();
        // Reads the adapter, so rows that are not on screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SearchResults) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The texts a view and its children show. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first, collecting only visible, non-empty TextViews; hidden children and
        // everything below them are skipped.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The contacts app's provider, holding one contact (id 7) whose e-mail address lacks the "@". */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c;
            // The e-mail query returns an address without "@", which the Create button rejects.
            if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA });
                c.addRow(new Object[] { "eve.fairway.example.org" });
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // The phone query returns three values in the caller's projection order, so that
                // projection must have three columns.
                c = new MatrixCursor(projection);
                c.addRow(new Object[] { "Eve Fairway", "5550199", 0 });
            } else {
                c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME });
                // The name query yields a row only when the selection filters by CONTACT_ID.
                if (selection.startsWith(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID)) c.addRow(new Object[] { "Eve Fairway" });
            }
            // Only contact id "7" gets data; any other id gets an empty cursor with the same
            // columns.
            return args[0].equals("7") ? c : new MatrixCursor(c.getColumnNames());
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
