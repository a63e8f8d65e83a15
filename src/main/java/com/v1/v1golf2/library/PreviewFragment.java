/*
 * Shows the detail panel for one recorded swing video: its poster image, date, description, label,
 * student and instructor, plus a row of action buttons for play or analyze, accept, trim, upload
 * or assign, post, share, voice memo and delete. onCreateView fills the swing id, academy id,
 * label and feeder from the factory fields, then the saved-state bundle, then the activity intent,
 * and inflates the layout. onResume calls setUpView, which picks a content-provider query from the
 * host activity and inbox tab, reads the swing row and wires every button. The host activity class
 * name sets the isInbox, isStored, isLocker and isStudents flags, and most later branches test
 * them. The description box is written back to the provider on pause, before switching to another
 * swing, and in hidePreview.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.v1.v1golf2.library.LegacyAPI.AcceptanceService;
import com.v1.v1golf2.library.util.UriHelper;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Most fields hold the last swing that setUpView loaded, such as SwingType, SwingPath, desc,
 * Orientation and StudentID. Click listeners read these fields when they fire, not when they were
 * attached, so they always see the values from the most recent setUpView call.
 */
public class PreviewFragment extends BaseFragment {

    static final int BUY_DIALOG = 0;
    static final int DELETE_DIALOG = 1;

    /**
     * Root view inflated in onCreateView. setUpView and hidePreview look up every child through
     * it, so neither may run before onCreateView.
     */
    private FrameLayout viewer = null;
    /**
     * Decoded poster bitmap. It is set back to null as soon as it is handed to the image view, so
     * the recycle in onPause only touches a bitmap that never reached the view.
     */
    Bitmap image = null;

    /**
     * True when a list and this detail pane are on screen together. onCreateView sets it from the
     * stored and locker detail fragments; setUpView overwrites it with
     * InboxActivity.isListVisible() in the inbox. endPreview and the empty-result case use it to
     * choose between hiding the panel and going back.
     */
    boolean mDualPane;
    String AcademyID = null;
    String StudentID = null;
    /**
     * Id of the swing currently shown. When it and descText are both non-null, onPause, setUpView
     * and hidePreview save the description box under this id.
     */
    String SwingID2 = null;
    SharedPreferences app_preferences = null;
    String academyAssign = null;
    AlertDialog alert;

    private V1GolfLib application;
    private UiLifecycleHelper uiHelper;

    /**
     * SwingType holds the numeric type read from the row and is compared against fixed codes
     * throughout. Any non-zero Orientation rotates a generated poster by 90 degrees, and the value
     * 4 adds flipFlag to the trim intents. activeTab values 0, 1 and 2 select the inbox, outbox
     * and sent queries; it is -1 outside the inbox.
     */
    int SwingType, mySwingType, Orientation, activeTab;
    /**
     * paidFlag defaults to true when the preference is absent. DistanceFlag is only set when the
     * row has a DistanceFlag column, so otherwise it keeps its earlier value, which may still be
     * null.
     */
    Boolean DistanceFlag, paidFlag;
    Cursor myCursor;
    MatrixCursor myAcademies, myInstructors;
    Display display;
    int width;
    int height;
    /**
     * When true, runUpload adds the student's phone number to the upload intent.
     */
    Boolean SMSFlag = false;

    /**
     * These intents are built in setUpView for the current swing and started later by button
     * listeners.
     */
    Intent uploadIntent, trimIntent, downloadIntent;

    Integer organizedID;
    Integer selectedLabel;

    /**
     * desc is the raw Description column. hold is the same text with any "storeID$" prefix
     * removed, and that stripped text is what the title and the description box show.
     */
    String desc, hold, SwingPath;
    String thumbPath;
    EditText descText;
    TextView swing_label, choose;

    TextView titleView, share, post, upload, voice_memo;

    /**
     * Read from the row's Social column and passed unchanged to UploadVideo as the fb_fanpage
     * extra.
     */
    int Social = 0;

    LinearLayout HSV;
    HorizontalScrollView realHSV;
    ImageView imgView;
    Fragment newContent;
    /**
     * Both login strings use "0" to mean no account. The upload button is hidden when both equal
     * "0".
     */
    String Login_String = "0";
    String Login_String2 = "0";
    int academiesCount = 0;
    DisplayMetrics dm;
    SharedPreferences.Editor editor;
    String orientation;
    Integer ViewFeeder = null;
    WebView mWebview;
    /**
     * Set from the text before the first '$' in the description. It stays empty when the
     * description has no '$'.
     */
    String storeID = "";

    /**
     * These Booleans are null until setUpView first runs. After that, at most one of them is true,
     * and all are false for hosts that match none of the class-name checks.
     */
    Boolean isInbox;
    Boolean isStored;
    Boolean isStudents;
    Boolean isLocker;

    private boolean teachMode = false;

    /**
     * Spinner position last chosen by the user. It stays -1 until onItemSelected fires, and the
     * upload handler then falls back to the spinner's current position.
     */
    int selected_student = -1;

    /**
     * The PreviewActivity's getFromWhere value, or null for any other host. Every refresh call and
     * host cast below runs only when it is null, because those casts assume the list activity
     * itself is the host.
     */
    String fromWhere;

    private int stored_sort;
    LinearLayout.LayoutParams myRel;

    /**
     * Sets the fields directly instead of putting them in an arguments bundle. onCreateView fills
     * any field still null from the saved-state bundle and then from the host intent's extras.
     */
    public static PreviewFragment newInstance(String SwingID, String AcademyID, Integer Organize, Integer ViewFeeder) {
        PreviewFragment f = new PreviewFragment();
        f.SwingID2 = SwingID;
        f.AcademyID = AcademyID;
        f.organizedID = Organize;
        f.ViewFeeder = ViewFeeder;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast requires the application object to be V1GolfLib. Later code asks it about
        // storage mounting, Facebook login and pro-app status.
        application = (V1GolfLib) getActivity().getApplication();
        // store preferences
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        // These preferences are read once per view creation. teachMode later allows playback of an
        // untrimmed swing, and stored_sort is only kept here.
        paidFlag = app_preferences.getBoolean("PaidFlag", true);
        stored_sort = app_preferences.getInt("Stored_Sort", 0);
        teachMode = app_preferences.getBoolean("teachmode", false);

        // Facebook SDK lifecycle helper with no session callback. onResume, onPause,
        // onActivityResult, onSaveInstanceState and onDestroy each forward to it, which the SDK
        // needs in order to track the session for the post button.
        uiHelper = new UiLifecycleHelper(getActivity(), null);
        uiHelper.onCreate(savedInstanceState);

        FlurryAgent.onPageView();

        display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Each value is resolved in this order: the field set by newInstance, then the saved-state
        // key, then the activity intent extra. The later sources are only consulted while the
        // value is still null.
        if(SwingID2 == null) {
            SwingID2 = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("SwingID");
            if(SwingID2 == null) {
                Bundle extras = getActivity().getIntent().getExtras();
                SwingID2 = extras != null ? extras.getString("SwingID") : null;
            }
        }

        if(AcademyID == null) {
            AcademyID = (savedInstanceState == null) ? null : (String) savedInstanceState.getSerializable("AcademyID");
            if(AcademyID == null) {
                Bundle extras = getActivity().getIntent().getExtras();
                AcademyID = extras != null ? extras.getString("AcademyID") : null;
            }
        }

        if(organizedID == null) {
            organizedID = (savedInstanceState == null) ? null : (Integer) savedInstanceState.getSerializable("Organize");
            if(organizedID == null) {
                Bundle extras = getActivity().getIntent().getExtras();
                // Bundle.getInt returns 0 for a missing key, so whenever the intent has extras,
                // organizedID becomes 0 rather than null. ViewFeeder below works the same way.
                organizedID = extras != null ? extras.getInt("Organize") : null;
            }
        }

        if(ViewFeeder == null) {
            ViewFeeder = (savedInstanceState == null) ? null : (Integer) savedInstanceState.getSerializable("ViewFeeder");
            if(ViewFeeder == null) {
                Bundle extras = getActivity().getIntent().getExtras();
                ViewFeeder = extras != null ? extras.getInt("ViewFeeder") : null;
            }
        }

        // Dual-pane mode is detected when the stored-detail or locker-detail fragment is part of
        // the current layout. The inbox recomputes this flag in setUpView.
        Fragment frag1 = getFragmentManager().findFragmentById(R.id.stored_detail_fragment);
        Fragment frag2 = getFragmentManager().findFragmentById(R.id.locker_detail_fragment);
        mDualPane = frag1 != null && frag1.isInLayout();
        if (!mDualPane) {
            mDualPane = frag2 != null && frag2.isInLayout();
        }
        // The pro build inflates a different layout. Some views, such as the instructor and
        // student rows or swing_label, may be missing from one layout, which is why later code
        // checks them for null.
        if (Utils.isProApp(getActivity())) viewer = (FrameLayout) inflater.inflate(R.layout.swingview_pro, container, false);
        else viewer = (FrameLayout) inflater.inflate(R.layout.swingview, container, false);

        // With no swing id, the fragment backs out of its activity. The exceptions are when a
        // students list is in the layout or the host is InboxActivity; in those cases setUpView
        // shows the empty holder instead.
        if(SwingID2 == null) {
            Fragment frag3 = getFragmentManager().findFragmentById(R.id.students_list_fragment);
            if(frag3 == null || !frag3.isInLayout()) {
                if(!getActivity().getLocalClassName().contains("library.InboxActivity")) {
                    getActivity().onBackPressed();
                }
            }
        }

        return viewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing beyond the default. All setup happens in onCreateView and onResume.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();

        // If arguments exist they win, and a missing SwingID there gives null rather than the
        // current SwingID2. getInt gives 0 for an absent SwingType or ViewFeeder. Without
        // arguments, the current SwingID2, AcademyID and ViewFeeder are reused.
        Bundle args = getArguments();
        String resumeSwingID = SwingID2;
        if (args != null) {
            resumeSwingID = args.getString("SwingID", null);
            AcademyID = args.getString("AcademyID", null);
            mySwingType = args.getInt("SwingType", 0);
            ViewFeeder = args.getInt("ViewFeeder");
        }

        // The whole panel is rebuilt on every resume, including the provider query and all
        // listeners.
        setUpView(resumeSwingID,AcademyID,ViewFeeder,mySwingType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Facebook helper, which handles the publish-permission request
        // started by the post button.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        Log.d("V1", "preview on pause");
        super.onPause();
        uiHelper.onPause();

        // If the voice-memo fragment is visible in the preview slot when this fragment pauses, a
        // back press is sent to pop it.
        Fragment preview = getFragmentManager().findFragmentById(R.id.preview_fragment);
        getFragmentManager().beginTransaction();
        if(preview != null) {
            if(preview instanceof CaptureAudioFragment) {
                if(preview.isVisible()) {
                    getActivity().onBackPressed();
                }
            }
        }

        try {
            // The bitmap is only non-null here when it was decoded but never displayed. Any
            // failure from recycling is ignored.
            if (image != null) {
                image.recycle();
            }
        } catch(Exception e) {}

        // Saves the description box under the current swing id. The pro build also updates the
        // matching inbox row. The host list then reloads so it shows the new text, but only when
        // the host is not a PreviewActivity.
        if(descText != null && SwingID2 != null) {
            Log.d("V1", "in here");
            ContentValues cv = new ContentValues();
            cv.put("Description", descText.getText().toString());
            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID2), cv, null, null);
            if(Utils.isProApp(getActivity())) getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/" + SwingID2), cv, null, null);

            if(isInbox && fromWhere == null) ((InboxActivity) getActivity()).refreshLoaders();
            if(isStored && fromWhere == null) ((StoredDetailActivity) getActivity()).refreshLoader();
            if(isLocker && fromWhere == null) ((LockerDetailActivity) getActivity()).refreshLoader();

        }

        System.gc();

    }

    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on. The source is left as is.
     * For example, a 640x480 frame rotated by 90 becomes 480x640.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Rebuilds the panel for one swing. It first saves the previous swing's description under the
     * old SwingID2, then works out the host, queries the row, fills the views and attaches
     * listeners. Listeners write provider updates against SwingID_inside, while display and remote
     * loading use targetSwingID, which a data URI can change.
     */
    public void setUpView(final String SwingID_inside, final String Academy_inside, final Integer ViewFeeder_inside, int TheSwingType) {

        Log.d("V1", "set up view");
        Log.d("V1", "swing=" + SwingID_inside);
        Log.d("V1", "academy=" + Academy_inside);
        Log.d("V1", "view=" + ViewFeeder_inside);
        Log.d("V1", "type=" + TheSwingType);

        // In the inbox, dual-pane mode depends on whether the list is visible now, so it is
        // re-read on every call.
        if(getActivity().getLocalClassName().contains("library.InboxActivity")) {
            mDualPane = ((InboxActivity) getActivity()).isListVisible();
        }

        // With neither id, only the inbox shows the empty holder. Every other host keeps the tab
        // layout visible.
        if(SwingID_inside == null && Academy_inside == null) {
            if(getActivity().getLocalClassName().contains("library.InboxActivity")) {
                viewer.findViewById(R.id.holder_layout).setVisibility(View.VISIBLE);
                viewer.findViewById(R.id.tab_layout).setVisibility(View.GONE);
            } else {
                viewer.findViewById(R.id.holder_layout).setVisibility(View.GONE);
                viewer.findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
            }
        } else {
            viewer.findViewById(R.id.holder_layout).setVisibility(View.GONE);
            viewer.findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
        }

        // This must run before SwingID2 is replaced below so the text lands on the swing it was
        // typed for. The list is refreshed here only in dual-pane mode.
        if(descText != null && SwingID2 != null) {
            Log.d("V1", "SwingID2=" + SwingID2);
            Log.d("V1", "descText=" + descText.getText().toString());
            ContentValues cv = new ContentValues();
            cv.put("Description", descText.getText().toString());
            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID2), cv, null, null);
            if(Utils.isProApp(getActivity())) getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/" + SwingID2), cv, null, null);

            if(isInbox && fromWhere == null && mDualPane) ((InboxActivity) getActivity()).refreshLoaders();
            if(isStored && fromWhere == null && mDualPane) ((StoredDetailActivity) getActivity()).refreshLoader();
            if(isLocker && fromWhere == null && mDualPane) ((LockerDetailActivity) getActivity()).refreshLoader();

        }

        // fromWhere has to be known before the host flags are set, because a PreviewActivity
        // passing "Stored" or "Locker" is treated as that host.
        if(getActivity() instanceof PreviewActivity) {
            fromWhere = ((PreviewActivity) getActivity()).getFromWhere();
        } else {
            fromWhere = null;
        }

        SwingID2 = SwingID_inside;
        AcademyID = Academy_inside;

        Log.d("V1", "activity =" + getActivity().getLocalClassName());
        // Class names are matched by substring. Since && binds tighter than ||, each later
        // condition reads as (fromWhere equals the tag) OR (the class name matches). So a
        // PreviewActivity with fromWhere "Locker" sets isLocker even though its class name matches
        // neither locker activity.
        if(getActivity().getLocalClassName().contains("library.InboxActivity")) {
            isInbox = true;
            isStored = false;
            isStudents = false;
            isLocker = false;
            activeTab = ((InboxActivity) getActivity()).getActiveTab();
        } else if(fromWhere != null && fromWhere.equals("Stored") || getActivity().getLocalClassName().contains("library.StoredActivity") || getActivity().getLocalClassName().contains("library.StoredDetailActivity")) {
            isInbox = false;
            isStored = true;
            isStudents = false;
            isLocker = false;
            activeTab = -1;
        } else if(fromWhere != null && fromWhere.equals("Locker") || getActivity().getLocalClassName().contains("library.LockerActivity") || getActivity().getLocalClassName().contains("library.LockerDetailActivity")) {
            isInbox = false;
            isStored = false;
            isStudents = false;
            isLocker = true;
            activeTab = -1;
        } else if(getActivity().getLocalClassName().contains("library.StudentsActivity")) {
            isInbox = false;
            isStored = false;
            isStudents = true;
            isLocker = false;
            activeTab = -1;
        } else {
            isInbox = false;
            isStored = false;
            isStudents = false;
            isLocker = false;
            activeTab = -1;
        }

        // HSV is the button row inside the horizontal scroller realHSV. The arrows hint that more
        // buttons lie off screen, and the left arrow starts hidden because scrolling starts at 0.
        HSV = (LinearLayout) viewer.findViewById(R.id.buttons);
        final ImageView left = (ImageView)viewer.findViewById(R.id.arrow_left);
        final ImageView right = (ImageView)viewer.findViewById(R.id.arrow_right);
        left.setVisibility(View.GONE);

        realHSV = (HorizontalScrollView) viewer.findViewById(R.id.scroll);
        // Arrows are only updated when the row is wider than the panel. For example, with a
        // 900-wide row and a 600-wide panel, scrollX 0 shows only the right arrow, scrollX 300
        // shows only the left, and anything between shows both. Returning false lets the scroller
        // still handle the touch.
        realHSV.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
            if(HSV.getWidth() > viewer.getWidth()) {
                if(realHSV.getScrollX() == 0) {
                    left.setVisibility(View.GONE);
                    right.setVisibility(View.VISIBLE);
                } else if(realHSV.getScrollX() == (HSV.getWidth()-viewer.getWidth())) {
                    left.setVisibility(View.VISIBLE);
                    right.setVisibility(View.GONE);
                } else {
                    left.setVisibility(View.VISIBLE);
                    right.setVisibility(View.VISIBLE);
                }
            }
            return false;
            }
        });

        // a data uri on the launching intent decides which swing gets loaded and shown
        String targetSwingID = SwingID_inside;
        // A data URI needs at least two path segments; the first becomes the swing id and the
        // second the academy id. With fewer segments, the arguments stand unchanged.
        String targetAcademyID = Academy_inside;
        Uri data = getActivity().getIntent().getData();
        if (data != null) {
            List<String> params = data.getPathSegments();
            if (params != null && params.size() >= 2) {
                targetSwingID = params.get(0);
                targetAcademyID = params.get(1);
            }
        }

        // Login state is re-read on every call, so logging in or out shows up on the next resume.
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");

        // Both ids must be non-blank before anything is queried. Otherwise the row-dependent views
        // are left as they were, and only share and delete are rewired below, using whatever
        // SwingType the previous call left behind.
        if( (targetSwingID != null && targetSwingID.trim().length() > 0) && (targetAcademyID != null && targetAcademyID.trim().length() > 0)) {
            // The inbox query follows the active tab. Any other tab value leaves myCursor as it
            // was from an earlier call.
            if(isInbox) {
                if(activeTab == 0) {
                    myCursor = new CursorLoader(
                            getActivity(),
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_inbox_swingid/" + Uri.encode(targetSwingID) + "/" + Uri.encode(targetAcademyID)), null, null, null, null)
                            .loadInBackground();
                } else if(activeTab == 1) {
                    myCursor = new CursorLoader(
                            getActivity(),
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_outbox_swingid/" + Uri.encode(targetSwingID) + "/" + Uri.encode(targetAcademyID)), null, null, null, null)
                            .loadInBackground();
                } else if(activeTab == 2) {
                    myCursor = new CursorLoader(
                            getActivity(),
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_sent_swingid/" + Uri.encode(targetSwingID) + "/" + Uri.encode(targetAcademyID)), null, null, null, null)
                            .loadInBackground();
                }
            } else {
                // A positive swing type adds a third path segment so the lookup matches that type
                // as well. Zero or less uses the id and academy alone.
                if(TheSwingType > 0) {
                    Log.d("V1", "TheSwingType = " + TheSwingType);
                    myCursor = new CursorLoader(
                            getActivity(),
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing_swingid_swingtype/" + Uri.encode(targetSwingID) + "/" + Uri.encode(targetAcademyID) + "/" + TheSwingType), null, null, null, null)
                            .loadInBackground();
                } else {
                    myCursor = new CursorLoader(
                            getActivity(),
                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing_swingid/" + Uri.encode(targetSwingID) + "/" + Uri.encode(targetAcademyID)), null, null, null, null)
                            .loadInBackground();
                }
            }

            // No row means the swing is gone. In dual-pane incoming or outbox tabs the panel is
            // hidden; everywhere else the fragment backs out.
            if(myCursor.getCount() == 0) {
                Log.d("V1", "cursor count is zero");
                if(isInbox && (activeTab == 0 || activeTab == 1) && mDualPane) {
                    hidePreview();
                } else {
                    getActivity().onBackPressed();
                }
            } else {

                // Each column is read only if this query returns it, because the inbox, outbox,
                // sent and swing queries expose different columns. A missing column leaves the
                // field with its value from the previous swing.
                if(myCursor.getColumnIndex("SwingType") >= 0) {
                    SwingType = myCursor.getInt(myCursor.getColumnIndex("SwingType"));
                    Log.d("V1", "SwingType=" + SwingType);
                }

                if(myCursor.getColumnIndex("Path") >= 0) {
                    SwingPath = myCursor.getString(myCursor.getColumnIndex("Path"));
                    // Later code builds movie, thumbnail, audio and poster names by cutting the
                    // last three characters of SwingPath and appending a new extension. For
                    // example, "clip.3gp" becomes "clip.mp4".
                    SwingPath = UriHelper.getFilename(SwingPath);
                }

                if(myCursor.getColumnIndex("Orientation") >= 0) {
                    Orientation = myCursor.getInt(myCursor.getColumnIndex("Orientation"));
                }

                if(myCursor.getColumnIndex("Description") >= 0) {
                    desc = myCursor.getString(myCursor.getColumnIndex("Description"));
                    Log.d("V1", "desc=" + desc);
                }

                if(myCursor.getColumnIndex("StudentID") >= 0) {
                    StudentID = myCursor.getString(myCursor.getColumnIndexOrThrow("StudentID"));
                }

                if(myCursor.getColumnIndex("Social") >= 0) {
                    Social = myCursor.getInt(myCursor.getColumnIndexOrThrow("Social"));
                }

                if(myCursor.getColumnIndex("SMSFlag") >= 0) {
                    SMSFlag = myCursor.getInt(myCursor.getColumnIndexOrThrow("SMSFlag")) > 0;
                }

                if(myCursor.getColumnIndex("DistanceFlag") >= 0) {
                    DistanceFlag = myCursor.getInt(myCursor.getColumnIndexOrThrow("DistanceFlag")) > 0;
                }

                // Poster lookup only runs with storage mounted. Without it, the image view keeps
                // whatever it showed before.
                if(application.getStorageMountedFlag()) {

                    try {
                        // Types 2 and 7 skip the high-resolution step. The thumbnail path loses
                        // its last four characters and gains "_hi.jpg", so a name like "a.png"
                        // becomes "a_hi.jpg".
                        if (SwingType != 2 && SwingType != 7) {
                            String thumbTest = StorageManager.getThumbnail(SwingPath);
                            String imgPath = thumbTest.substring(0, thumbTest.length() - 4) + "_hi.jpg";
                            Log.d("V1", imgPath);
                            // The cached high-resolution file is decoded when it exists, or when
                            // the plain thumbnail is also missing. In the second case decodeFile
                            // returns null and the fallbacks below take over.
                            if (new File(imgPath).exists() || !new File(thumbTest).exists()) {
                                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                                bmpFactoryOptions.inSampleSize = 1;
                                bmpFactoryOptions.inPurgeable = true;
                                image = BitmapFactory.decodeFile(imgPath, bmpFactoryOptions);
                                thumbPath = imgPath;
                            } else {
                                // build the poster from the video and cache it as the _hi.jpg
                                try {
                                    // A mini-kind frame is taken from the file at the thumbnail
                                    // path and turned upright when Orientation is non-zero.
                                    // Failures, including running out of memory, leave image null.
                                    image = ThumbnailUtils.createVideoThumbnail(thumbTest,
                                            MediaStore.Video.Thumbnails.MINI_KIND);
                                    if (Orientation != 0) {
                                        image = RotateBitmap(image, 90f);
                                    }
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (image != null) {
                                    // Caches the generated frame as a full-quality JPEG at the _hi
                                    // path, so later views decode it directly instead of
                                    // extracting a frame again.
                                    image.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(new File(imgPath)));
                                    thumbPath = imgPath;
                                }
                            }
                        }

                        // Second fallback: the row's Thumb column, rebased onto the image
                        // directory. A path starting with the seven-character folder prefix is
                        // appended as is. A path containing that folder deeper inside keeps only
                        // what follows it. Any other path is appended whole. Paths shorter than
                        // seven characters throw, and the outer catch swallows that.
                        if (image == null) {

                            String cursorPath = myCursor.getString(myCursor.getColumnIndexOrThrow("Thumb"));
                            String firstPart = cursorPath.substring(0, 7);
                            if (firstPart.equals("/v1golf")) {
                                cursorPath = StorageManager.getImageDirectory() + cursorPath;
                            } else {
                                String[] token = cursorPath.split("/v1golf/");

                                if (token.length > 1) {
                                    cursorPath = StorageManager.getImageDirectory() + "/v1golf/" + token[1];
                                } else {
                                    cursorPath = StorageManager.getImageDirectory() + cursorPath;
                                }
                            }

                            if (new File(cursorPath).exists()) {
                                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                                bmpFactoryOptions.inSampleSize = 1;
                                bmpFactoryOptions.inPurgeable = true;
                                image = BitmapFactory.decodeFile(cursorPath, bmpFactoryOptions);
                                thumbPath = cursorPath;
                            }

                        }

                        // Third fallback: the plain thumbnail with its suffix replaced by ".jpg".
                        if (image == null) {

                            String thumbTest = StorageManager.getThumbnail(SwingPath);
                            String imgPath = thumbTest.substring(0, thumbTest.length() - 4) + ".jpg";
                            if (new File(imgPath).exists()) {
                                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                                bmpFactoryOptions.inSampleSize = 1;
                                bmpFactoryOptions.inPurgeable = true;
                                image = BitmapFactory.decodeFile(imgPath, bmpFactoryOptions);
                                thumbPath = imgPath;
                            }

                        }

                        // The bitmap is shown and the field is cleared. The view now holds the
                        // only reference, and onPause will not recycle it.
                        if (image != null) {

                            imgView = new ImageView(getActivity());
                            imgView = (ImageView) viewer.findViewById(R.id.image1);

                            imgView.setImageBitmap(image);

                            image = null;
                        } else {
                            imgView = new ImageView(getActivity());
                            imgView = (ImageView) viewer.findViewById(R.id.image1);
                            // With no local poster, types 9, 4 and 10 and incoming inbox items
                            // fetch a remote thumbnail through the image loader, cached on disk
                            // but not in memory. A stored type 9 row with StatusID "3" requests
                            // status 1, and the other cases request 0. Types 4 and 10 load a JPEG
                            // named after SwingPath. Every other type shows no image.
                            if (SwingType == 9 || SwingType == 4 || SwingType == 10 || (isInbox && activeTab == 0)) {

                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .cacheOnDisk(true).cacheInMemory(false)
                                        .resetViewBeforeLoading(true)
                                        .build();

                                if (SwingType == 9 || (isInbox && activeTab == 0)) {
                                    if (!(isInbox && activeTab == 0) && myCursor.getString(myCursor.getColumnIndexOrThrow("StatusID")).equals("3")) {
                                        ImageLoader.getInstance().displayImage("https://secure.backend-host.example/android/thumb_swingid3.asp?AcademyID=" + Uri.encode(targetAcademyID) + "&SwingID=" + Uri.encode(targetSwingID) + "&Status=" + "1", imgView, options);
                                    } else {
                                        ImageLoader.getInstance().displayImage("https://secure.backend-host.example/android/thumb_swingid3.asp?AcademyID=" + Uri.encode(targetAcademyID) + "&SwingID=" + Uri.encode(targetSwingID) + "&Status=" + "0", imgView, options);
                                    }
                                } else {
                                    ImageLoader.getInstance().displayImage("https://secure.backend-host.example/SwingStore/" + SwingPath.substring(0, SwingPath.length() - 3) + "jpg", imgView, options);
                                }
                            } else {
                                imgView.setImageBitmap(null);
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        image = null;
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The date columns hold Unix seconds as text. Inbox and outbox tabs read
                // DateUpload, the sent tab reads DateSent, and other hosts read Date. A stored
                // value of 60 becomes 60000 ms before formatting. The id is appended on a second
                // line in brackets.
                TextView date = new TextView(getActivity());
                date = (TextView) viewer.findViewById(R.id.swing_date);

                String thenDate;
                int milliseconds3 = 0;

                if(isInbox) {
                    if(activeTab == 0) {
                        milliseconds3 = Integer.parseInt(myCursor.getString(myCursor.getColumnIndexOrThrow("DateUpload")));
                    } else if(activeTab == 1) {
                        milliseconds3 = Integer.parseInt(myCursor.getString(myCursor.getColumnIndexOrThrow("DateUpload")));
                    } else {
                        milliseconds3 = Integer.parseInt(myCursor.getString(myCursor.getColumnIndexOrThrow("DateSent")));
                    }
                    thenDate = new CustomDateFormatter(TimeUnit.SECONDS.toMillis(milliseconds3), CustomDateFormatter.timeFormatType.LONG).format();

                } else {
                    milliseconds3 = Integer.parseInt(myCursor.getString(myCursor.getColumnIndexOrThrow("Date")));
                    thenDate = new CustomDateFormatter(TimeUnit.SECONDS.toMillis(milliseconds3), CustomDateFormatter.timeFormatType.LONG).format();

                }

                date.setText(thenDate + "\n[" + targetSwingID + "]");

                TextView play = (TextView) viewer.findViewById(R.id.play_video);
                // FileName is the encoded movie in app storage. FileName_Local joins the capture
                // folder preference with SwingPath. The trim button appears if either file exists.
                String FileName = StorageManager.getMoviePath(SwingPath);
                String FileName_Local = app_preferences.getString("capture_save_location", "") + SwingPath;

                // Play is only offered when the id is non-empty. The blank-id case cannot arrive
                // here because of the earlier check, but the guard keeps the else branch
                // meaningful.
                if (!targetSwingID.equals("")) {

                    // On the incoming tab, the label is Analyze once the .mp4 is on the device and
                    // Accept before that. The click handler below uses the same file test to
                    // decide whether to accept first.
                    if (isInbox && activeTab == 0) {
                        if (new File(FileName.substring(0, FileName.length() - 3) + "mp4").exists()) {
                            play.setText(getString(R.string.analyze));
                            play.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_analyze), null, null);
                        } else {
                            play.setText(getString(R.string.accept));
                            play.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_accept), null, null);
                        }
                    } else if(isInbox && activeTab == 1) {
                        play.setText(getString(R.string.play));
                        play.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_play), null, null);
                    } else if(isInbox && activeTab == 2) {
                        play.setText(getString(R.string.play));
                        play.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_play), null, null);
                    } else if (SwingType == 16 || SwingType == 10 || SwingType == 2 || SwingType == 7 || (SwingType == 9 && !(myCursor.getString(myCursor.getColumnIndexOrThrow("StatusID")).equals("3")))) {
                        if (app_preferences.getString("Compare_FirstSwing", "").equals("")) {
                            play.setText(getString(R.string.analyze));
                            play.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_analyze), null, null);
                        } else {
                            play.setText(getString(R.string.compare));
                            play.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_compare), null, null);
                        }
                    } else {
                        play.setText(getString(R.string.play));
                    }

                    // Built once per setUpView call and started from the play button. Its extras
                    // reflect this swing's row as read above.
                    downloadIntent = new Intent(getActivity(), DownloadEncodedVideo.class);
                    downloadIntent.putExtra("Path", SwingPath);
                    downloadIntent.putExtra("SwingID", targetSwingID);
                    downloadIntent.putExtra("AcademyID", targetAcademyID);
                    downloadIntent.putExtra("Description", desc);
                    downloadIntent.putExtra("StudentID", StudentID);
                    downloadIntent.putExtra("fromDash", false);
                    // inbox and outbox entries are handled as lessons from here on
                    if(isInbox && activeTab == 0) {
                        SwingType = 16;
                    } else if(isInbox && activeTab == 1) {
                        SwingType = 15;
                    }
                    // This rewrite changes the field itself. Later checks in this call, such as
                    // the student spinner's enable rule, see 16 or 15 for inbox items, and so does
                    // the accept insert in the play handler.
                    downloadIntent.putExtra("SwingType", SwingType);

                    if (new File(FileName.substring(0, FileName.length() - 3) + "mp4").exists()) {
                        if (Orientation != 0) {
                            downloadIntent.putExtra("Orientation", Orientation);
                        } else {
                            downloadIntent.putExtra("Orientation", 0);
                        }
                    } else {
                        downloadIntent.putExtra("Orientation", Orientation);
                    }

                    // Copied into a final local so the click handler can store the same timestamp
                    // in the accepted row.
                    final int dateInt = milliseconds3;

                    play.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            String FileName = StorageManager.getMoviePath(SwingPath);

                            // Accepting means adding a local swing row and then telling the server
                            // in the background. Without the row, the downloaded video would have
                            // no entry in the library.
                            if (isInbox && activeTab == 0) { // accept the incoming video if it is not on the device yet
                                if(!new File(FileName.substring(0, FileName.length() - 3) + "mp4").exists()) {
                                    // The labels array is read with an English configuration so
                                    // the text match works in any locale. The label whose text
                                    // contains "Videos" is stored 1-based, so a match at index 2
                                    // gives Organize 3, and no match gives 0.
                                    Configuration conf = getResources().getConfiguration();
                                    conf.locale = new Locale("en");
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    Resources resources = new Resources(getActivity().getAssets(), metrics, conf);

                                    int dynamic_labels = 0;
                                    String[] temp = resources.getStringArray(R.array.labels);
                                    int y;
                                    y = 0;
                                    while (y <= temp.length - 1) {
                                        if (temp[y].toString().contains("Videos")) {
                                            dynamic_labels = y + 1;
                                            break;
                                        } else {
                                            dynamic_labels = 0;
                                        }
                                        y++;
                                    }

                                    // The new row copies the id, path, description, timestamp and
                                    // thumbnail from this panel, with status "0" and
                                    // Downloaded_Flag 1. The instructor comes from the login
                                    // preferences. StudentID must hold a numeric id for parseInt.
                                    ContentValues cv = new ContentValues();
                                    cv.put("SwingID", SwingID_inside);
                                    cv.put("Path", SwingPath);
                                    cv.put("Description", desc);
                                    cv.put("StatusID", "0");
                                    cv.put("Date", dateInt);
                                    cv.put("AcademyID", Academy_inside);
                                    cv.put("Thumb", thumbPath);
                                    cv.put("DeleteFlag", false);
                                    cv.put("Organize", dynamic_labels);
                                    cv.put("SwingType", SwingType);
                                    cv.put("AccountID", "0");
                                    cv.put("AccountID_ISA", "0");
                                    cv.put("Downloaded_Flag", 1);
                                    cv.put("Orientation", 0);
                                    cv.put("StoreID", 0);
                                    cv.put("InstructorID", app_preferences.getString("LoggedInUser_ISA", "0"));
                                    cv.put("InstructorName", app_preferences.getString("FullName", ""));
                                    cv.put("StudentID", Integer.parseInt(StudentID));
                                    getActivity().getContentResolver().insert(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/create_video"), cv);

                                    try {
                                        // Runs on the shared thread pool so acceptance doesn't
                                        // block the download that starts next. Any failure to
                                        // launch it is ignored.
                                        new AcceptVideo(SwingID_inside, Login_String2, Academy_inside).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } catch (Exception e) {
                                    }

                                }
                            }

                            // The download or analysis screen opens if the .mp4 exists, if teach
                            // mode is on and the type is not 7, or if the type is neither 7 nor 2.
                            // For example, type 2 with no .mp4 opens in teach mode but shows the
                            // trim-first toast otherwise.
                            if (new File(FileName.substring(0, FileName.length() - 3) + "mp4").exists() || (teachMode && SwingType != 7) || (SwingType != 7 && SwingType != 2)) {
                                startActivityForResult(downloadIntent, 0);
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.trim_first), Toast.LENGTH_LONG).show();

                            }

                        } // end onClick

                    });
                } else {
                    play.setVisibility(View.GONE);
                }

                TextView trim = (TextView) viewer.findViewById(R.id.trim_video);
                // Trim is offered only for types 7 and 2 with a movie file present. The newTrim
                // preference "2" sends it to AnalyzeActivity instead of TrimVideo, and only the
                // TrimVideo path carries the capture and flip extras.
                if ((new File(FileName)).exists() || (new File(FileName_Local)).exists()) {
                    if (SwingType == 7 || SwingType == 2) {
                        trim.setVisibility(View.VISIBLE);

                        if (!app_preferences.getString("newTrim", "0").equals("2")) {

                            trimIntent = new Intent(getActivity(), TrimVideo.class);
                            trimIntent.putExtra("swing_type", SwingType);
                            trimIntent.putExtra("Encoded_Path", SwingPath);
                            trimIntent.putExtra("desc", desc);
                            trimIntent.putExtra("fromCapture", false);

                            if (Orientation == 4) {
                                trimIntent.putExtra("flipFlag", true);
                            }
                        } else {
                            trimIntent = new Intent(getActivity(), AnalyzeActivity.class);
                            trimIntent.putExtra("swing_type", SwingType);
                            trimIntent.putExtra("Encoded_Path", SwingPath);
                            trimIntent.putExtra("desc", desc);
                        }

                        trim.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                startActivityForResult(trimIntent, 0);
                            }
                        });

                    } else {
                        trim.setVisibility(View.GONE);
                    }
                } else {
                    trim.setVisibility(View.GONE);
                }

                TextView instructor_label = (TextView) viewer.findViewById(R.id.instructor_label);
                TextView instructor_text = (TextView) viewer.findViewById(R.id.instructor_text);

                // The instructor row is absent in some layouts, hence the null check. It is hidden
                // for locker items and types 4 and 10. Incoming items show the logged-in user's
                // name at the row's academy. Elsewhere an InstructorName of "1" or null shows the
                // unassigned text. Rows without that column hide the instructor views.
                if(instructor_label != null) {

                    if(isLocker || SwingType == 4 || SwingType == 10) {

                        instructor_label.setVisibility(View.GONE);
                        instructor_text.setVisibility(View.GONE);

                    } else {

                        instructor_label.setVisibility(View.VISIBLE);
                        instructor_text.setVisibility(View.VISIBLE);

                        if (isInbox && activeTab == 0) {
                            instructor_text.setText(app_preferences.getString("FullName", "") + getString(R.string.at) + myCursor.getString(myCursor.getColumnIndexOrThrow("AcademyID")));
                        } else {

                            if(myCursor.getColumnIndex("InstructorName") >= 0) {

                                String instructor = myCursor.getString(myCursor.getColumnIndexOrThrow("InstructorName"));

                                if(instructor != null && !instructor.equals("1")) {
                                    instructor_text.setText(instructor + getString(R.string.at) + myCursor.getString(myCursor.getColumnIndexOrThrow("AcademyID")));
                                } else {
                                    instructor_text.setText(getString(R.string.v1pro_unassigned) + getString(R.string.at) + myCursor.getString(myCursor.getColumnIndexOrThrow("AcademyID")));
                                }

                            } else {
                                instructor_label.setVisibility(View.GONE);
                                instructor_text.setVisibility(View.GONE);
                            }

                        }
                    }
                }

                // Parallel lists indexed by spinner position. student_list holds the display text,
                // and the name, email, phone and flag lists feed runUpload. student_list_ids maps
                // a position back to a student id, with "-1" meaning unassigned.
                final List<String> student_list = new ArrayList<>();
                final List<String> student_list_name = new ArrayList<>();
                final List<String> student_list_email = new ArrayList<>();
                final List<String> student_list_phone = new ArrayList<>();
                final List<Boolean> student_list_PermFlag = new ArrayList<>();
                final List<String> student_list_ids = new ArrayList<>();

                // Both student views are found up front. box1 is assumed present whenever
                // student_label is, because the branch below uses it without a separate check.
                final Spinner box1 = (Spinner) viewer.findViewById(R.id.student_box);
                TextView student_label = (TextView) viewer.findViewById(R.id.student_label);
                if(student_label != null) {
                    if(isLocker || SwingType == 4 || SwingType == 10) {
                        box1.setVisibility(View.GONE);
                        student_label.setVisibility(View.GONE);
                    } else {
                        box1.setVisibility(View.VISIBLE);
                        student_label.setVisibility(View.VISIBLE);

                        // Incoming and sent items show only the row's own student, with the
                        // spinner disabled. When that student is found, the ids list gets no
                        // entry, so onItemSelected is never reached here because the spinner is
                        // not interactive.
                        if(isInbox && (activeTab == 0 || activeTab == 2)) {
                            Cursor studentCursor = new CursorLoader(
                                    getActivity(),
                                    Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_student_studentid/" + myCursor.getString(myCursor.getColumnIndexOrThrow("StudentID"))), null, null, null, null)
                                    .loadInBackground();
                            if (studentCursor.getCount() > 0) {
                                student_list.add(studentCursor.getString(studentCursor.getColumnIndexOrThrow("FirstName")) + " " + studentCursor.getString(studentCursor.getColumnIndexOrThrow("LastName")) + " (" + studentCursor.getString(studentCursor.getColumnIndexOrThrow("Email")) + ")");
                                student_list_name.add(studentCursor.getString(studentCursor.getColumnIndexOrThrow("FirstName")) + " " + studentCursor.getString(studentCursor.getColumnIndexOrThrow("LastName")));
                                student_list_email.add(studentCursor.getString(studentCursor.getColumnIndexOrThrow("Email")));
                                student_list_phone.add(studentCursor.getString(studentCursor.getColumnIndexOrThrow("PhoneNumber")));
                                student_list_PermFlag.add(studentCursor.getInt(studentCursor.getColumnIndexOrThrow("SMSFlag")) > 0);
                            } else {
                                student_list.add(getString(R.string.v1pro_unassigned));
                                student_list_ids.add("-1");
                            }
                            studentCursor.close();

                            ArrayAdapter<String> student_adapter = new ArrayAdapter<>(
                                    getActivity(),
                                    android.R.layout.simple_spinner_dropdown_item,
                                    student_list);
                            student_adapter
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            box1.setAdapter(student_adapter);

                            box1.setEnabled(false);

                        } else if (box1 != null){
                            Cursor student_cursor = new CursorLoader(
                                    getActivity(),
                                    Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_students/"), null, null, null, null)
                                    .loadInBackground();
                            if (student_cursor != null) {
                                int item_position = 0;

                                if (!isInbox) {
                                    student_list.add(getString(R.string.v1pro_unassigned));
                                    student_list_ids.add("-1");
                                }
                                for (int i = 0; i < student_cursor.getCount(); i++) {
                                    if (StudentID != null && StudentID.equals("" + student_cursor.getInt(student_cursor.getColumnIndexOrThrow("_id")))) {
                                        item_position = student_list.size();
                                    }
                                    student_list.add(student_cursor.getString(student_cursor.getColumnIndexOrThrow("FirstName")) + " " + student_cursor.getString(student_cursor.getColumnIndexOrThrow("LastName")) + " (" + student_cursor.getString(student_cursor.getColumnIndexOrThrow("Email")) + ")");
                                    student_list_ids.add(student_cursor.getString(student_cursor.getColumnIndexOrThrow("_id")));
                                    student_list_name.add(student_cursor.getString(student_cursor.getColumnIndexOrThrow("FirstName")) + " " + student_cursor.getString(student_cursor.getColumnIndexOrThrow("LastName")));
                                    student_list_email.add(student_cursor.getString(student_cursor.getColumnIndexOrThrow("Email")));
                                    student_list_phone.add(student_cursor.getString(student_cursor.getColumnIndexOrThrow("PhoneNumber")));
                                    student_list_PermFlag.add(student_cursor.getInt(student_cursor.getColumnIndexOrThrow("SMSFlag")) > 0);
                                    student_cursor.moveToNext();
                                }
                                student_cursor.close();

                                ArrayAdapter<String> student_adapter = new ArrayAdapter<> (
                                        getActivity(),
                                        android.R.layout.simple_spinner_dropdown_item,
                                        student_list
                                );

                                student_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                box1.setAdapter(student_adapter);

                                box1.setSelection(item_position);
                                Log.d("V1", "SwingType = " + SwingType);
                                // Lesson types 16 and 15 allow a change of student only on the
                                // outbox tab when the row is not a distance lesson. All other
                                // types can always change it.
                                if ((SwingType == 16 || SwingType == 15)) {
                                    if ((isInbox && activeTab == 1) && (!DistanceFlag)) {
                                        box1.setEnabled(true);
                                    } else {
                                        box1.setEnabled(false);
                                    }
                                } else {
                                    box1.setEnabled(true);
                                }

                                // A choice writes StudentID to the swing row, using "0" for the
                                // unassigned entry; the pro build also writes the inbox row. A
                                // Spinner normally reports its first selection once laid out, so
                                // this also runs once when the panel opens.
                                box1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                    @Override
                                    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                        selected_student = arg2;

                                        if (!student_list_ids.get(arg2).equals("-1")) {
                                            ContentValues cv = new ContentValues();
                                            cv.put("StudentID", student_list_ids.get(arg2));
                                            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID_inside), cv, null, null);
                                            if (Utils.isProApp(getActivity())) {
                                                getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/" + SwingID_inside), cv, null, null);
                                            }
                                        } else {
                                            ContentValues cv = new ContentValues();
                                            cv.put("StudentID", "0");
                                            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID_inside), cv, null, null);
                                            if (Utils.isProApp(getActivity())) {
                                                getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/" + SwingID_inside), cv, null, null);
                                            }
                                        }

                                        if(isInbox && fromWhere == null) ((InboxActivity) getActivity()).refreshLoaders();

                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> arg0) {
                                    }
                                });
                            }
                        }
                    }
                }

                titleView = new TextView(getActivity());
                titleView = (TextView) viewer.findViewById(R.id.swing_title);

                // Starts from the raw description before the store prefix is split off.
                hold = desc;

                // a description of the form "storeID$title" carries the store id in front
                if(hold.contains("$")) {

                    // Only the first '$' splits the text, so "42$Drive$1" gives storeID "42" and
                    // the title "Drive$1".
                    int sep = hold.indexOf("$");

                    storeID = hold.substring(0, sep);
                    hold = hold.substring(sep + 1);
                }

                // The action bar is only retitled in the two activities whose bar belongs to this
                // single swing.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    if((getActivity() instanceof PreviewActivity) || (getActivity() instanceof LockerDetailActivity)) {
                        getActivity().getActionBar().setTitle(hold);
                    }
                }

                // Organize 0 means no label. Values from 1 up to the labels array length index
                // that array from 1. One past the end, called defaultMax, means the beamed label.
                // For example, with 5 labels, 3 shows items[2] and 6 shows beamed. Text equal to
                // items[0] counts as no label.
                selectedLabel = 0;
                if (myCursor.getColumnIndex("Organize") >= 0) {
                    selectedLabel = myCursor.getInt(myCursor.getColumnIndexOrThrow("Organize"));
                }

                if (selectedLabel > 0 ) {
                    final Resources res = getResources();
                    final CharSequence[] items = res.getStringArray(R.array.labels);
                    final int defaultMax = items.length + 1;

                    // The label chooser is hidden for beamed swings, locker items and unlabeled
                    // swings, so only labeled swings in other hosts can be relabeled.
                    choose = (TextView) viewer.findViewById(R.id.spinner1);

                    if(!isLocker) {
                        titleView.setText(hold);
                        swing_label = (TextView) viewer.findViewById(R.id.swing_label);
                        // Layouts with a separate label view show the label there. Otherwise it is
                        // appended to the title after " - ".
                        if(swing_label != null) {
                            swing_label.setVisibility(View.VISIBLE);
                            if (selectedLabel == defaultMax) {
                                swing_label.setText(getString(R.string.beamed));
                            } else {
                                if (!items[selectedLabel - 1].equals(items[0])) {
                                    swing_label.setText(items[selectedLabel - 1]);
                                }
                            }
                        } else {
                            if (selectedLabel == defaultMax) {
                                titleView.setText(hold + " - " + getActivity().getString(R.string.beamed));
                            } else {
                                if (!items[selectedLabel - 1].equals(items[0])) {
                                    titleView.setText(hold + " - " + items[selectedLabel - 1]);
                                } else {
                                    titleView.setText(hold);
                                }
                            }
                        }

                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            if ((getActivity() instanceof PreviewActivity) || (getActivity() instanceof LockerDetailActivity)) {
                                if (selectedLabel == defaultMax) {
                                    getActivity().getActionBar().setSubtitle(getActivity().getString(R.string.beamed));
                                } else {
                                    if (!items[selectedLabel - 1].equals(items[0])) {
                                        getActivity().getActionBar().setSubtitle(items[selectedLabel - 1]);
                                    }
                                }
                            }
                        }

                        if(selectedLabel == defaultMax) {

                            choose.setVisibility(View.GONE);

                        } else {
                            choose.setVisibility(View.VISIBLE);

                            // The click shows the dialog stored in the alert field, which is
                            // rebuilt further down on every setUpView call. Errors from showing it
                            // are ignored.
                            choose.setOnClickListener(new View.OnClickListener() {

                                public void onClick(View v) {
                                    try {
                                        alert.show();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(getString(R.string.choose_label));
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            // The dialog opens with the current label checked. A pick stores item
                            // + 1 as Organize and updates the subtitle, label and title to match.
                            // Picking the first entry clears them.
                            builder.setSingleChoiceItems(items, selectedLabel - 1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    if (selectedLabel > 0) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("Organize", item + 1);
                                        getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID_inside), cv, null, null);
                                        selectedLabel = item + 1;
                                        if (!items[selectedLabel - 1].equals(items[0])) {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                                if ((getActivity() instanceof PreviewActivity) || (getActivity() instanceof LockerDetailActivity)) {
                                                    getActivity().getActionBar().setSubtitle(items[selectedLabel - 1]);
                                                }
                                            }
                                            if (swing_label != null) {
                                                swing_label.setVisibility(View.VISIBLE);
                                                swing_label.setText(items[selectedLabel - 1]);
                                            } else {
                                                titleView.setText(hold + " - " + items[selectedLabel - 1]);
                                            }
                                        } else {
                                            titleView.setText(hold);
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                                if ((getActivity() instanceof PreviewActivity) || (getActivity() instanceof LockerDetailActivity)) {
                                                    getActivity().getActionBar().setSubtitle(null);
                                                }
                                            }
                                            if (swing_label != null) {
                                                swing_label.setVisibility(View.GONE);
                                            }
                                        }
                                        dialog.dismiss();
                                    }
                                }
                            });

                            // Kept in a field so the chooser's click handler can show it and
                            // onDestroy can dismiss it.
                            alert = builder.create();
                        }
                    } else {
                        titleView.setText(hold);
                        choose.setVisibility(View.GONE);
                    }
                } else {
                    titleView.setText(hold);
                    choose = (TextView) viewer.findViewById(R.id.spinner1);
                    choose.setVisibility(View.GONE);
                }

                // The non-pro build shows a comment thread for stored type 9 swings with StatusID
                // "3", except under two fixed academy codes. The page URL carries the swing id and
                // the user's name and email from preferences. JavaScript and DOM storage are
                // turned on for the page.
                if (!Utils.isProApp(getActivity())) {
                    final TextView comment = (TextView) viewer.findViewById(R.id.comment);
                    if (Academy_inside.equals("VIGA") || Academy_inside.equals("GOLF") || SwingType != 9 || !(myCursor.getString(myCursor.getColumnIndexOrThrow("StatusID")).equals("3"))) {
                        comment.setVisibility(View.GONE);
                    } else {
                        try {
                            mWebview  = (WebView) viewer.findViewById(R.id.commentView);
                            String ref = "https://www.forum-host.example/Academy/include/_muut_mobile_dark.php?SwingID=" + Uri.encode(targetSwingID) + "&id=" + app_preferences.getString("FullName", "").replace(" ", "") + "&email=" + app_preferences.getString("emailAddress", "") + "&name=" + URLEncoder.encode(app_preferences.getString("FullName", ""), "UTF-8");
                            Log.d("V1", ref);
                            WebSettings webSettings = mWebview.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setDomStorageEnabled(true);
                            webSettings.setAllowContentAccess(true);
                            webSettings.setBlockNetworkLoads(false);
                            // Links open inside this WebView rather than in an external browser.
                            mWebview.setWebViewClient(new MyWebViewClient());
                            mWebview.loadUrl(ref);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Toggles between the thread and the swing info. The layout with swingInfo
                        // hides views as INVISIBLE, while the one with swingInfo2 uses GONE, so
                        // each branch tests the matching state.
                        comment.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                RelativeLayout swingInfo = (RelativeLayout) viewer.findViewById(R.id.swingInfo);
                                if (swingInfo != null) {
                                    if (mWebview.getVisibility() == View.INVISIBLE) {
                                        mWebview.setVisibility(View.VISIBLE);
                                        swingInfo.setVisibility(View.INVISIBLE);
                                    } else {
                                        mWebview.setVisibility(View.INVISIBLE);
                                        swingInfo.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    ScrollView swingInfo2 = (ScrollView) viewer.findViewById(R.id.swingInfo2);
                                    if (swingInfo2 != null) {
                                        if (mWebview.getVisibility() == View.GONE) {
                                            mWebview.setVisibility(View.VISIBLE);
                                            swingInfo2.setVisibility(View.GONE);
                                        } else {
                                            mWebview.setVisibility(View.GONE);
                                            swingInfo2.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }

                // The voice memo button is never shown in the pro build and needs a microphone.
                voice_memo = (TextView) viewer.findViewById(R.id.record_audio);
                PackageManager pm = getActivity().getPackageManager();

                if(Utils.isProApp(getActivity())) {
                    voice_memo.setVisibility(View.GONE);
                } else {
                    if (pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                        voice_memo.setVisibility(View.VISIBLE);
                        voice_memo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (application.getStorageMountedFlag()) {
                                    // The memo screen gets this swing's ids and feeder and
                                    // replaces the preview through the host's switchContent. Inbox
                                    // and students hosts first stop paging and tab switching so
                                    // the recording screen stays put. Locker and stored items
                                    // route to PreviewActivity whenever fromWhere is set.
                                    CaptureAudioFragment captureAudioFragment = new CaptureAudioFragment();
                                    Bundle bargs = new Bundle();
                                    bargs.putInt("ViewFeeder", ViewFeeder_inside);
                                    bargs.putString("SwingID", SwingID_inside);
                                    bargs.putString("AcademyID", Academy_inside);
                                    captureAudioFragment.setArguments(bargs);
                                    if (isInbox) {
                                        ((InboxActivity) getActivity()).mViewPager.setPagingEnabled(false);
                                        ((InboxActivity) getActivity()).mTabs.setUsable(false);
                                        ((InboxActivity) getActivity()).switchContent(captureAudioFragment, "audio");
                                    } else if(isStudents) {
                                        ((StudentsActivity) getActivity()).mViewPager.setPagingEnabled(false);
                                        ((StudentsActivity) getActivity()).mTabs.setUsable(false);
                                        ((StudentsActivity) getActivity()).switchContent(captureAudioFragment, "audio");
                                    } else if(isLocker) {
                                        if (fromWhere != null) {
                                            ((PreviewActivity) getActivity()).switchContent(captureAudioFragment, "audio");
                                        } else {
                                            ((LockerDetailActivity) getActivity()).switchContent(captureAudioFragment, "audio");
                                        }
                                    } else if(isStored) {
                                        if (fromWhere != null) {
                                            ((PreviewActivity) getActivity()).switchContent(captureAudioFragment, "audio");
                                        } else {
                                            ((StoredDetailActivity) getActivity()).switchContent(captureAudioFragment, "audio");
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        voice_memo.setVisibility(View.GONE);
                    }
                }

                upload = (TextView) viewer.findViewById(R.id.upload_video);
                // Upload requires at least one logged-in account. It is offered for outbox items,
                // raw types 7 and 2, and non-pro type 9 swings with StatusID "0".
                if(!Login_String.equals("0") || !Login_String2.equals("0")) {

                    if((isInbox && activeTab == 1) || SwingType == 7 || SwingType == 2 || (SwingType == 9 && !Utils.isProApp(getActivity()) && (myCursor.getString(myCursor.getColumnIndexOrThrow("StatusID")).equals("0")))) {
                        upload.setVisibility(View.VISIBLE);
                        // The pro build outside the inbox labels the button Move. Otherwise a row
                        // typed 9 reads Assign, and a row without a SwingType column reads
                        // Upload/Assign.
                        if(Utils.isProApp(getActivity()) && !isInbox && activeTab != 1) {
                            upload.setText(getString(R.string.move));
                        } else {
                            if(myCursor.getColumnIndex("SwingType") >= 0) {
                                if(myCursor.getInt(myCursor.getColumnIndexOrThrow("SwingType")) == 9) {
                                    upload.setText(getString(R.string.assign));
                                    upload.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_assign), null, null);
                                }
                            } else {
                                upload.setText(getString(R.string.uploadassign));
                            }
                        }

                        upload.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                // Outbox items upload as lessons for the chosen student, and
                                // nothing happens without a valid position. The pro check's three
                                // flags decide the path: False/True shows a locked notice with no
                                // upload; False/False/True shows a notice and uploads on OK; any
                                // other result or a missing value uploads right away.
                                if(isInbox && activeTab == 1) {
                                    if(selected_student < 0) selected_student = box1.getSelectedItemPosition();
                                    if(selected_student < 0 || selected_student >= student_list_name.size()) return;
                                    String ProAppStatus[] = application.runProAppCheck(app_preferences.getString("V1Pro_AcademyID", ""), Login_String2);

                                    if(ProAppStatus != null && ProAppStatus[0] != null && ProAppStatus[1] != null && ProAppStatus[2] != null) {
                                        if(ProAppStatus[0].equals("False") && ProAppStatus[1].equals("True")) {
                                            // selected_student falls back to the spinner's position
                                            // when the spinner has not fired yet.
                                            proAppDialog(true,SwingID_inside,student_list_name.get(selected_student),student_list_email.get(selected_student),student_list_phone.get(selected_student));
                                        } else if (ProAppStatus[0].equals("False") && ProAppStatus[1].equals("False")) {
                                            if(ProAppStatus[2].equals("True")) {
                                                proAppDialog(false,SwingID_inside,student_list_name.get(selected_student),student_list_email.get(selected_student),student_list_phone.get(selected_student));
                                            } else {
                                                runUpload(SwingID_inside,student_list_name.get(selected_student),student_list_email.get(selected_student),student_list_phone.get(selected_student));
                                            }
                                        } else {
                                            runUpload(SwingID_inside,student_list_name.get(selected_student),student_list_email.get(selected_student),student_list_phone.get(selected_student));
                                        }
                                    } else {
                                        runUpload(SwingID_inside,student_list_name.get(selected_student),student_list_email.get(selected_student),student_list_phone.get(selected_student));
                                    }

                                } else {
                                    // Assign, or any swing whose encoded movie exists, goes to the
                                    // Upload screen, with moveCommand set in the pro build outside
                                    // the inbox. Otherwise the user is asked to trim the .3gp
                                    // first; for example, "a.mp4" is trimmed as "a.3gp".
                                    if(upload.getText().toString().equals(getString(R.string.assign)) || (new File(StorageManager.getMoviePath(SwingPath))).exists()) {

                                        uploadIntent = new Intent(getActivity(), Upload.class);
                                        uploadIntent.putExtra("SwingID", SwingID_inside);
                                        uploadIntent.putExtra("AcademyID", Academy_inside);
                                        if (Utils.isProApp(getActivity()) && !isInbox && activeTab != 1) {
                                            uploadIntent.putExtra("moveCommand", true);
                                        }
                                        startActivity(uploadIntent);
                                    } else {
                                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                                .setTitle(getString(R.string.teachmode_send_video_title))
                                                .setMessage(R.string.teachmode_send_video)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        Intent trimIntent1 = new Intent(getActivity(), TrimVideo.class);
                                                        trimIntent1.putExtra("swing_type", SwingType);
                                                        trimIntent1.putExtra("Encoded_Path", SwingPath.substring(0, SwingPath.length() - 3) + "3gp");
                                                        trimIntent1.putExtra("desc", desc);
                                                        trimIntent1.putExtra("fromCapture", false);

                                                        if (Orientation == 4) {
                                                            trimIntent1.putExtra("flipFlag", true);
                                                        }
                                                        startActivity(trimIntent1);
                                                    }
                                                })
                                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .create();
                                        try {
                                            alert.show();
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                            }

                        });
                    } else {
                        upload.setVisibility(View.GONE);
                    }

                } else {
                    upload.setVisibility(View.GONE);
                }

                post = (TextView) viewer.findViewById(R.id.post_video);
                // Post appears only with a Facebook session. Without publish permission, the click
                // requests it instead of posting, and the user has to tap again after granting.
                // The text posted is whatever the description box holds at the time of the click.
                if(application.isFacebookLoggedIn()) {
                    post.setVisibility(View.VISIBLE);

                    post.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (application.checkFacebookPublish()) {
                                application.postVideoToFacebook(StorageManager.getMoviePath(SwingPath), descText.getText().toString());
                            } else {
                                Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(
                                        getActivity(), "publish_actions"));
                            }
                        }
                    });
                } else {
                    post.setVisibility(View.GONE);
                }

                // Bound after the listeners. From now on it holds this swing's text, so the next
                // onPause or setUpView saves any edits under SwingID2.
                descText = (EditText) viewer.findViewById(R.id.desc_box);
                descText.setText(hold);

                // Pro sent items hide the description and its label entirely.
                if(isInbox) {
                    if(Utils.isProApp(getActivity())) {
                        if(activeTab == 2) {
                            TextView desc_label = (TextView) viewer.findViewById(R.id.desc_label);
                            desc_label.setVisibility(View.GONE);
                            descText.setVisibility(View.GONE);
                        }
                    }
                }

                // Keeps the keyboard closed when the panel opens, even though the description box
                // can take focus.
                getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            }
            // None of the click handlers attached above read myCursor later, so it can be closed
            // once the reads are done.
            myCursor.close();
        }

        share = (TextView) viewer.findViewById(R.id.share);
        // Sharing is limited to non-pro type 9 swings and sends a text link built from SwingPath.
        // If the row branch was skipped, SwingType still holds the previous swing's value here.
        if(SwingType != 9 || Utils.isProApp(getActivity())) {
            share.setVisibility(View.GONE);
        } else {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FlurryAgent.onEvent("Sharing Video");
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.view_my_video));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://secure.backend-host.example/SwingStore/" + SwingPath);
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.send_options)));
                }
            });
        }

        TextView delete = (TextView) viewer.findViewById(R.id.delete_video);
        // Pro inbox items relabel the button Reject on the incoming tab and Delete elsewhere.
        if(isInbox && Utils.isProApp(getActivity())) {
            if(activeTab == 0) {
                delete.setText(R.string.reject);
                delete.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_reject), null, null);
            } else {
                delete.setText(R.string.delete);
                delete.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_delete), null, null);
            }
        }

        // In an unpaid build, type 10 swings cannot be deleted. The button is hidden on builds
        // whose product string matches the checked marker and disabled on all others.
        if (!(paidFlag) && SwingType == 10) {
            //free
            if (android.os.Build.PRODUCT.contains("NOOK")) {
                delete.setVisibility(View.GONE);
            } else {
                delete.setVisibility(View.VISIBLE);
                delete.setEnabled(false);
            }
        } else {
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.are_you_sure_title))
                            .setMessage(R.string.ays_delete)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Sent items only lose their inbox row. No files are removed.
                                    if(isInbox && activeTab == 2) {

                                        getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox_swingid/" + SwingID_inside), null, null);
                                        endPreview();

                                    } else {

                                        // The row is queried again at click time from the same
                                        // table it was shown from, so a swing already removed
                                        // elsewhere is skipped.
                                        Cursor localCursor;

                                        if(isInbox) {
                                            if(activeTab == 0) {
                                                localCursor = new CursorLoader(
                                                        getActivity(),
                                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_inbox_swingid/" + SwingID_inside + "/" + Academy_inside), null, null, null, null)
                                                        .loadInBackground();
                                            } else if(activeTab == 1) {
                                                localCursor = new CursorLoader(
                                                        getActivity(),
                                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_outbox_swingid/" + SwingID_inside + "/" + Academy_inside), null, null, null, null)
                                                        .loadInBackground();
                                            } else { // sent tab
                                                localCursor = new CursorLoader(
                                                        getActivity(),
                                                        Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_sent_swingid/" + SwingID_inside + "/" + Academy_inside), null, null, null, null)
                                                        .loadInBackground();
                                            }
                                        } else {
                                            localCursor = new CursorLoader(
                                                    getActivity(),
                                                    Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing_swingid/" + SwingID_inside + "/" + Academy_inside), null, null, null, null)
                                                    .loadInBackground();
                                        }

                                        if (localCursor.getCount() > 0) {

                                            String FileName = SwingPath;

                                            Log.d("V1", "file name = " + FileName);

                                            Log.d("V1", "isInbox = " + isInbox);
                                            Log.d("V1", "activeTab = " + activeTab);
                                            Log.d("V1", "mDualPane = " + mDualPane);

                                            File fh;

                                            // remove thumbnail, draw file, audio and movie files
                                            fh = new File(StorageManager.getThumbnail(FileName));
                                            fh.delete();
                                            fh = new File(StorageManager.getDrawFile(getContext(), FileName));
                                            fh.delete();
                                            // The audio file's name replaces the last three
                                            // characters with "pcm". File.delete just returns
                                            // false for files that don't exist, so every candidate
                                            // is tried whatever exists.
                                            fh = new File(StorageManager.getGenericDirectory() + FileName.substring(0, FileName.length() - 3) + "pcm");
                                            fh.delete();

                                            fh = new File(StorageManager.getMoviePath(FileName));
                                            fh.delete();
                                            // Removes the raw .3gp capture as well as the encoded
                                            // movie.
                                            fh = new File(StorageManager.getMovieDirectory() + FileName.substring(0, FileName.length() - 3) + "3gp");
                                            fh.delete();
                                            fh = new File(StorageManager.getMoviePath(FileName));
                                            fh.delete();

                                            // Clearing the label comes first, because some
                                            // branches below keep the row rather than delete it.
                                            ContentValues cv = new ContentValues();
                                            cv.put("Organize", 0);
                                            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID_inside), cv, null, null);

                                            if(isInbox) {
                                                if(activeTab == 1) {
                                                    // Cutting the last seven characters assumes the id
                                                    // ends in "_lesson", as runUpload checks: only an
                                                    // outbox id does (an incoming one may be shorter).
                                                    String FileName_NoSwingType = SwingID_inside.substring(0, SwingID_inside.length() - 7);
                                                    // For a distance lesson, the outbox row reverts to
                                                    // the plain incoming swing, so "abc_lesson" becomes
                                                    // id "abc" with path "abc.mp4" and LessonFlag 0.
                                                    // Other outbox lessons lose the row.
                                                    if(DistanceFlag) {
                                                        ContentValues cv2 = new ContentValues();
                                                        cv2.put("Path", FileName_NoSwingType + ".mp4");
                                                        cv2.put("LessonFlag", 0);
                                                        cv2.put("SwingID", FileName_NoSwingType);
                                                        getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/" + SwingID_inside), cv2, null, null);
                                                    } else {
                                                        getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox_swingid/" + SwingID_inside), null, null);
                                                    }
                                                } else if(activeTab == 2) { // delete from sent
                                                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox_swingid/" + SwingID_inside), null, null);
                                                } else {
                                                    // Removing an incoming item also notifies the server
                                                    // in the background through RejectVideo, and launch
                                                    // failures are ignored.
                                                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox_swingid/" + SwingID_inside), null, null); //This is the delete from inbox case
                                                    try {
                                                        new RejectVideo(SwingID_inside, Login_String2, Academy_inside).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                // Every inbox tab also removes any library row with
                                                // the same id before the panel closes.
                                                getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_swing_swingid/" + SwingID_inside), null, null);

                                                endPreview();

                                            } else {
                                                // Outside the inbox, the row's own type decides.
                                                // Lessons (15, 16) also drop their inbox row, and
                                                // the pro build drops a matching outbox row.
                                                int cursorType = localCursor.getInt(localCursor.getColumnIndexOrThrow("SwingType"));
                                                if(cursorType == 15 || cursorType == 16) {
                                                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox_swingid/" + SwingID_inside), null, null);
                                                }

                                                if(isStored && fromWhere == null) ((StoredDetailActivity) getActivity()).refreshLoader();
                                                if(isLocker && fromWhere == null) ((LockerDetailActivity) getActivity()).refreshLoader();

                                                if (Utils.isProApp(getActivity())) {
                                                    Cursor outLocalCursor = new CursorLoader(
                                                            getActivity(),
                                                            Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_outbox_swingid/" + SwingID_inside + "/" + Academy_inside), null, null, null, null)
                                                            .loadInBackground();
                                                    if (outLocalCursor.getCount() > 0) {
                                                        getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_inbox_swingid/" + SwingID_inside), null, null);
                                                    }
                                                    outLocalCursor.close();
                                                }

                                                // Types 4, 10 and 9 keep their row with
                                                // Downloaded_Flag 0 instead of being deleted.
                                                if(cursorType == 4 || cursorType == 10 || cursorType == 9) {
                                                    ContentValues cv2 = new ContentValues();
                                                    cv2.put("Downloaded_Flag", 0);
                                                    getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID_inside), cv2, null, null);

                                                    // For type 9 the user may also remove the swing from
                                                    // the server. Yes deletes the row, and the
                                                    // background task closes the panel; No only closes
                                                    // it.
                                                    if(cursorType == 9) {
                                                        AlertDialog alert = new AlertDialog.Builder(getActivity())
                                                                .setTitle(getString(R.string.delete_video))
                                                                .setMessage(getString(R.string.delete_video_summary))
                                                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        try {
                                                                            getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_swing_swingid/" + SwingID_inside), null, null);
                                                                            // The swing's id, as localCursor (closed by now) read it.
                                                                            new DeleteAndUpdateHash_Locker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, FileName, Academy_inside, SwingID_inside);
                                                                        } catch (Exception e) {
                                                                        }
                                                                    }

                                                                })
                                                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        endPreview();
                                                                    }
                                                                })
                                                                .create();

                                                        try {
                                                            alert.show();
                                                        } catch (Exception e) {
                                                        }
                                                    } else {
                                                        endPreview();
                                                    }

                                                } else {
                                                    // All other types lose their library row outright.
                                                    getActivity().getContentResolver().delete(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/delete_swing_swingid/" + SwingID_inside), null, null);
                                                    endPreview();
                                                }

                                            }
                                        }

                                        // Closed whether or not the row was found. The
                                        // confirmation handler above does not touch the cursor.
                                        localCursor.close();

                                    }

                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    try {
                        alert.show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        // Runs 100 ms later, once the row and panel have been measured. A row that fits, for
        // example 500 wide in a 600-wide panel, is centered with no arrows. A wider row is
        // left-aligned, and the arrows follow the same scroll rule as the touch listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(viewer != null && HSV != null) {
                    if (HSV.getWidth() <= viewer.getWidth()) {
                        try {
                            final ImageView left = (ImageView) viewer.findViewById(R.id.arrow_left);
                            final ImageView right = (ImageView) viewer.findViewById(R.id.arrow_right);
                            left.setVisibility(View.GONE);
                            right.setVisibility(View.GONE);
                            FrameLayout.LayoutParams myRel = (FrameLayout.LayoutParams) HSV.getLayoutParams();
                            myRel.gravity = Gravity.CENTER_HORIZONTAL;
                            HSV.setLayoutParams(myRel);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        final ImageView left = (ImageView) viewer.findViewById(R.id.arrow_left);
                        final ImageView right = (ImageView) viewer.findViewById(R.id.arrow_right);
                        if (realHSV.getScrollX() == 0) {
                            left.setVisibility(View.GONE);
                            right.setVisibility(View.VISIBLE);
                        } else if (realHSV.getScrollX() == (HSV.getWidth() - viewer.getWidth())) {
                            left.setVisibility(View.VISIBLE);
                            right.setVisibility(View.GONE);
                        } else {
                            left.setVisibility(View.VISIBLE);
                            right.setVisibility(View.VISIBLE);
                        }
                        FrameLayout.LayoutParams myRel = (FrameLayout.LayoutParams) HSV.getLayoutParams();
                        myRel.gravity = Gravity.LEFT;
                        HSV.setLayoutParams(myRel);
                    }
                }
            }
        }, 100);

    }

    /**
     * Only the Facebook helper's state is saved here. The swing ids are not put in outState by
     * this code.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Dual-pane mode just empties the detail pane, and hidePreview already refreshes the lists.
     * Single-pane mode refreshes the host and backs out of the screen.
     */
    private void endPreview() {
        Log.d("V1", "end preview");
        Log.d("V1", "mDualPane=" + mDualPane);
        if(mDualPane) {
            hidePreview();
        } else {
            refreshLoaders();
            getActivity().onBackPressed();
        }
    }

    /**
     * Shows the empty holder and saves the description still in the box. The refresh, and the
     * inbox deselect it includes, only run when there was text to save.
     */
    public void hidePreview() {
        Log.d("V1", "hide preview");
        viewer.findViewById(R.id.holder_layout).setVisibility(View.VISIBLE);
        viewer.findViewById(R.id.tab_layout).setVisibility(View.GONE);

        if(descText != null && SwingID2 != null) {
            Log.d("V1", "SwingID2=" + SwingID2);
            Log.d("V1", "descText=" + descText.getText().toString());
            ContentValues cv = new ContentValues();
            cv.put("Description", descText.getText().toString());
            getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_swing_misc/" + SwingID2), cv, null, null);
            if(Utils.isProApp(getActivity())) getActivity().getContentResolver().update(Uri.parse("content://" + getActivity().getPackageName() + ".library.db/update_inbox_swingid/" + SwingID2), cv, null, null);

            refreshLoaders();
        }

    }

    /**
     * Each call only applies when the host is the list activity itself, meaning fromWhere is null,
     * because the casts rely on that. The inbox also clears its list selection so no row stays
     * highlighted for a hidden or deleted swing.
     */
    private void refreshLoaders() {
        if(isInbox && fromWhere == null) {
            ((InboxActivity) getActivity()).deselect();
            ((InboxActivity) getActivity()).refreshLoaders();
        }
        if(isStored && fromWhere == null) ((StoredDetailActivity) getActivity()).refreshLoader();
        if(isLocker && fromWhere == null) ((LockerDetailActivity) getActivity()).refreshLoader();
    }

    @Override
    public void onDestroy() {
        Log.d("V1", "preview on destroy");
        super.onDestroy();
        uiHelper.onDestroy();
        // Only the label chooser is tracked in a field, so it is the one dialog dismissed here.
        // Other dialogs are local and are shown inside try blocks.
        try {
            if (alert != null && alert.isShowing()) {
                alert.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a lesson upload for the chosen student. An id containing "_lesson" counts as a
     * distance lesson when an inbox row exists for it without the last seven characters. For
     * example, "123_lesson" looks up "123". The phone number is sent only when the row's SMSFlag
     * was set.
     */
    private void runUpload(String SwingID_inside, String student_list_name, String student_list_email, String student_list_phone) {
        Intent uploadIntent1 = new Intent(getActivity(), UploadVideo.class);
        uploadIntent1.putExtra("Path", SwingID_inside + ".mp4");
        uploadIntent1.putExtra("Description", desc);
        uploadIntent1.putExtra("AssignInstructor", Login_String2);
        uploadIntent1.putExtra("AssignAcademy", AcademyID);
        uploadIntent1.putExtra("isLesson", true);
        if(SwingID_inside.contains("_lesson")) {
            String FileName_NoSwingType = SwingID_inside.substring(0, SwingID_inside.length() - 7);
            Cursor localCursor = new CursorLoader(
                    getActivity(),
                    Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_inbox_swingid/" + FileName_NoSwingType + "/" + AcademyID), null, null, null, null)
                    .loadInBackground();
            if(localCursor != null) {
                if(localCursor.getCount() > 0) {
                    uploadIntent1.putExtra("distanceFlag", true);
                } else {
                    uploadIntent1.putExtra("distanceFlag", false);
                }
            } else {
                uploadIntent1.putExtra("distanceFlag", false);
            }
        } else {
            uploadIntent1.putExtra("distanceFlag", false);
        }
        uploadIntent1.putExtra("swing_id", SwingID_inside);
        uploadIntent1.putExtra("sport_id", getString(R.string.sportID));
        uploadIntent1.putExtra("student_name", student_list_name);
        uploadIntent1.putExtra("student_email", student_list_email);
        if(SMSFlag) uploadIntent1.putExtra("student_phone", student_list_phone);
        uploadIntent1.putExtra("fb_fanpage", Social);
        startActivity(uploadIntent1);
    }

    /**
     * With lockFlag the user only sees the locked notice, and OK just closes it. Without it, OK
     * also starts the upload. The dialog is not shown once the activity is finishing.
     */
    private void proAppDialog(final boolean lockFlag, final String SwingID_inside, final String student_list_name,  final String student_list_email, final String student_list_phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if(!lockFlag) {
                    runUpload(SwingID_inside, student_list_name, student_list_email, student_list_phone);
                }
            }
        });

        if(lockFlag) {
            builder.setMessage(R.string.v1pro_locked_down);
        } else {
            builder.setMessage(R.string.v1pro_not_locked_down);
        }

        Dialog dialog = builder.create();
        try {
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
        } catch (Exception e) {
        }

    }

    public static class IOUtil {

        /**
         * Convenience overload that wraps the path in a File.
         */
        public static byte[] readFile(String file) throws IOException {
            return readFile(new File(file));
        }

        /**
         * Reads the whole file into one array. Casting the long length to int changes any size of
         * 2^31 bytes or more, which is caught by the comparison and reported as an IOException.
         * The finally block closes the file on every path, including that one.
         */
        public static byte[] readFile(File file) throws IOException {
            // Open file
            RandomAccessFile f = new RandomAccessFile(file, "r");
            try {
                // Get and check length
                long longlength = f.length();
                int length = (int) longlength;
                if (length != longlength) {
                    throw new IOException("File size >= 2 GB");
                }
                // Read file and return data
                byte[] data = new byte[length];
                f.readFully(data);
                return data;
            } finally {
                f.close();
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It tells the acceptance service that the
     * given instructor accepted the swing for the site.
     */
    private static class AcceptVideo extends AsyncTask {
        private final String swingId;
        private final String instructorId;
        private final String siteId;

        AcceptVideo(String swingId, String instructorId, String siteId) {
            this.swingId = swingId;
            this.instructorId = instructorId;
            this.siteId = siteId;
        }

        @Override
        protected String doInBackground(Object... arg0) {
            try {
                AcceptanceService acceptanceService = new AcceptanceService();

                acceptanceService.accept(this.swingId, this.instructorId, this.siteId);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return swingId;
        }

        protected void onPostExecute(final String whichButton) {
        }
    }

    /**
     * Same shape as AcceptVideo but calls reject. It is used when an incoming item is deleted.
     */
    private class RejectVideo extends AsyncTask {
        private final String swingId;
        private final String instructorId;
        private final String siteId;

        RejectVideo(String swingId, String instructorId, String siteId) {
            this.swingId = swingId;
            this.instructorId = instructorId;
            this.siteId = siteId;
        }

        @Override
        protected String doInBackground(Object... arg0) {
            try {
                AcceptanceService acceptanceService = new AcceptanceService();

                acceptanceService.reject(this.swingId, this.instructorId, this.siteId);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return swingId;
        }

        protected void onPostExecute(final String whichButton) {
        }
    }

    /**
     * Returning true after loading the URL in the same view keeps every link inside the comment
     * panel.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * After a type 9 deletion, removes the swing on the server and then refreshes the stored hash
     * of the user's locker listing. The panel is closed when the task finishes.
     */
    private class DeleteAndUpdateHash_Locker extends AsyncTask<String, Integer, Long> {

        protected Long doInBackground(String... paths) {
            try {
                URL url;
                // A first value containing "Models" uses the remove call; anything else uses the
                // delete call. The response is opened only so the request completes, and its body
                // is ignored.
                if(!paths[0].contains("Models")) {
                    url = new URL("https://secure.backend-host.example/android/_mydelete.asp?AcademyID=" + paths[1] + "&SwingID=" + paths[2]);
                } else {
                    url = new URL("https://secure.backend-host.example/android/_myremove.asp?AcademyID=" + paths[1] + "&SwingID=" + paths[2]);
                }

                URLConnection conn = url.openConnection();
                InputStream is = conn.getInputStream();
                is.close();

                // The listing is read in 50-byte chunks into a growing buffer and decoded with the
                // platform charset. Only this second request sets timeouts: 3 s to connect and 30
                // s to read.
                URLConnection conn2 = new URL("https://secure.backend-host.example/android/xml_locker2.asp?V1GA_AccountID=" + Login_String + "&ISA_AccountID=" + Login_String2).openConnection();
                conn2.setConnectTimeout(3000);
                conn2.setReadTimeout(30000);
                InputStream is2 = conn2.getInputStream();
                BufferedInputStream bis2 = new BufferedInputStream(is2);
                ByteArrayOutputStream baf2 = new ByteArrayOutputStream(1024);
                byte[] part2 = new byte[50];
                int bytesRead2;
                while ((bytesRead2 = bis2.read(part2, 0, part2.length)) != -1) {
                    baf2.write(part2, 0, bytesRead2);
                }
                String result2 = new String(baf2.toByteArray());
                bis2.close();
                is2.close();

                SharedPreferences.Editor editor = app_preferences.edit();
                // Only the String hashCode of the listing is kept. Comparing it against a later
                // fetch shows whether the locker changed.
                editor.putInt("lockerHash", result2.hashCode());
                editor.commit();

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exceptions are caught above, so this always returns null, and onPostExecute closes
            // the panel even when the server calls failed.
            return null;

        }

        protected void onPostExecute(final Long result) {
            // Runs on the main thread, where endPreview can touch the views and the host activity.
            endPreview();
        }
    }

}
