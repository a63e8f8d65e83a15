/*
 * Lets the user pick start and end points on a video and produces a trimmed copy before handing
 * the clip to AnalyzeActivity. onCreate reads the launch extras. Names not ending in mp4 or 3gp
 * skip trimming, and otherwise the user may be asked whether to trim the original or save a new
 * copy, after which setUpTrim builds the screen. Once the surface exists, playVideo prepares a
 * MediaPlayer, onPrepared builds the shared static RangeSeekBar (values in milliseconds), and
 * play/pause/seek callbacks plus a PlaybackThread keep playback inside the chosen bracket. The
 * trim button attaches a TranscodeFragment whose ready callback starts a transcode of the bracket
 * and whose complete callback moves the result, writes a thumbnail, saves the locker record and
 * launches analysis. A device-orientation listener runs alongside, rotating the overlays and
 * recording the orientation values passed on with the clip.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.v1.analyzecore.ui.TranscodeFragment;
import com.v1.analyzecore.util.TranscodeBuilder;
import com.v1.v1golf2.library.dao.AppDatabaseFactory;
import com.v1.v1golf2.library.dao.LockerItem;
import com.v1.v1golf2.library.dao.LockerItemDao;
import com.v1.v1golf2.library.util.SharedObjects;
import com.v1.v1golf2.library.util.UriHelper;
import com.v1.v1golf2.library.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the trim feature on the video using the trim layout
 */

public class TrimVideo extends BaseFragmentActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, TranscodeFragment.Listener {

    private static final String TAG = "V1";

    private MediaPlayer mMediaPlayer;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    /**
     * Static so the nested listener, PlaybackThread and anonymous callbacks reach them as
     * TrimVideo.seekBar; being static they outlive an instance, which is why releaseMediaPlayer
     * nulls seekBar so the next onPrepared builds a fresh bar.
     */
    private static Button playButton, trimButton;
    /**
     * Holds the bracket in milliseconds: the selected min and max values are the trim points, and
     * the separate "Playback" min value tracks where playback currently is or should resume.
     */
    private static RangeSeekBar<Integer> seekBar;
    private FrameLayout layout_2;
    private TextView TrimNumbers, StartNumber, EndNumber;
    private RotateNote PlayButtonRect, StartNumberRect, mNoteRect,
            EndNumberRect, TrimNumbersRect;
    private RotateProgress mProgress;
    /**
     * First filled from the native openMovie handle in setUpTrim, then overwritten from the
     * MediaPlayer in playVideo; the orientation listener and onTranscodeFragmentReady compare them
     * to decide portrait versus landscape.
     */
    private int videoHeight,videoWidth;
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    /**
     * End value used by the previous playback; startVideoPlayback compares it with the current max
     * to detect that the end bracket moved.
     */
    private Integer lastMax;
    /**
     * Non-null while a PlaybackThread is running; the thread sets it back to null itself when its
     * loop ends.
     */
    private PlaybackThread runner;
    private boolean mIsPlaying = false;
    /**
     * Set by pauseVideoPlayback and cleared in onSeekComplete once playback really restarts.
     */
    private boolean mIsPaused = false;
    private Date currentTime;
    private AlertDialog alert;
    private Bundle extras;
    /**
     * Raw rotation metadata string such as "90"; stays null if the retriever threw, and every
     * reader checks for null before comparing.
     */
    private String path, scannedRotation;
    /**
     * Starts at 1 and is recomputed by the orientation listener; FinalizeTrim passes it on as
     * TrimOrientation.
     */
    private int mOrientation = 1;
    /**
     * Set from the rounded sensor angle by the orientation listener; used to rotate the thumbnail
     * and as the stored Orientation value when the metadata rotation is not "90".
     */
    private int mOrientation_out;
    /**
     * Records which spin animation the trim button last played, so each animation runs once per
     * change of orientation rather than on every sensor event.
     */
    private Boolean mIsFlipped = false;
    private ProgressDialog dialog;
    private ProgressDialog dialog2;
    private Boolean fromCapture = false, fromImport = false;
    private boolean flipFlag;
    SharedPreferences app_preferences = null;
    private int swing_type;
    private String movieFileName = "", desc = "";
    /**
     * loadFlag makes the first non-zero sensor reading mark the button as flipped only once;
     * trimOriginal decides whether the transcoded file replaces the source or is saved as a new
     * video.
     */
    private boolean loadFlag = false, trimOriginal = false, rotationHint = false;
    private MyOrientationEventListener mOrientationListener;
    /**
     * -1 until the first sensor reading, so setUpTrim hands -1 to every rotating overlay when the
     * screen is first built.
     */
    private int mOrientationCompensation = -1;
    /**
     * Set by PrepareTrim; FinalizeTrim then updates the freshly inserted record instead of leaving
     * it as inserted.
     */
    private boolean fromSony = false, sonyCamApp = false, newVideoFlag = false;
    private TranscodeFragment mTcf;
    private V1GolfLib application;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Requests full screen on every device except those whose product string contains the
        // checked name.
        if (!Build.PRODUCT.contains("Kindle Fire")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Before Honeycomb the title bar is simply removed; from Honeycomb on the bars are dimmed
        // with low-profile mode and re-dimmed whenever they reappear.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            decorView
                    .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // A visibility of 0 means the system bars came back; two seconds later
                            // low profile is applied again, first setting VISIBLE so the
                            // low-profile flag is set afresh rather than left unchanged.
                            if (visibility == 0) {
                                Runnable run = new Runnable() {
                                    public void run() {
                                        final View decorView = getWindow()
                                                .getDecorView();
                                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                                    }
                                };
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(run, 2000);

                            }

                        }
                    });

        }

        // Cast to the library's Application subclass; the manifest must declare V1GolfLib or this
        // throws ClassCastException.
        application = (V1GolfLib) getApplication();

        // FLURRY
        FlurryAgent.onPageView();

        // Get the intent calls that initialized this activity
        extras = getIntent().getExtras();
        // getExtras() is dereferenced without a null check, so the launching intent must carry a
        // bundle; Encoded_Path is a bare file name that StorageManager.getProperFilePath resolves
        // to a full path.
        sonyCamApp = extras.getBoolean("fromSonyCamApp", false);
        fromSony = extras.getBoolean("fromSony", false);
        fromCapture = extras.getBoolean("fromCapture", false);
        fromImport = extras.getBoolean("fromImport", false);
        movieFileName = extras.getString("Encoded_Path");
        swing_type = extras.getInt("swing_type");
        desc = extras.getString("desc");
        rotationHint = extras.getBoolean("rotationHint", false);
        flipFlag = extras.getBoolean("flipFlag", false);
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Log.d(TAG, "fromImport=" + fromImport);
        Log.d(TAG, "movieFileName=" + movieFileName);
        // Imports always trim in place, and the chooser dialog below is skipped for them.
        if (fromImport) {
            trimOriginal = true;
        }

        // Read the rotation stored in the video metadata
        try {
            // Reads the rotation tag from the resolved file; any failure is swallowed and leaves
            // scannedRotation null, which later branches treat as "no hint".
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            mmr.setDataSource(StorageManager.getProperFilePath(movieFileName));
            scannedRotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        } catch (Exception e) {
        }

        // TRIM Video if certain conditions are met
        if (!movieFileName.toLowerCase().endsWith("mp4")
                && !movieFileName.toLowerCase().endsWith("3gp")) {
            // Other formats go straight to analysis without trimming
            Intent iNext = new Intent(this, AnalyzeActivity.class);
            // Any name not ending in mp4 or 3gp (checked case-insensitively) is sent to
            // AnalyzeActivity untouched with TrimFlag 1, and this activity finishes before any
            // trim UI is built.
            iNext.putExtra("Encoded_Path", movieFileName);
            iNext.putExtra("swing_type", swing_type);
            iNext.putExtra("TrimFlag", 1);
            iNext.putExtra("desc", desc);
            iNext.putExtra("fromDash", getFromDash());
            startActivity(iNext);
            finish();
        } else {
            // Only launches that are neither a capture nor an import offer the choice; those two
            // go straight to setUpTrim.
            if ((!fromCapture) && (!fromImport)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                // The order of these entries is the contract with the click handler below: index 0
                // trims the original, index 1 saves a new video.
                final CharSequence[] items = {
                        getString(R.string.trim_original),
                        getString(R.string.save_new_video)};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.select_one));
                // Dismissing the chooser without a choice ends the activity, since no trim mode
                // was picked.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            trimOriginal = true;
                            setUpTrim();
                        }
                        if (item == 1) {
                            // Kept in a field because PrepareTrim later stores the same moment, in
                            // seconds, as the record's Date.
                            currentTime = new Date();

                            // Converts milliseconds to whole seconds by truncation, e.g. 5,999 ms
                            // becomes "5", so two choices within one second share a stamp.
                            String timeStamp = ((long) TimeUnit.SECONDS.convert(
                                    currentTime.getTime(),
                                    TimeUnit.MILLISECONDS)) + "";
                            String f1 = StorageManager
                                    .getProperFilePath(movieFileName);
                            // The extension is the last three characters of the name, e.g.
                            // "clip.mp4" gives "<stamp>.mp4".
                            String f2 = StorageManager.getProperFilePath(timeStamp + "."
                                    + movieFileName.substring(movieFileName.length() - 3, movieFileName.length()));
                            String t2 = StorageManager.getProperFilePath(timeStamp + ".jpg");
                            Bitmap thumb = null;

                            // ThumbnailUtils needs Froyo or later and an existing file; an
                            // OutOfMemoryError is caught and leaves thumb null, so no JPEG is
                            // written.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                if ((new File(f1).exists())) {
                                    try {
                                        thumb = ThumbnailUtils
                                                .createVideoThumbnail(f1,
                                                        MediaStore.Images.Thumbnails.MINI_KIND);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (null != thumb) {
                                try {
                                    // Writes the frame at full JPEG quality to the timestamped
                                    // .jpg path.
                                    thumb.compress(Bitmap.CompressFormat.JPEG,
                                            100,
                                            new FileOutputStream(t2));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            // Same setup as option 0 but with trimOriginal left false, so the
                            // transcode result will be stored under a new name.
                            setUpTrim();
                        }
                    }
                });
                alert = builder.create();
                // Showing a dialog on a finishing activity would fail, so the chooser is only
                // shown while the activity is alive.
                if (!isFinishing()) {
                    alert.show();
                }

            } else {
                setUpTrim();
            }
        }

        // Loaded here as well as in setUpTrim because on the direct path setUpTrim has already run
        // by this point.
        SharedObjects.loadAnalysisSo();

        // Created once and only attached by the trim button; setting the listener routes its ready
        // and complete callbacks back to this activity.
        mTcf = TranscodeFragment.newInstance();
        mTcf.setListener(this);
    }

    /**
     * Make flurry listen on start
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_id));

    }

    /**
     * Make flurry stop listening on stop
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Setup the different components of the trim page
     */

    private void setUpTrim() {
        // Needed before openMovie below; on the capture/import path this runs before onCreate's
        // own load call.
        SharedObjects.loadAnalysisSo();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.trim);
        // The handle comes from the basename with its extension replaced by .mp4, e.g. "swing.3gp"
        // is opened as "swing.mp4"; height and width are read from that handle.
        long videoData = AnalyzeActivity.openMovie(StorageManager.getProperFilePath(UriHelper.stripFileExtension(UriHelper.getBasename(movieFileName))+".mp4"), 0, 0);
        videoHeight = AnalyzeActivity.getMovieHeight(videoData);
        videoWidth = AnalyzeActivity.getMovieWidth(videoData);
        layout_2 = (FrameLayout) findViewById(R.id.frame);
        mPreview = (SurfaceView) findViewById(R.id.surface);
        PlayButtonRect = (RotateNote) findViewById(R.id.PlayButtonRect);
        playButton = (Button) findViewById(R.id.playButton);
        trimButton = (Button) findViewById(R.id.trimButton);
        TrimNumbersRect = (RotateNote) findViewById(R.id.TrimNumbersRect);
        TrimNumbers = (TextView) findViewById(R.id.TrimNumbers);
        StartNumberRect = (RotateNote) findViewById(R.id.StartNumberRect);
        StartNumber = (TextView) findViewById(R.id.StartNumber);
        EndNumberRect = (RotateNote) findViewById(R.id.EndNumberRect);
        EndNumber = (TextView) findViewById(R.id.EndNumber);
        mNoteRect = (RotateNote) findViewById(R.id.note_rect);
        // Keeps the note overlay above the surface and controls added to the same parent.
        mNoteRect.bringToFront();
        mProgress = (RotateProgress) findViewById(R.id.progress_rect);
        // Low profile is reapplied to the preview 600 ms after layout; failures, such as the view
        // not being ready, are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        mPreview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    } catch (Exception e) {
                    }
                }
            };
            handler.postDelayed(r, 600);
        }

        // Enabled here and again in onResume; disabled in onPause.
        mOrientationListener = new MyOrientationEventListener(this);
        mOrientationListener.enable();

        // Still -1 at this point unless the listener has already fired, so the overlays start with
        // that value and are corrected on the first sensor event.
        PlayButtonRect.setOrientation(mOrientationCompensation);
        TrimNumbersRect.setOrientation(mOrientationCompensation);
        StartNumberRect.setOrientation(mOrientationCompensation);
        EndNumberRect.setOrientation(mOrientationCompensation);
        mNoteRect.setOrientation(mOrientationCompensation);
        mProgress.setOrientation(mOrientationCompensation);

        // Sets the toggle feature to the playButton using click listener
        playButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // If its already playing, clicking stops the video
                if (mIsPlaying) {
                    pauseVideoPlayback();
                } else {
                    startVideoPlayback();
                }
            }

        });

        // Sets the click listener to the StartNumber for setting out a precise
        // startNumber through an xml popup
        StartNumber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Number-with-decimal input, so the user types seconds such as 1.25.
                final EditText input = new EditText(TrimVideo.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                input.requestFocus();
                AlertDialog alertDialog = new AlertDialog.Builder(
                        TrimVideo.this)
                        .setTitle(getString(R.string.trim_title_start))
                        .setCancelable(false)
                        .setView(input)
                        .setPositiveButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        float start;
                                        try {
                                            // Text that does not parse (including empty) closes
                                            // the dialog with no change and no message.
                                            start = Float.parseFloat(input
                                                    .getText().toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        // Compares against the end bracket in seconds, e.g. with
                                        // the end at 4200 ms, entering 5 shows the "start after
                                        // end" toast.
                                        if (start > ((int) seekBar
                                                .getSelectedMaxValue()) / 1000f) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    getString(R.string.start_end),
                                                    Toast.LENGTH_SHORT).show();

                                        } else if (start * 1000f > mMediaPlayer
                                                .getDuration()) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    getString(R.string.point_after_end),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Sets both the bracket and the playback start so the
                                            // next play begins there, e.g. 1.25 becomes 1250 ms;
                                            // updateBalls redraws the thumbs.
                                            seekBar.setSelectedMinValue((int) (start * 1000f));
                                            seekBar.setSelectedMinValue_Playback((int) (start * 1000f));
                                            seekBar.updateBalls();
                                        }
                                    }
                                })
                        .setNegativeButton(
                                R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();

                // Ensures that the xml popup does not return null
                try {
                    // Guarded against a finishing activity, and any exception from show() is
                    // swallowed so the tap just does nothing.
                    if (!TrimVideo.this.isFinishing()) {
                        alertDialog.show();
                    }
                } catch (Exception e) {
                }

            }
        });

        // Sets the click listener to the EndNumber for setting out a precise
        // endNumber through an xml popup
        EndNumber.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Mirrors the start dialog: the end may not precede the start bracket or exceed
                // the media duration.
                final EditText input = new EditText(TrimVideo.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                input.requestFocus();
                AlertDialog alertDialog = new AlertDialog.Builder(
                        TrimVideo.this)
                        .setTitle(getString(R.string.trim_title_end))
                        .setCancelable(false)
                        .setView(input)
                        .setPositiveButton(
                                R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        float end;
                                        try {
                                            end = Float.parseFloat(input.getText().toString());
                                        } catch (NumberFormatException e) {
                                            return;
                                        }
                                        if (end < (int) seekBar
                                                .getSelectedMinValue() / 1000f) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    getString(R.string.end_start),
                                                    Toast.LENGTH_SHORT).show();
                                        } else if (end * 1000f > mMediaPlayer
                                                .getDuration()) {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    getString(R.string.point_after_end),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Only the end bracket moves, e.g. 3.5 becomes 3500
                                            // ms; the playback start is left alone, and the next
                                            // startVideoPlayback sees lastMax differ and previews
                                            // the last half second.
                                            seekBar.setSelectedMaxValue((int) (end * 1000f));
                                            seekBar.updateBalls();
                                        }
                                    }

                                })
                        .setNegativeButton(
                                R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                // Ensures that the xml popup does not return null
                try {
                    // Same guard as the start dialog: nothing is shown on a finishing activity and
                    // show() errors are ignored.
                    if (!TrimVideo.this.isFinishing()) {
                        alertDialog.show();
                    }
                } catch (Exception e) {
                }
            }

        });

        trimButton.setOnClickListener(new View.OnClickListener() {
            // stopVideoPlayback first rewinds the playback start to the start bracket, which
            // onTranscodeFragmentReady then reads as the trim start.
            public void onClick(View arg0) {
                // If trimButton is pressed while playing, the video stops
                stopVideoPlayback();
                // With no player or no seek bar there is nothing to trim against, so the note
                // overlay is hidden.
                if ((seekBar == null || mMediaPlayer == null) && mNoteRect != null) {
                    mNoteRect.setVisibility(View.GONE);
                }

                // Attaching the fragment is all this does; the transcode itself starts when the
                // fragment calls onTranscodeFragmentReady.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame, mTcf, "v1atranscode").commit();
            }
        });

        // Runs before any seek bar exists on the first pass; showTrimUi skips a null seek bar.
        showTrimUi();

        // Player creation waits for this callback: surfaceCreated calls playVideo, because the
        // player needs the holder as its display.
        holder = mPreview.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Play the video on the trim screen
     */
    private void playVideo(Integer frameNumber) {
        // Resets the ready/size/playing flags and asks any running PlaybackThread to stop before a
        // new player is built.
        doCleanUp();
        try {
            path = StorageManager.getProperFilePath(movieFileName);
            mMediaPlayer = new MediaPlayer();
            // prepare() runs synchronously on the calling thread; the listeners that follow route
            // completion, errors, preparation, size changes, seeks and info back to this activity.
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnInfoListener(this);
            // The two fields briefly hold swapped values: videoWidth gets the video height and
            // videoHeight the width, so the test below is true for portrait clips.
            videoWidth = mMediaPlayer.getVideoHeight();
            videoHeight = mMediaPlayer.getVideoWidth();

            // Portrait clip: the preview takes the full screen height and a proportional width,
            // e.g. a 1080x1920 clip on a 1080-pixel-high screen gets 1080/1920*1080 = 607 pixels
            // wide.
            if (videoWidth > videoHeight) {
                int height = getWindowManager().getDefaultDisplay().getHeight();
                ViewGroup.LayoutParams params = mPreview.getLayoutParams();
                params.height = height;
                params.width = (int) ((float) videoHeight / (float) videoWidth * height);
                mPreview.setLayoutParams(params);
            }

            // Restores the fields to the true width and height after the layout step.
            videoHeight = mMediaPlayer.getVideoHeight();
            videoWidth = mMediaPlayer.getVideoWidth();

        } catch (Exception e) {
            // Any failure while opening or preparing sends the untouched clip to AnalyzeActivity
            // with TrimFlag 1 and ends this screen.
            Intent iNext = new Intent(this, AnalyzeActivity.class);
            iNext.putExtra("Encoded_Path", movieFileName);
            iNext.putExtra("swing_type", swing_type);
            iNext.putExtra("TrimFlag", 1);
            iNext.putExtra("desc", desc);
            iNext.putExtra("fromDash", getFromDash());
            startActivity(iNext);
            finish();
            e.printStackTrace();
        }

    }

    /**
     * Used to stop the videoPlayback in the trimActivity
     */
    @SuppressWarnings("ConstantConditions")
    public void stopVideoPlayback() {
        // Clearing mIsPlaying first matters: the seek below then completes without onSeekComplete
        // restarting playback.
        mIsPlaying = false;
        playButton.setBackgroundResource(R.drawable.ic_media_play);
        try {
            mMediaPlayer.pause();
            stopThread();
        } catch (Exception e) {
        }
        // used when user selects play, but does not click seekbar thumbs, to
        // ensure that video starts at proper spot
        if (seekBar != null) {
            // Rewinds the playback start and player to the start bracket so the next play begins
            // there even if the thumbs were never touched.
            seekBar.setSelectedMinValue_Playback((int) seekBar
                    .getSelectedMinValue());
            mMediaPlayer.seekTo((int) seekBar.getSelectedMinValue());
        }

    }

    /**
     * Used to pause the videoPlayback in the trimActivity
     */
    public void pauseVideoPlayback() {
        // Unlike stop, the player position is kept; mIsPaused tells startVideoPlayback to take the
        // current position as the playback start.
        mIsPlaying = false;
        mIsPaused = true;
        playButton.setBackgroundResource(R.drawable.ic_media_play);
        try {
            stopThread();
            mMediaPlayer.pause();
        } catch (Exception e) {
        }

    }

    /*
     * onCompletion(MediaPlayer mp) Called when the end of a media source has
     * been reached during playback.
     */
    public void onCompletion(MediaPlayer arg0) {
        // This causes video to stop when it reaches the end.
        if (mIsPlaying) {
            // Only reacts while playing, so a completion during a stop or pause does not rewind a
            // second time.
            stopVideoPlayback();
        }

    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks the info event as not handled.
        return false;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer follow up with onCompletion, which stops playback if it
        // was running.
        Log.e(TAG, "MediaPlayer error " + what + "/" + extra);
        return false;
    }

    /**
     * Starts a thread used to run the video
     */
    public synchronized void startThread() {
        // At most one thread at a time; while the previous thread has not yet cleared runner, a
        // call here starts nothing.
        if (runner == null) {
            runner = new PlaybackThread();
            runner.start();
        }
    }

    /**
     * Stops playback when thread is paused
     */
    public synchronized void stopThread() {
        // Only raises the stop flag; it does not wait for the thread, which clears runner itself
        // when its loop ends.
        if (runner != null) {
            runner.requestStop();
        }

    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero dimension is reported before the real size is known, so it is logged and
        // mIsVideoSizeKnown stays false.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height
                    + ")");
            return;
        }
        mIsVideoSizeKnown = true;
    }

    /*
     * public void onPrepared(MediaPlayer mp)
     * 
     * Called when the media file is ready for playback.
     */
    public void onPrepared(MediaPlayer mediaplayer) {
        // Playback begins only when this flag and mIsVideoSizeKnown are both true.
        mIsVideoReadyToBePlayed = true;
        // Initialised to the full duration so the first startVideoPlayback sees no change to the
        // end bracket.
        lastMax = mMediaPlayer.getDuration();
        // Add the seekbar
        if (seekBar == null) {
            // Built only once per static lifetime, spanning 0 to the duration in milliseconds.
            seekBar = new RangeSeekBar<Integer>(0, mMediaPlayer.getDuration(),
                    this);
            StartNumber.setText("0.00");
            // Duration shown in seconds, e.g. 4200 ms displays as "4.2".
            EndNumber.setText(lastMax / 1000f + "");
            updateTrimNumbers(0, lastMax / 1000f);

            // Set the range change listener to the seekbar
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

                public void rangeSeekBarValuesChanged(final Integer minValue,
                                                      final Integer maxValue) {
                    // A released thumb either stops playback, rewinding to the start bracket, or
                    // starts it, so each adjustment is previewed.
                    updateTrimNumbers(minValue / 1000f, maxValue / 1000f);
                    if (mIsPlaying) {
                        stopVideoPlayback();
                    } else {
                        startVideoPlayback();
                    }
                }

                @Override
                public void rangeSeekBarValuesChanged_Dragging(
                        final Integer minValue, final Integer maxValue) {
                    // While dragging, the text tracks the thumbs and the playback start is kept on
                    // the start bracket.
                    updateTrimNumbers(minValue / 1000f, maxValue / 1000f);
                    TrimVideo.seekBar
                            .setSelectedMinValue_Playback((int) TrimVideo.seekBar
                                    .getSelectedMinValue());

                }

            });

            seekBar.setOnTouchListener(new View.OnTouchListener() {

                // Any touch pauses first; returning false lets the seek bar itself consume the
                // touch.
                public boolean onTouch(View v, MotionEvent event) {
                    // if it was playing, pause it
                    if (mIsPlaying)
                        pauseVideoPlayback();

                    return false;
                }
            });

            // The bar is wrapped in a full-size RelativeLayout with bottom gravity so it sits
            // along the bottom of the video frame.
            RelativeLayout layout = new RelativeLayout(this);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(rl);
            layout.setGravity(Gravity.BOTTOM);

            layout.addView(seekBar);
            layout_2.addView(layout);
        }

        // Autoplays only when the size callback has already arrived; otherwise the user starts
        // playback.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }

    }

    /**
     * Updates the text on the TrimNumbers view
     *
     * @param start start time in seconds
     * @param end end time in seconds
     */
    private void updateTrimNumbers(float start, float end) {
        // Updates the final rectangle with the start and end times
        TrimNumbers.setText(String.format("Start Position:\n%.2f\nEnd Position: %.2f\n", start, end));

    }

    // Methods required to create and destroy instances of the surface.
    @Override
    public void surfaceCreated(SurfaceHolder sHolder) {
        // A re-created surface does not rebuild an existing player.
        if (mMediaPlayer == null) {
            playVideo(5);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {

    }

    /*
     * Called immediately before a surface is being destroyed.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOrientationListener != null)
            mOrientationListener.enable();
    }

    @Override
    protected void onPause() {
        // Leaving the screen for any reason stops playback and finishes the activity, so a trim
        // never resumes after onPause.
        super.onPause();
        if (mOrientationListener != null)
            mOrientationListener.disable();
        if (mIsPlaying) {
            stopVideoPlayback();
        }

        finish();
    }

    /**
     * On back, finishes the activity after a short delay.
     *
     * @return true if the back key was handled
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Back finishes the activity 250 ms later, reporting RESULT_OK when started for a result;
        // other keys return false without reaching the superclass.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            Handler mHandler = new Handler();
            Runnable run = new Runnable() {
                public void run() {
                    if (getCallingActivity() != null) {
                        setResult(RESULT_OK);
                    }
                    finish();
                }
            };
            mHandler.removeCallbacks(run);
            mHandler.postDelayed(run, 250);
            return true; // indicate we used this event
        }
        return false;
    }

    /**
     * Frees up block of memory and null the pointers
     * <p>
     * Called when the activity is finally finishing
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing showing dialogs here avoids leaking their windows once the activity is gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (dialog2 != null && dialog2.isShowing()) {
            dialog2.dismiss();
        }
        releaseMediaPlayer();
        doCleanUp();
    }

    /**
     * Method used to release the mediaPlayer object
     */
    private void releaseMediaPlayer() {
        // Also nulls the static seek bar so a later instance does not reuse a bar bound to this
        // activity.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (seekBar != null) {
            seekBar = null;
        }
    }

    @SuppressLint("NewApi")
    private void doCleanUp() {
        // Shared by playVideo and onDestroy to signal the thread to stop and reset playback state.
        stopThread();
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
        mIsPlaying = false;

    }

    /**
     * Start video playback with the seek bar
     */
    @SuppressWarnings("ConstantConditions")
    @SuppressLint("NewApi")
    private void startVideoPlayback() {
        try {
            // Does nothing until both the player and the seek bar exist; actual playback begins in
            // onSeekComplete once the seek issued here finishes.
            if (mMediaPlayer != null && seekBar != null) {
                // enables video start
                mIsPlaying = true;
                playButton.setBackgroundResource(R.drawable.ic_media_pause);
                // The end bracket was moved since the last playback: play the
                // last half second before the new end point.
                if (lastMax.compareTo((int) seekBar.getSelectedMaxValue()) != 0) {
                    // End bracket moved since the last playback: preview the half second before
                    // it, e.g. end moved from 4200 to 3000 ms seeks to 2500.
                    seekBar.setSelectedMinValue_Playback((int) seekBar.getSelectedMaxValue() - 500);
                    mMediaPlayer.seekTo((int) seekBar.getSelectedMaxValue() - 500);
                }
                // Playback position is past the start bracket: resume from there.
                else if (seekBar.getSelectedMinValue_Playback() > seekBar.getSelectedMinValue()) {
                    // A playback position past the start bracket means a pause: playback resumes
                    // from that position.
                    mMediaPlayer.seekTo((int) seekBar.getSelectedMinValue_Playback());

                } else {
                    // When paused, the playback start takes the current position; when fresh, it
                    // takes the start bracket. Either way the player seeks to the start bracket.
                    if (mIsPaused) {
                        // Start playback where it was left off at if paused.
                        seekBar.setSelectedMinValue_Playback(mMediaPlayer
                                .getCurrentPosition());
                    } else
                        seekBar.setSelectedMinValue_Playback((int) seekBar
                                .getSelectedMinValue());
                    // called if seek to was changed directly or default
                    mMediaPlayer.seekTo((int) seekBar.getSelectedMinValue());

                }
                // remember the end point used for this playback
                lastMax = (int) seekBar.getSelectedMaxValue();
            }
        } catch (Exception e) {

        }
    }

    /*
     * public void onSeekComplete(MediaPlayer mp)
     * 
     * Called to indicate the completion of a seek operation.
     */
    public void onSeekComplete(MediaPlayer mp) {
        // Seeks issued while stopped or paused land here too; only an active play request starts
        // the player and the polling thread.
        if (mIsPlaying) {
            mIsPaused = false; // Called without pressing play
            mMediaPlayer.start();
            startThread();
        }
    }

    /**
     * Stream-copy trim through a bundled ffmpeg binary: the pre step installs the binary, the
     * background step cuts the bracket and copies it over the source, and the post step refreshes
     * the thumbnail and record and opens analysis; 3gp clips skip ffmpeg and are trimmed
     * downstream instead.
     */
    private class FinalizeTrim extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            // Shows the progress overlay, rotated to the current compensation, and hides the trim
            // controls while the work runs.
            mProgress.setOrientation(mOrientationCompensation);
            mProgress.setVisibility(View.VISIBLE);
            hideTrimUi();

            // FFMPEG binary moved and given exec rights unless the video is 3gp
            if (!movieFileName.contains(".3gp")) {
                // Copies the ffmpeg asset into the app's files directory and marks it executable
                // with chmod 755, waiting for chmod before the background step runs it.
                AssetManager assetManager = getAssets();
                InputStream in = null;
                try {
                    in = assetManager.open("ffmpeg");
                    FileMover mFileMove = new FileMover(in,
                            getFilesDir().toString() + "/ffmpeg");
                    mFileMove.moveIt();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    String[] strings1 = {"/system/bin/chmod", "755",
                            getFilesDir().toString() + "/ffmpeg"};
                    Process process1 = new ProcessBuilder(strings1).start();

                    try {
                        process1.waitFor();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    process1.destroy();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }

        protected String doInBackground(String... params) {
            // FFMPEG command sequence is used to trim the video here
            if (!movieFileName.contains(".3gp")) {
                Process process = null;
                Log.d(TAG, "movieFileName=" + movieFileName);
                try {
                    // Start and length are in seconds, e.g. a bracket of 1250 to 3500 ms gives
                    // "-ss 1.25 -t 2.25"; stream copy means no re-encode, and the output for
                    // "swing.mp4" is "trim_swing.mp4".
                    String[] strings = {
                            getFilesDir().toString() + "/ffmpeg",
                            "-i",
                            StorageManager.getProperFilePath(movieFileName),
                            "-ss",
                            ((int) seekBar.getSelectedMinValue()) / 1000f
                                    + "",
                            "-t",
                            (((int) seekBar.getSelectedMaxValue()) / 1000f - (int) seekBar
                                    .getSelectedMinValue() / 1000f) + "",
                            "-vcodec", "copy", "-acodec", "copy", "-y",
                            StorageManager.getProperFilePath("trim_" + movieFileName.substring(0, movieFileName.length() - 3) + "mp4")};

                    // stderr is merged into stdout so a single reader drains all output; reading
                    // to end of stream below also waits for ffmpeg to finish.
                    process = new ProcessBuilder(strings)
                            .redirectErrorStream(true).start();

                    // Logs the ffmpeg output
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    String stringA = null;
                    Log.v(TAG, "***Starting FFMPEG***");
                    while ((stringA = in.readLine()) != null) {
                        Log.v(TAG, "***" + stringA + "***");
                    }
                    Log.v(TAG, "***Ending FFMPEG***");

                    try {
                        FileInputStream fis = new FileInputStream(
                                StorageManager.getProperFilePath("trim_" + movieFileName.substring(0, movieFileName.length() - 3) + "mp4"));
                        FileOutputStream fos = new FileOutputStream(
                                StorageManager.getProperFilePath(movieFileName));

                        // Copies the trimmed file over the source in 32 KB chunks, then deletes
                        // the temporary file.
                        byte[] buf = new byte[1024 * 32];
                        int read;
                        while ((read = fis.read(buf)) != -1)
                            fos.write(buf, 0, read);

                        fos.flush();
                        fos.close();
                        fis.close();

                        new File(StorageManager.getProperFilePath("trim_" + movieFileName.substring(0, movieFileName.length() - 3) + "mp4"))
                                .delete();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (null != process)
                    process.destroy();
            }
            return "";
        }

        /**
         * Final step in the trim process. Transition to the AnalyzeActivity
         */

        protected void onPostExecute(final String final_path) {
            try {
                // get encoded thumb
                if (!movieFileName.contains(".3gp")) {
                    // Regenerates the JPEG next to the clip and rotates it unless mOrientation_out
                    // is 0.
                    generateThumbnail(movieFileName);
                    if (mOrientation_out != 0) {
                        rotateThumb(mOrientation_out);
                    }

                    if (newVideoFlag) {
                        // update newly saved trim
                        ContentValues content_values = new ContentValues();
                        // A metadata rotation of "90" stores Orientation 1; anything else,
                        // including no metadata, stores mOrientation_out.
                        if (scannedRotation != null) {
                            Log.d(TAG, "scannedRotation=" + scannedRotation);
                            if (scannedRotation.equals("90")) {
                                content_values.put("Orientation", 1);
                            } else {
                                content_values.put("Orientation", mOrientation_out);
                            }
                        } else {
                            content_values.put("Orientation", mOrientation_out);
                        }
                        // The thumbnail path drops the last three characters and appends "jpg",
                        // e.g. "swing.mp4" gives "swing.jpg".
                        content_values.put(
                                "Thumb",
                                StorageManager
                                        .getProperFilePath(movieFileName.substring(0, movieFileName.length() - 3) + "jpg"));

                        // The record key is the name without its four-character extension, e.g.
                        // "swing.mp4" updates "swing".
                        getContentResolver()
                                .update(Uri
                                                .parse("content://" + Utils.getAppNsForDirs(TrimVideo.this.getBaseContext()) + ".library.db/update_swing_misc/"
                                                        + movieFileName.substring(0,
                                                        movieFileName.length() - 4)),
                                        content_values, null, null);
                    }
                }
                // Trim points as fractions of the video duration
                float start = ((float) ((int) seekBar.getSelectedMinValue())
                        / (float) mMediaPlayer.getDuration());
                // Bracket as fractions of the duration, e.g. 1250 of 5000 ms gives 0.25, passed on
                // for 3gp as 250.
                float end = ((float) ((int) seekBar.getSelectedMaxValue())
                        / (float) mMediaPlayer.getDuration());
                TrimVideo mContext = TrimVideo.this;
                Intent iNext = new Intent(mContext, AnalyzeActivity.class);
                iNext.putExtra("Encoded_Path", movieFileName);
                // For 3gp the fractions (times 1000) and TrimFlag 2 ask analysis to trim; for
                // other files the clip is already cut, so the whole range 0 to 1000 is sent with
                // TrimFlag 0.
                if (movieFileName.contains(".3gp")) {
                    iNext.putExtra("Trim_Start", start * 1000f);
                    iNext.putExtra("Trim_Finish", end * 1000f);
                    iNext.putExtra("TrimFlag", 2);
                    iNext.putExtra("ForceTrim", true);
                } else {
                    iNext.putExtra("Trim_Start", 0f);
                    iNext.putExtra("Trim_Finish", 1000f);
                    iNext.putExtra("TrimFlag", 0);
                }

                iNext.putExtra("fromDash", getFromDash());
                if (sonyCamApp) {
                    iNext.putExtra("fromSonyCamApp", true);
                }
                Log.d(TAG, "setting fromdash as " + getFromDash());
                // The dashboard flag is consumed once it has been copied into the intent.
                setFromDash(false);

                // The first matching flag wins: fromSony, then flipFlag, then rotationHint
                // (mOrientation plus one), then a "90" rotation tag on a 3gp, otherwise
                // mOrientation.
                if (fromSony) {
                    iNext.putExtra("TrimOrientation", 0);
                } else if (flipFlag) {
                    iNext.putExtra("TrimOrientation", 4);
                } else if (rotationHint) {
                    iNext.putExtra("TrimOrientation", mOrientation + 1);
                } else if (scannedRotation != null && movieFileName.contains(".3gp")) {
                    if (scannedRotation.equals("90")) {
                        iNext.putExtra("TrimOrientation", 1);
                    } else {
                        iNext.putExtra("TrimOrientation", mOrientation);
                    }
                } else {
                    iNext.putExtra("TrimOrientation", mOrientation);
                }

                iNext.putExtra("swing_type", swing_type);
                iNext.putExtra("desc", desc);
                startActivity(iNext);

                if (getCallingActivity() != null) {
                    setResult(RESULT_OK);
                }

            } catch (Exception e) {

            }

            // Runs even when the block above threw, so the screen always closes.
            finish();
        }

    }

    /**
     * Copies filePath[0] to filePath[1] in the background, then inserts a locker record using
     * index 2 as the path, 3 as the thumb and 4 as the SwingID, and reruns setUpTrim on the new
     * file.
     */
    private class PrepareTrim extends AsyncTask<String, String, String[]> {

        protected void onPreExecute() {
            // Marks the upcoming trim as a new video so FinalizeTrim updates this record.
            newVideoFlag = true;
            dialog2 = new ProgressDialog(TrimVideo.this);
            dialog2.setMessage(getString(R.string.loading));
            dialog2.setCancelable(false);
            try {
                dialog2.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String[] doInBackground(String... filePath) {
            try {
                // Failures are only logged, and the array is returned regardless, so the record is
                // inserted even if the copy failed.
                FileInputStream fis = new FileInputStream(filePath[0]);
                FileOutputStream fos = new FileOutputStream(filePath[1]);
                byte[] buf = new byte[1024 * 32];
                int read;
                while ((read = fis.read(buf)) != -1)
                    fos.write(buf, 0, read);

                fos.flush();
                fos.close();
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return filePath;
        }

        protected void onPostExecute(final String[] final_path) {
            try {
                // save new trim to db
                ContentValues content_values = new ContentValues();
                content_values.put("SwingID", final_path[4]);
                content_values.put("Path", final_path[2]);
                // swing_type 2 is labelled captured, 7 imported, and any other value trimmed.
                if (swing_type == 2) {
                    content_values.put("Description",
                            getString(R.string.captured_video));
                } else if (swing_type == 7) {
                    content_values.put("Description",
                            getString(R.string.imported_video));
                } else {
                    content_values.put("Description",
                            getString(R.string.trimmed_video));
                }
                content_values.put("StatusID", "0");
                content_values.put("InstructorName", "1");
                // currentTime must already be set, which happens when the user chooses the "save
                // new video" option.
                content_values.put(
                        "Date",
                        (long) TimeUnit.SECONDS.convert(
                                currentTime.getTime(),
                                TimeUnit.MILLISECONDS));
                if (Utils.isProApp(TrimVideo.this)) {
                    final String academyId = PreferenceManager
                            .getDefaultSharedPreferences(TrimVideo.this)
                            .getString("V1Pro_AcademyID",
                                    getString(R.string.default_academy));
                    content_values.put("AcademyID", academyId);
                } else {
                    content_values.put("AcademyID",
                            getString(R.string.default_academy));
                }
                content_values.put("Thumb", final_path[3]);
                content_values.put("DeleteFlag", false);
                content_values.put("Organize", swing_type);
                content_values.put("SwingType", swing_type);
                content_values.put("AccountID", "0");
                content_values.put("AccountID_ISA", "0");
                content_values.put("Downloaded_Flag", 1);
                Log.d(TAG, "mOrientation_out=" + mOrientation_out);
                // Same orientation rule as FinalizeTrim: metadata "90" stores 1, otherwise
                // mOrientation_out.
                if (scannedRotation != null) {
                    Log.d(TAG, "scannedRotation=" + scannedRotation);
                    if (scannedRotation.equals("90")) {
                        content_values.put("Orientation", 1);
                    } else {
                        content_values.put("Orientation", mOrientation_out);
                    }
                } else {
                    content_values.put("Orientation", mOrientation_out);
                }
                content_values.put("StoreID", 0);
                TrimVideo.this
                        .getContentResolver()
                        .insert(Uri
                                .parse("content://" + Utils.getAppNsForDirs(TrimVideo.this.getBaseContext()) + ".library.db/create_video"),
                                content_values);

                // Later steps now work on the copied file.
                movieFileName = final_path[2];

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dismissed even when the insert failed, so the screen is always rebuilt.
            if (dialog2 != null && dialog2.isShowing())
                dialog2.dismiss();

            setUpTrim();
        }

    }

    /**
     * Polls the player every 100 ms while it plays, feeding the position to the seek bar and
     * ending playback at the end bracket.
     */
    class PlaybackThread extends Thread {
        /**
         * Volatile because requestStop writes it from the UI thread while run reads it on this
         * thread.
         */
        private volatile boolean stop = false;

        public PlaybackThread() {

        }

        /**
         * Tracks the playback position until the end bracket is reached or a stop is requested.
         */
        public void run() {
            int current = 0;
            try {
                // A failed read leaves current at 0, so the loop still runs until stopped or the
                // end is reached.
                current = mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
            }
            // The end is read once, so moving the end thumb does not change this run's stop point;
            // touching the bar pauses anyway.
            int end_value = (int) seekBar.getSelectedMaxValue();
            while (!stop && (mMediaPlayer != null) && (current < end_value)) {
                try {
                    sleep(100);
                } catch (Exception e) {
                    return;
                }
                // Makes sure that the set values are updated to reflect the
                // movement of the slidebar.
                try {
                    // The seek bar is only updated once playback has reached the start bracket, so
                    // an earlier position does not pull the playback thumb below it.
                    if (seekBar != null
                            && mMediaPlayer.getCurrentPosition() >= (int) seekBar
                            .getSelectedMinValue()) {

                        // View changes must run on the UI thread, which rechecks that the bar, the
                        // player and the stop flag are still valid when the update runs.
                        runOnUiThread(new Runnable() {

                            public void run() {
                                if (seekBar != null && mMediaPlayer != null
                                        && !stop) {
                                    // This method is used to keep track of the
                                    // playback time on the SeekBar.
                                    seekBar.setSelectedMinValue_Playback(mMediaPlayer
                                            .getCurrentPosition());

                                }
                            }
                        });

                    }
                    current = mMediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                }

            }

            // Reaching the end bracket rewinds to the start on the UI thread; a requested stop
            // normally finds mIsPlaying already false.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mIsPlaying) {
                        stopVideoPlayback();
                    }
                }
            });
            // Cleared from this thread so the next startThread can create a new runner.
            runner = null;
        }

        /**
         * Requests for the thread to stop
         */
        public synchronized void requestStop() {
            stop = true;
        }
    }

    protected void showTrimUi() {
        // Reverses hideTrimUi; the seek bar is null-checked because on the first call it has not
        // been built yet.
        mPreview.setVisibility(View.VISIBLE);
        PlayButtonRect.setVisibility(View.VISIBLE);
        trimButton.setVisibility(View.VISIBLE);
        TrimNumbersRect.setVisibility(View.VISIBLE);
        StartNumberRect.setVisibility(View.VISIBLE);
        EndNumberRect.setVisibility(View.VISIBLE);
        if (null != seekBar)
            seekBar.setVisibility(View.VISIBLE);
    }

    protected void hideTrimUi() {
        // Called once trimming starts so only the progress or transcode UI remains; the seek bar
        // must exist by then.
        mPreview.setVisibility(View.GONE);
        PlayButtonRect.setVisibility(View.GONE);
        trimButton.setVisibility(View.GONE);
        TrimNumbersRect.setVisibility(View.GONE);
        StartNumberRect.setVisibility(View.GONE);
        EndNumberRect.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
    }

    /**
     * Rounds an orientation in degrees to the nearest multiple of 90.
     */
    public static int roundOrientation(int orientation) {
        // Integer division rounds to the nearest quarter turn, e.g. 44 gives 0, 46 gives 90, and
        // 350 gives 395/90*90 = 360, wrapped to 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    @SuppressWarnings("deprecation")
    public static int getDisplayRotation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation;

        // getRotation replaced getOrientation from Froyo on; both return a Surface.ROTATION_*
        // constant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            rotation = activity.getWindowManager().getDefaultDisplay()
                    .getOrientation();
        } else {
            rotation = activity.getWindowManager().getDefaultDisplay()
                    .getRotation();
        }
        int mWidth = 0;
        int mHeight = 0;
        // For 90 and 270 the current width and height are swapped back, giving the display's
        // unrotated shape, e.g. a 1080x1920 phone turned sideways reports 1920x1080, swapped to
        // 1080x1920.
        switch (rotation) {
            case Surface.ROTATION_0:
                mWidth = display.getWidth();
                mHeight = display.getHeight();
                break;

            case Surface.ROTATION_90:
                mWidth = display.getHeight();
                mHeight = display.getWidth();
                break;
            case Surface.ROTATION_180:
                mWidth = display.getWidth();
                mHeight = display.getHeight();
                break;
            case Surface.ROTATION_270:
                mWidth = display.getHeight();
                mHeight = display.getWidth();
                break;
        }
        // 0 for a display that is wider in its natural orientation, 90 for one that is taller; the
        // orientation listener adds this to the sensor angle.
        if (mWidth > mHeight) {
            return 0;
        } else {
            return 90;
        }

    }

    /**
     * Uses the rotation recorded during orientation update to set the thumb for the video
     *
     * @param mo orientation
     */

    private void rotateThumb(int mo) {
        try {
            // get video thumb
            String thumb_name = StorageManager.getProperFilePath(movieFileName
                    .substring(0, movieFileName.length() - 3) + "jpg");
            File thumb_file = new File(thumb_name);
            if (thumb_file.exists()) {
                Bitmap b = BitmapFactory.decodeFile(thumb_name);
                Matrix matrix = new Matrix();
                int w = b.getWidth();
                int h = b.getHeight();
                // mo 1 rotates a quarter turn clockwise; any other value rotates 270 degrees.
                if (mo == 1) {
                    matrix.postRotate(90);
                } else {
                    matrix.postRotate(270);
                }

                // The filter flag smooths the rotated copy, which then overwrites the original
                // file at full quality.
                Bitmap b_new = Bitmap.createBitmap(b, 0, 0, w, h, matrix, true);
                try {
                    FileOutputStream f = new FileOutputStream(thumb_name);
                    b_new.compress(Bitmap.CompressFormat.JPEG, 100, f);
                } catch (Exception e) {
                }
                // release ram
                b = null;
                b_new = null;
                // Out-of-memory and other failures are swallowed, leaving the thumbnail unrotated.
                System.gc();
            }
        } catch (OutOfMemoryError e) {

        } catch (Exception e) {

        }
    }

    /**
     * Converts raw sensor degrees into the overlay compensation and into the mOrientation and
     * mOrientation_out values used when the clip is passed on, and spins the trim button as the
     * device turns.
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // We keep the last known orientation when it is unknown.
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            // Snaps the 0 to 359 reading to 0, 90, 180 or 270.
            int m_orientation = roundOrientation(orientation);

            // Only the first non-zero reading after creation can set mIsFlipped here.
            if (!loadFlag && m_orientation != 0) {
                mIsFlipped = true;
                loadFlag = true;
            }

            // When the screen is unlocked, display rotation may change. Always
            // calculate the up-to-date orientationCompensation.
            int displayRotation = getDisplayRotation(TrimVideo.this);
            // Not wrapped, so values from 0 to 360 reach the overlays, e.g. 270 + 90 = 360.
            int mOrientationCompensationUpdate = m_orientation
                    + displayRotation;
            if (mOrientationCompensation != mOrientationCompensationUpdate) {
                mOrientationCompensation = mOrientationCompensationUpdate;

                // Each visible overlay is hidden and reshown before being rotated; hidden overlays
                // keep their old angle until the next change.
                if (TrimNumbersRect.getVisibility() == View.VISIBLE) {
                    TrimNumbersRect.setVisibility(View.GONE);
                    TrimNumbersRect.setVisibility(View.VISIBLE);
                    TrimNumbersRect.setOrientation(mOrientationCompensation);
                }
                if (StartNumberRect.getVisibility() == View.VISIBLE) {
                    StartNumberRect.setVisibility(View.GONE);
                    StartNumberRect.setVisibility(View.VISIBLE);
                    StartNumberRect.setOrientation(mOrientationCompensation);
                }
                if (EndNumberRect.getVisibility() == View.VISIBLE) {
                    EndNumberRect.setVisibility(View.GONE);
                    EndNumberRect.setVisibility(View.VISIBLE);
                    EndNumberRect.setOrientation(mOrientationCompensation);
                }
                if (PlayButtonRect.getVisibility() == View.VISIBLE) {
                    PlayButtonRect.setVisibility(View.GONE);
                    PlayButtonRect.setVisibility(View.VISIBLE);
                    PlayButtonRect.setOrientation(mOrientationCompensation);
                }
                if (mNoteRect.getVisibility() == View.VISIBLE) {
                    mNoteRect.setVisibility(View.GONE);
                    mNoteRect.setVisibility(View.VISIBLE);
                    mNoteRect.setOrientation(mOrientationCompensation);
                    // After a rotation the note is rotated and then hidden after five seconds.
                    final Handler mHandler = new Handler();
                    final Runnable run = new Runnable() {
                        public void run() {
                            if (mNoteRect != null) {
                                mNoteRect.setVisibility(View.GONE);
                            }
                        }
                    };
                    mHandler.removeCallbacks(run);
                    mHandler.postDelayed(run, 5000);
                }
                // The progress overlay is only re-angled while it is hidden, so a progress view
                // already on screen keeps its angle.
                if (mProgress.getVisibility() == View.GONE) {
                    mProgress.setVisibility(View.GONE);
                    mProgress.setOrientation(mOrientationCompensation);
                }

            }

            // Track the output orientation and spin the trim button with the device
            if (getDisplayRotation(TrimVideo.this) == 90) {
                // Portrait activity..
                if (m_orientation == 0) {
                    mOrientation_out = Surface.ROTATION_90;
                } else if (m_orientation == 90) {
                    mOrientation_out = 4;
                } else if (m_orientation == 180) {
                    mOrientation_out = Surface.ROTATION_180;
                } else if (m_orientation == 270) {
                    mOrientation_out = Surface.ROTATION_0;
                }

                // Upright: non-captures use ROTATION_90, and captures pick by shape, portrait
                // clips ROTATION_0 and landscape ROTATION_90.
                if (m_orientation == 0) {
                    if (!fromCapture) {
                        mOrientation = Surface.ROTATION_90;
                    } else {
                        if (videoHeight > videoWidth)
                            mOrientation = Surface.ROTATION_0;
                        else
                            mOrientation = Surface.ROTATION_90;
                    }
                    // Spins the button with spina and marks it flipped so the animation is not
                    // repeated on the next event.
                    if (!mIsFlipped) {
                        Animation rotate = AnimationUtils.loadAnimation(
                                TrimVideo.this, R.anim.spina);
                        rotate.reset();
                        trimButton.clearAnimation();
                        trimButton.startAnimation(rotate);
                        mIsFlipped = true;
                    }

                } else {
                    // Tilted: only a non-capture with swing_type 7, not trimming the original, and
                    // a 3gp name is judged by shape; all other non-captures get ROTATION_0.
                    if (!fromCapture) {
                        if (swing_type == 7 && !trimOriginal)
                            if (movieFileName.endsWith("3gp")) {
                                if (videoHeight > videoWidth) {
                                    mOrientation = Surface.ROTATION_90;
                                } else {
                                    mOrientation = Surface.ROTATION_0;
                                }
                            } else
                                mOrientation = Surface.ROTATION_0;
                        else
                            mOrientation = Surface.ROTATION_0;

                    } else {
                        if (videoHeight > videoWidth)
                            mOrientation = Surface.ROTATION_90;
                        else
                            mOrientation = Surface.ROTATION_0;
                    }
                    // Spins back with spinb once and clears the flipped mark.
                    if (mIsFlipped) {
                        Animation rotate = AnimationUtils.loadAnimation(
                                TrimVideo.this, R.anim.spinb);
                        rotate.reset();
                        trimButton.clearAnimation();
                        trimButton.startAnimation(rotate);
                        mIsFlipped = false;
                    }

                }
            } else {
                // Landscape activity..

                if (m_orientation == 0) {
                    // Table for a display that is wider in its natural orientation: 0, 90, 180,
                    // 270 map to ROTATION_0, ROTATION_90, 4 and ROTATION_180.
                    mOrientation_out = Surface.ROTATION_0;
                } else if (m_orientation == 90) {
                    mOrientation_out = Surface.ROTATION_90;
                } else if (m_orientation == 180) {
                    mOrientation_out = 4;
                } else if (m_orientation == 270) {
                    mOrientation_out = Surface.ROTATION_180;
                }

                if (m_orientation == 0) {
                    // Upright here mirrors the tilted case of the other table, with the same
                    // swing_type 7 and 3gp shape test for non-captures.
                    if (!fromCapture) {
                        if (swing_type == 7 && !trimOriginal)
                            if (movieFileName.endsWith("3gp")) {
                                if (videoHeight > videoWidth) {
                                    mOrientation = Surface.ROTATION_90;
                                } else {
                                    mOrientation = Surface.ROTATION_0;
                                }
                            } else
                                mOrientation = Surface.ROTATION_0;
                        else
                            mOrientation = Surface.ROTATION_0;
                    } else {
                        if (videoHeight > videoWidth)
                            mOrientation = Surface.ROTATION_90;
                        else
                            mOrientation = Surface.ROTATION_0;
                    }

                    // In this branch spinb marks the button flipped and spina below clears it, the
                    // reverse of the other table.
                    if (!mIsFlipped) {
                        Animation rotate = AnimationUtils.loadAnimation(
                                TrimVideo.this, R.anim.spinb);
                        rotate.reset();
                        trimButton.clearAnimation();
                        trimButton.startAnimation(rotate);
                        mIsFlipped = true;
                    }

                } else {
                    // Tilted: non-captures use ROTATION_90; captures use ROTATION_0 for portrait
                    // clips and ROTATION_90 for landscape ones.
                    if (!fromCapture)
                        mOrientation = Surface.ROTATION_90;
                    else {
                        if (videoHeight > videoWidth)
                            mOrientation = Surface.ROTATION_0;
                        else
                            mOrientation = Surface.ROTATION_90;
                    }

                    if (mIsFlipped) {
                        Animation rotate = AnimationUtils.loadAnimation(
                                TrimVideo.this, R.anim.spina);
                        rotate.reset();
                        trimButton.clearAnimation();
                        trimButton.startAnimation(rotate);
                        mIsFlipped = false;
                    }

                }

            }

        }
    }

    /**
     * Create a thumbnail to be viewed in the locker.
     *
     * @param fn File name for the video
     * @return Returns the thumbnail filename for the video
     */

    private String generateThumbnail(String fn) {
        // The JPEG sits beside the video with the extension replaced, e.g. ".../swing.mp4" gives
        // ".../swing.jpg"; MINI_KIND limits its size and quality is 75.
        String mFilePath = StorageManager.getProperFilePath(fn);
        Bitmap mBitmapThumb; // Video frame for thumbnail
        try {
            // Creates a video thumbnail image
            mBitmapThumb = ThumbnailUtils.createVideoThumbnail(mFilePath,
                    MediaStore.Images.Thumbnails.MINI_KIND);
            OutputStream fOut;
            fOut = new FileOutputStream(new File(
                    UriHelper.stripFileExtension(mFilePath) + ".jpg"));
            // A null frame from ThumbnailUtils throws here and falls into the catch, so the method
            // returns "".
            mBitmapThumb.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
            mBitmapThumb.recycle();
            return UriHelper.stripFileExtension(mFilePath) + ".jpg";

        } catch (OutOfMemoryError e) {
            Log.d(TAG, "out of memory - capture thumb");
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "other exception - capture thumb");
            e.printStackTrace();
        }
        // An empty string signals failure; callers store whatever is returned as the thumb.
        return "";
    }


    @Override
    public void onTranscodeFragmentComplete(int resultCode, File outputFile) {
        // Detaches the fragment first so the trim frame is free, whatever happened to the output.
        getSupportFragmentManager().beginTransaction()
                .remove(mTcf).commit();

        Path source = Paths.get(outputFile.getAbsolutePath());
        Path target;

        try {
            // In place: the result takes the source name with .mp4 and the source file is deleted
            // first, e.g. "swing.3gp" becomes "swing.mp4"; otherwise a new generated name is used.
            if (trimOriginal){
                target = Paths.get(StorageManager.getProperFilePath(UriHelper.stripFileExtension(movieFileName)+".mp4"));
                new File(StorageManager.getProperFilePath(movieFileName)).delete();

            } else {
                target = Paths.get(StorageManager.getProperFilePath(Utils.generateImportedVideoFilenameFromTime(0)+".mp4"));

            }
            // REPLACE_EXISTING covers a target that still exists; on failure a toast is shown, the
            // output is deleted and the user stays on this screen.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            Log.d(TAG, String.format("Moved %s \n      %s", source.getFileName().toString(), target.getFileName().toString()));
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Failed to save your new video :(", Toast.LENGTH_SHORT).show();
            outputFile.delete();
            Log.e(TAG, "" + e);
            return;
        }
        // Given only the file name, which generateThumbnail resolves through StorageManager like
        // any other clip.
        String thumbFilename = generateThumbnail(target.getFileName().toString());

        try {
            // Blocks for at most three seconds; an interruption is only logged and the flow
            // continues to analysis.
            updateDatabase(target, thumbFilename);
        } catch (InterruptedException e) {
            Log.e(TAG, "Cannot update database after trim. path: " + movieFileName);
        }

        Intent iNext = new Intent(this, AnalyzeActivity.class);
        iNext.putExtra("Encoded_Path", target.getFileName().toString());
        // Analysis of a transcoded clip is always started with TrimOrientation 1 and without trim
        // bounds, since the bracket is already applied.
        iNext.putExtra("TrimOrientation", 1);
        iNext.putExtra("swing_type", swing_type);
        iNext.putExtra("desc", desc);
        startActivity(iNext);

        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
        }

        finish();
    }

    private void updateDatabase(Path target, String thumbFilename) throws InterruptedException {
        // Looks up the record for the source, either retargets it in place or clones it into a new
        // item for a new video, then saves it with the new path and thumb.
        Runnable dbSave = () -> {
            final LockerItemDao dao = AppDatabaseFactory.getDatabase().lockerItemDao();

            LockerItem lockerItem = dao.loadByPath(StorageManager.getRawName(movieFileName));

            if (!trimOriginal)
                lockerItem = newLockerVideo(UriHelper.getBasename(target.toAbsolutePath().toString()), lockerItem);

            lockerItem.path = UriHelper.getBasename(target.toAbsolutePath().toString());
            lockerItem.thumb = thumbFilename;

            Log.d(TAG, "saved DAO with ID: " + dao.save(lockerItem));
        };

        // The save runs on a worker thread; shutdown plus awaitTermination makes the caller wait
        // up to 3000 ms, and a slower save keeps running after the wait ends.
        ExecutorService es = Executors.newCachedThreadPool();
        es.execute(dbSave);
        es.shutdown();
        es.awaitTermination(3000, TimeUnit.MILLISECONDS);
    }

    private LockerItem newLockerVideo(String path, LockerItem lockerItem) {
        LockerItem li = new LockerItem();
        // The clone keeps the source's attributes but gets a millisecond-stamp SwingID, the new
        // path and a creation date in seconds.
        li.copyAttributes(lockerItem);
        li.swingId = Long.toString(System.currentTimeMillis());
        li.path = path;
        li.date = System.currentTimeMillis() / 1000;
        return li;
    }

    @Override
    public void onTranscodeFragmentReady(TranscodeFragment fragment) {
        // show progress
        mTcf.enableStatisticsCallback();
        mTcf.enableLogCallback();

        // Output goes beside the input, e.g. ".../swing.mp4" becomes ".../swing_transcoded.mp4".
        String in_path = StorageManager.getProperFilePath(movieFileName);
        String out_path = UriHelper.stripFileExtension(in_path) + "_transcoded.mp4";

        // Reads the playback values, which the trim button's stopVideoPlayback has just reset to
        // the start bracket; e.g. 1250 ms becomes 1.25 s.
        float startSec = ((int) seekBar.getSelectedMinValue_Playback()) / 1000f;
        float endSec = ((int) seekBar.getSelectedMaxValue_Playback()) / 1000f;

        try {
            final TranscodeBuilder t = new TranscodeBuilder()
                    .setInFile(in_path)
                    .setOutFile(out_path)
                    .setOutput720p()
                    .setTrimStart(startSec)
                    .setTrimEnd(endSec);
            // Portrait output is requested when the clip is taller than it is wide, using the
            // dimensions stored by playVideo.
            if (videoHeight > videoWidth)
                t.setPortrait();

            // Any builder or start failure is only logged, leaving the trim UI hidden below with
            // the fragment still attached.
            mTcf.doTranscode(t);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        hideTrimUi();
    }

}
