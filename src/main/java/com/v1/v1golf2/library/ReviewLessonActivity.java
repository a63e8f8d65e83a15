/*
 * Plays back one recorded swing video on a review screen and hosts two fragments, a controls pane
 * and a wrapup list, shown side by side or as two ViewPager pages. onCreate reads the video path,
 * description, date and swing id from the intent extras, sets the title from a passed student name
 * or from a content-provider lookup, and wires the play button, seek bar and surface before
 * building the fragments. The MediaPlayer is created when the surface is created and released when
 * it is destroyed. While the video plays, a PlaybackThread copies the player position into the
 * seek bar every 100 ms. Wrapup items reach whichever wrapup fragment instances exist through the
 * onAdded overloads, and tryToAdd seeds an empty wrapup from a Gson list saved in shared
 * preferences.
 */
package com.v1.v1golf2.library;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.content.CursorLoader;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;


/**
 * The activity registers itself as every MediaPlayer listener, the seek bar listener and the
 * wrapup fragment's OnAddedListener, so all of those callbacks arrive here on one object.
 */
public class ReviewLessonActivity extends BaseFragmentActivity implements MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        SeekBar.OnSeekBarChangeListener,
        ReviewLessonFragment_Wrapup.OnAddedListener{

    SharedPreferences app_preferences;
    SharedPreferences.Editor editor;
    FragmentManager fm;

    private SurfaceHolder holder;

    private MediaPlayer mMediaPlayer;

    /**
     * Local path of the video. It is normalized through StorageManager in onCreate and may be
     * switched to a "_playback.mp4" sibling in surfaceCreated; tryToAdd derives a thumbnail path
     * from it.
     */
    private String Encoded_Path;
    public String date, desc, url, student_name;
	private PlaybackThread runner;


    private ImageButton myPlayButton;

    private SurfaceView myVideo;
    private SeekBar mySeekbar;

    /**
     * realWidth and realHeight hold the player's reported frame size and drive the aspect-ratio
     * math. screenWidth and screenHeight are the video container's size, captured once in
     * surfaceCreated.
     */
    int videoWidth, videoHeight, screenHeight, realHeight, screenWidth, realWidth;

    private V1GolfLib application;
    public ArrayList<SearchResults> lessonWrapup;
    boolean mDualPane;
    ViewPager mPager;
    ScreenSlidePagerAdapter mPagerAdapter;
    /**
     * Used to build the content URI that looks up the student's name when no name is passed in.
     */
    String currentSwingID = "";
    String currentStatusID = "";

    private List<Fragment> fragments = new Vector<Fragment>();

    /**
     * Milliseconds the controls stay visible after play is pressed before they fade out.
     */
    private static final int HIDE_PLAYBACK_CONTROLS_TIMEOUT = 2000;
    private boolean mIsPlaying = false;
    boolean distanceFlag = false;
    Boolean paidFlag;
    /**
     * These are static, so every instance shares them; each onCreate reloads them from
     * preferences.
     */
    static String Login_String = "0";
    static String Login_String2 = "0";


    private Handler mHidePlaybackControlsHandler;
    private Runnable mHidePlaybackControlsRunnable;
    /**
     * The touch listener reads this flag to toggle between showing and hiding the controls.
     */
    private boolean mPlaybackControlsVisible = true;
    private Animation fadeOutAnimation;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme and action bar changes apply only on API 11 and later. setTheme runs before
        // setContentView, so the inflated layout picks up the new theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(!Consts.appsWithCutomTheme.contains(getPackageName())) {
                setTheme(android.R.style.Theme_Holo);
            }

            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        // Fullscreen window, and the screen is kept on for as long as this activity's window is
        // visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.application = (V1GolfLib) getApplication();

        this.setContentView(R.layout.reviewlesson_activity_fragment);

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();
        Login_String = app_preferences.getString("LoggedInUser", "0");
        Login_String2 = app_preferences.getString("LoggedInUser_ISA", "0");
        paidFlag = app_preferences.getBoolean("PaidFlag", true);
        Bundle bundle = this.getIntent().getExtras();

        // The launching intent must carry these extras. "date" must be a decimal string of epoch
        // seconds, or Integer.parseInt throws.
        this.Encoded_Path = bundle.getString("Encoded_Path");
        this.desc = bundle.getString("desc");
        this.date = bundle.getString("date");
        this.url = bundle.getString("Path");
        this.currentSwingID = bundle.getString("swing_id");
        this.distanceFlag = bundle.getBoolean("distance");
        this.student_name = bundle.getString("student_name");

        this.Encoded_Path = StorageManager.getProperFilePath(Encoded_Path);

        // Seconds are scaled to milliseconds before formatting; for example "60" becomes 60000 ms
        // and is formatted in the device's local time zone.
        this.date = (String) DateFormat.format("MM/dd/yyy hh:mm:ss a", TimeUnit.MILLISECONDS.convert(Integer.parseInt(this.date), TimeUnit.SECONDS));

       if (this.student_name != null) {
           ((TextView) findViewById(R.id.wrapup_title)).setText(getString(R.string.review_lesson_title) +this.student_name);
       } else {
           // loadInBackground runs the query at once on the calling thread, here the UI thread.
           // When no row comes back, the title keeps its layout text.
           CursorLoader cl = new CursorLoader(
                   this,
                   Uri.parse("content://" + getPackageName() + ".library.db/fetch_student_swingid/" + this.currentSwingID),
                   null,
                   null,
                   null,
                   null
           );
           Cursor c = cl.loadInBackground();
           if (c != null && (c.getCount() > 0)) {
               ((TextView) findViewById(R.id.wrapup_title)).setText(getString(R.string.review_lesson_title) +c.getString(c.getColumnIndexOrThrow("FirstName")) + " " + c.getString(c.getColumnIndexOrThrow("LastName")));
           }
       }
        mHidePlaybackControlsHandler = new Handler();
        // hidePlaybackControls touches mySeekbar, which releaseMediaPlayer sets to null, so any
        // exception from a late callback is swallowed here.
        mHidePlaybackControlsRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    hidePlaybackControls(true);
                } catch (Exception e) {

                }
            }
        };
        // SurfaceView
        myVideo = (SurfaceView) findViewById(R.id.video_view);
        myVideo.setAnimation(null);
		mySeekbar = (SeekBar) findViewById(R.id.seeker);
        mySeekbar.setOnSeekBarChangeListener(this);
        myPlayButton = (ImageButton) findViewById(R.id.PlayButton);
        // When the video is playing, a press restores the normal layout and pauses. Otherwise it
        // goes fullscreen, starts playback, shows the controls and schedules the fade.
        // showPlaybackControls clears pending callbacks, so the postDelayed must come after it.
        myPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    scaleVideo();
                    stopVideoPlayback();
                } else {
                    fullscreenVideo();
                    startVideoPlayback();
                    showPlaybackControls();
                    mHidePlaybackControlsHandler.postDelayed(mHidePlaybackControlsRunnable, HIDE_PLAYBACK_CONTROLS_TIMEOUT);
                }
            }
        });

        // A touch toggles the controls with no animation. Returning false leaves the event
        // unconsumed.
        myVideo.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (mPlaybackControlsVisible) {
                    hidePlaybackControls(false);
                } else {
                    showPlaybackControls();
                }
                return false;
            }
        });

		// The activity's surfaceCreated and surfaceDestroyed callbacks create and release the
		// MediaPlayer, so playback exists only while this surface does.
		holder = myVideo.getHolder();
		holder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored from API 11 on, where the type is
        // set automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setUpFragments();
        this.loader(null);

    }

    /**
     * The flag is cleared and any pending hide is cancelled first. With animate set, both views
     * share one fade animation and turn INVISIBLE only in onAnimationEnd; without it they vanish
     * at once.
     */
    private void hidePlaybackControls(boolean animate) {
        mPlaybackControlsVisible = false;
        mySeekbar.clearAnimation();
        myPlayButton.clearAnimation();
        // removeCallbacksAndMessages(null) drops every pending message on this handler, including
        // a scheduled hide.
        mHidePlaybackControlsHandler.removeCallbacksAndMessages(null);

        if (animate) {
            fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mySeekbar.setVisibility(View.INVISIBLE);
                    myPlayButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mySeekbar.startAnimation(fadeOutAnimation);
            myPlayButton.startAnimation(fadeOutAnimation);
        } else {
            mySeekbar.setVisibility(View.INVISIBLE);
            myPlayButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels any running fade and any scheduled hide, so the controls stay up until something
     * hides them again.
     */
    private void showPlaybackControls() {
        mPlaybackControlsVisible = true;
        mySeekbar.clearAnimation();
        myPlayButton.clearAnimation();
        mHidePlaybackControlsHandler.removeCallbacksAndMessages(null);

        mySeekbar.setVisibility(View.VISIBLE);
        myPlayButton.setVisibility(View.VISIBLE);
    }
    /**
     * Releases the player and asks the position thread to stop.
     */
    @Override
    protected void onDestroy() {
		super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
    }
    /**
     * The seek bar reference is set to null here as well, so nothing may use mySeekbar after this
     * method runs.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mySeekbar != null) {
            mySeekbar=null;
        }

    }
    private void doCleanUp() {
        stopThread();
        mIsPlaying = false;
    }
    /**
     * Drops any fade or pending hide left from before the pause, so the controls are not hidden
     * right after returning.
     */
    @Override
    protected void onResume(){
        mySeekbar.clearAnimation();
        myPlayButton.clearAnimation();
        mHidePlaybackControlsHandler.removeCallbacksAndMessages(null);
        super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 is the value of RESULT_CANCELED. Only results that also carry data are used; the data
        // holds four parallel string lists for the wrapup.
        if(resultCode == 0 && data != null) {
            this.onAdded(data.getStringArrayListExtra("titles"), data.getStringArrayListExtra("dates"), data.getStringArrayListExtra("urls"), data.getStringArrayListExtra("thumbs"));
        }

    }
    @Override
    protected void onPause(){
        // Playback stops whenever the activity leaves the foreground; it does not resume on its
        // own.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            stopVideoPlayback();
        }
        super.onPause();
    }
	/**
	 * The icon and flag change first, so the UI shows "play" even when the player is missing. Any
	 * exception from pause, for example with a null or released player, is printed and ignored.
	 */
	public void stopVideoPlayback() {
		Log.d("V1", "stopVideoPlayback");
        myPlayButton.setImageResource(R.drawable.ic_media_play);
        mIsPlaying = false;
        try {
            mMediaPlayer.pause();
            stopThread();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * The pause icon is set before the null check, so it changes even when no player exists.
     */
    public void startVideoPlayback() {
        myPlayButton.setImageResource(R.drawable.ic_media_pause);

        if (mMediaPlayer == null || mMediaPlayer.isPlaying()) {
            return;
        }

        // Each branch depends on the seek bar's position. At the end (e.g. progress 5000 of max
        // 5000), the bar resets to 0 and start() restarts a completed player from the beginning. A
        // positive position resumes where playback paused. At 0, the first start also sets the
        // bar's max to the duration, and only this branch sets mIsPlaying.
        if (mySeekbar.getProgress() == mySeekbar.getMax()) {
            mySeekbar.setProgress(0);
            mMediaPlayer.start();
            startThread();
        } else if (mySeekbar.getProgress() > 0) {
            mMediaPlayer.start();
            startThread();
        } else {
			mMediaPlayer.start();
			mySeekbar.setProgress(0);
			mySeekbar.setMax(mMediaPlayer.getDuration());
			startThread();
			mIsPlaying = true;
        }

    }
    /**
     * The Flurry analytics session is opened in onStart and closed in onStop.
     */
    @Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    /**
     * Dual-pane mode applies when the wrapup fragment exists and was inflated from the layout.
     * Otherwise both fragments live in the ViewPager, and its page-change listener does nothing.
     */
    private void setUpFragments() {
		boolean dualPane = ((getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment) != null) && (getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment).isInLayout()));

        mDualPane = dualPane ? true : false;

        if (!mDualPane) {
            // Instantiate a ViewPager and a PagerAdapter.
            this.mPager = (ViewPager) findViewById(R.id.pager);

            this.mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

            this.mPager.setAdapter(this.mPagerAdapter);

            this.mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                }
            });
        }
    }
	/**
	 * Acts only when getWrapup returns an empty, non-null list. Saved entries whose URL contains
	 * "_lesson" are replaced by the current video's desc, date, url and thumbnail; all others are
	 * copied. With nothing saved, only the current video is added.
	 */
	public void tryToAdd() {
		if (this.getWrapup() != null && this.getWrapup().size() ==0) {
			ArrayList<SearchResults> savedList = null;
			savedList = this.loadWrapup();
			if (savedList != null) {
				ArrayList<String> titleList = new ArrayList<String>();
				ArrayList<String> dateList = new ArrayList<String>();
				ArrayList<String> urlList = new ArrayList<String>();
				ArrayList<String> thumbList = new ArrayList<String>();
				SearchResults curLesson;
				for(int i=0; i<savedList.size(); i++ ) {
					curLesson = savedList.get(i);
					if(curLesson.getURL().contains("_lesson")) {
						titleList.add(this.desc);
						dateList.add(this.date);
						urlList.add(this.url);
						// The thumbnail path drops the first character and the last three:
						// "/a/swing.mp4" gives "a/swing." plus "jpg", "a/swing.jpg". If
						// surfaceCreated already switched the path, this yields
						// "a/swing_playback.jpg".
						thumbList.add(this.Encoded_Path.substring(1, this.Encoded_Path.length() -3) + "jpg");
					} else {
						titleList.add(curLesson.getName());
						dateList.add(curLesson.getDate());
						urlList.add(curLesson.getURL());
						String thumb = curLesson.getThumb();
						thumbList.add(thumb);
					}
				}

				this.onAdded(titleList, dateList, urlList, thumbList);
			} else {
				this.onAdded(this.desc, this.date, this.url, this.Encoded_Path.substring(1, this.Encoded_Path.length() -3) + "jpg");
			}
		}

	}
	/**
	 * Parses the JSON list stored under "savedWrapup". It returns null when the key is missing or
	 * empty, or when parsing throws, because every exception is swallowed.
	 */
	public ArrayList<SearchResults> loadWrapup() {
		try {
            Gson gson = new Gson();
            String json = app_preferences.getString("savedWrapup", "");
            if (!json.equals("")) {
                Type type = new TypeToken<ArrayList<SearchResults>>() {}.getType();
                ArrayList<SearchResults> newList = gson.fromJson(json, type);
                for (int i = 0; i < newList.size(); i++) {
                    SearchResults back = newList.get(i);
                }
                return newList;
            }
        }catch (Exception e) {

		}

		return null;
	}
    /**
     * FragmentPagerAdapter tags the fragments it adds with this pattern, so pager pages can be
     * found by tag; page 1 becomes "android:switcher:<pager id>:1".
     */
    private String makeFragmentName(int viewId, int index) {
        return "android:switcher:" + viewId + ":" + index;
    }
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }
    /**
     * A new player is created each time the surface appears. A "_playback.mp4" sibling is
     * preferred when it exists, so "/x/swing.mp4" becomes "/x/swing_playback.mp4", and
     * Encoded_Path keeps the new value.
     */
    @Override
    public void surfaceCreated(SurfaceHolder sh) {
        mMediaPlayer = new MediaPlayer();
        boolean ready = false;
		try {
            File playbackFile = new File(Encoded_Path.substring(0, Encoded_Path.length() -4) + "_playback.mp4");
            if(playbackFile.exists()) {
                Encoded_Path = Encoded_Path.substring(0, Encoded_Path.length() -4) + "_playback.mp4";
            }
			// A setDataSource failure is only logged. The later prepare() then throws, ready stays
			// false, and the player is dropped below.
			mMediaPlayer.setDataSource(Encoded_Path);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mMediaPlayer.setDisplay(sh);

        try {
            mMediaPlayer.prepare();
            ready = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
		// With no prepared player, mMediaPlayer stays null, and startVideoPlayback returns early
		// on every press.
		if (!ready) {
			mMediaPlayer.release();
			mMediaPlayer = null;
			return;
		}
		// The seek bar's range is the duration in milliseconds, so progress values map directly to
		// seekTo positions.
		mySeekbar.setMax(mMediaPlayer.getDuration());
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		mMediaPlayer.setOnSeekCompleteListener(this);
		mMediaPlayer.setOnInfoListener(this);
		realWidth = mMediaPlayer.getVideoWidth();
		realHeight = mMediaPlayer.getVideoHeight();
		// Size Finder
        LinearLayout container = (LinearLayout) findViewById(R.id.preview_video_container_layout);
        videoWidth = mMediaPlayer.getVideoHeight();
        videoHeight = mMediaPlayer.getVideoWidth();
        screenHeight = container.getHeight();
        screenWidth = container.getWidth();

        myVideo.setLayoutParams(this.customVideoLayoutParams(false));

    }
    /**
     * Stops and forgets the position thread and releases the player. The next surfaceCreated
     * builds a fresh player, and the next startThread builds a fresh thread.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        stopThread();
        runner = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
	}
	/**
	 * Fits the video inside the box while keeping its aspect ratio. A 1280x720 video (1.78) in a
	 * 1000x1000 box becomes 1000x562; a 720x1280 video (0.56) becomes 562x1000. The box is the
	 * display in fullscreen and the saved container size otherwise. The view's own params object
	 * is changed and returned.
	 */
	private ViewGroup.LayoutParams customVideoLayoutParams(boolean fullscreen){
		float sourceAspectRatio = (float)realWidth/(float)realHeight;
		int width = fullscreen ? this.getWindowManager().getDefaultDisplay().getWidth() : screenWidth;
		int height = fullscreen ? this.getWindowManager().getDefaultDisplay().getHeight(): screenHeight;
		float screenAspectRatio = (float)width/(float)height;

		ViewGroup.LayoutParams layoutparams = myVideo.getLayoutParams();
		if (sourceAspectRatio > screenAspectRatio) {
			layoutparams.width = width;
			layoutparams.height = (int) (width / sourceAspectRatio);
		} else {
			layoutparams.width = (int) (sourceAspectRatio * height);
			layoutparams.height = height;
		}
		return layoutparams;

	}
	/**
	 * Hides the title, controls and wrapup containers, then sizes the video to the whole display.
	 * The wrapup container is absent from some layouts, hence the null check.
	 */
	public void fullscreenVideo() {
        LinearLayout controls = (LinearLayout) findViewById(R.id.preview_controls_container_layout);
        LinearLayout wrapup = (LinearLayout) findViewById(R.id.preview_wrapup_container_layout);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.title_layout);
        topLayout.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        if (wrapup != null) wrapup.setVisibility(View.GONE);

        myVideo.setLayoutParams(this.customVideoLayoutParams(true));


    }
	/**
	 * Reverses fullscreenVideo: shows the hidden containers again and sizes the video back into
	 * the saved container box.
	 */
	public void scaleVideo() {
        LinearLayout controls = (LinearLayout) findViewById(R.id.preview_controls_container_layout);
        LinearLayout wrapup = (LinearLayout) findViewById(R.id.preview_wrapup_container_layout);
        LinearLayout topLayout = (LinearLayout) findViewById(R.id.title_layout);
        topLayout.setVisibility(View.VISIBLE);
		controls.setVisibility(View.VISIBLE);
        if (wrapup != null) wrapup.setVisibility(View.VISIBLE);
        myVideo.setLayoutParams(this.customVideoLayoutParams(false));
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
	}
	@Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    }

	/**
	 * Starts and then pauses the player right away and seeks to 0. The player is left paused at
	 * the start with the play icon showing, and the seek bar's max is set by the first-start
	 * branch when progress is 0.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
        startVideoPlayback();
        stopVideoPlayback();
        mMediaPlayer.seekTo(0);
    }

	/**
	 * Pinning the bar to its max makes the next startVideoPlayback take the restart branch and
	 * stops the thread from overwriting the position.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
        mySeekbar.setProgress(mySeekbar.getMax());
        stopVideoPlayback();
        scaleVideo();
        showPlaybackControls();

	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	/**
	 * Returning false tells MediaPlayer the error was not handled, so it then calls onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * Synchronized, and a new thread is created only when runner is null, so at most one position
	 * thread is started through here.
	 */
	public synchronized void startThread()
	{
		if (runner==null)
		{
			runner = new PlaybackThread();
			runner.start();
		}
	}
    /**
     * Only sets the stop flag; the thread clears runner itself after its current 100 ms sleep.
     * Until then, startThread sees a non-null runner and starts nothing.
     */
    public synchronized void stopThread()
    {
        if (runner!=null)
        {
			runner.requestStop();
        }
    }
    // SeekBar callbacks
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags move the player. Updates from the position thread arrive with fromUser
        // false and do not seek.
        if(fromUser && mMediaPlayer != null)
        {
            mMediaPlayer.seekTo(progress);
            seekBar.setProgress(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging pauses playback, and releasing the thumb does not resume it.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            stopVideoPlayback();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
    //end SeekBar

    class PlaybackThread extends Thread
    {
        public PlaybackThread(){
        }
		/**
		 * volatile, so the loop sees a stop that another thread writes through requestStop.
		 */
		private volatile boolean stop = false;


		@Override
        public void run(){
            int duration = mMediaPlayer.getDuration();
            int currentPosition = 0;

            while (!stop && mMediaPlayer!=null && currentPosition <= duration) {
                try {
                    Thread.sleep(100);
                    currentPosition=mMediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    return;
                }
                // Updates happen only below the max, so a bar that onCompletion pinned to its end
                // stays there.
                if(mySeekbar.getProgress() < mySeekbar.getMax() ){
                    mySeekbar.setProgress(currentPosition);
                }
            }
			runner = null;
        }

		public synchronized void requestStop() {

			stop = true;
        }

    }
	
    /**
     * The item goes to every wrapup fragment found: the pager's page 1, looked up by tag, and the
     * layout fragment, looked up by id.
     */
    @Override
    public void onAdded(String Title, String Date, String URL, String Thumb) {
		ReviewLessonFragment_Wrapup pagerFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentByTag(this.makeFragmentName(R.id.pager, 1));
		if(pagerFrag != null) {
			pagerFrag.addItem(Title, Date, URL, Thumb);
		}
		ReviewLessonFragment_Wrapup dualFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment);
		if(dualFrag != null) {
			dualFrag.addItem(Title, Date, URL, Thumb);
		}

	}
	/**
	 * Index i across the four parallel lists describes one item, and each wrapup fragment found
	 * receives all of them.
	 */
	@Override
    public void onAdded(ArrayList<String> titles, ArrayList<String> dates, ArrayList<String> urls, ArrayList<String> thumbs) {
        ReviewLessonFragment_Wrapup pagerFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentByTag(this.makeFragmentName(R.id.pager, 1));
        if(pagerFrag != null) {
            pagerFrag.addMultiple(titles, dates, urls, thumbs);
        }
        ReviewLessonFragment_Wrapup dualFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment);
        if(dualFrag != null) {
            dualFrag.addMultiple(titles, dates, urls, thumbs);
        }

    }

    /**
     * In dual-pane mode this looks up the pager-tagged wrapup fragment, otherwise the layout one,
     * and returns its adapter, or null when that fragment is absent.
     */
    public ReviewLessonFragment_Wrapup.MyCustomBaseAdapter getOtherAdapter() {
		if(mDualPane) {
			ReviewLessonFragment_Wrapup lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, 1));
			if(lessonFrag != null) {
				return lessonFrag.adapter;
			}
		}
		else {
			ReviewLessonFragment_Wrapup  lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment);
			if(lessonFrag != null) {
				return lessonFrag.adapter;
			}
		}
		return null;
	}
    public ArrayList<SearchResults> retrieveSwipeWrapup() {
        ReviewLessonFragment_Wrapup lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, 1));
		if(lessonFrag != null) {
			return lessonFrag.getWrapup();
		}
		return null;
	}
    public ArrayList<SearchResults> retrieveDualPaneWrapup() {
        ReviewLessonFragment_Wrapup fragWrapup = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment);
        if(fragWrapup != null) {
            return fragWrapup.getWrapup();
        }
        return null;
    }
    /**
     * Same lookup pattern as getOtherAdapter, but for the controls fragment (pager page 0),
     * returning its description box.
     */
    public EditText getOtherDesc() {
		if(mDualPane) {
			ReviewLessonFragment_Controls lessonFrag = (ReviewLessonFragment_Controls)getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, 0));
			if(lessonFrag != null) {
				return lessonFrag.descBox;
			}
		}
		else {
			ReviewLessonFragment_Controls lessonFrag = (ReviewLessonFragment_Controls)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_controls_fragment);
			if(lessonFrag != null) {
				return lessonFrag.descBox;
			}
		}
		return null;
		
	}
	public CheckBox getOtherCheckbox() {
		if(mDualPane) {
			ReviewLessonFragment_Wrapup lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, 1));
			if(lessonFrag != null) {
				return lessonFrag.remember;
			}
		}
		else {
			ReviewLessonFragment_Wrapup  lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment);
			if(lessonFrag != null) {
				return lessonFrag.remember;
			}
		}
		return null;
		
	}
	/**
	 * Unlike the getOther methods, this picks the fragment that matches the current mode. It saves
	 * the wrapup, passing the fragment's checkbox state.
	 */
	public void handleCheckbox() {
		ReviewLessonFragment_Wrapup lessonFrag;
		if(!mDualPane) {
			lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, 1));
		}
		else {
			lessonFrag = (ReviewLessonFragment_Wrapup)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_wrapup_fragment);			
		}
		if (lessonFrag != null) {
			if(lessonFrag.getCheckbox().isChecked()) {
				lessonFrag.saveWrapup(true);
			}
			else {
				lessonFrag.saveWrapup(false);
			}
		}
	}
	/**
	 * Both lists null, or both non-null and empty, gives null. Otherwise the pager list wins when
	 * it exists, even when it is empty and the layout fragment does not exist.
	 */
	public ArrayList<SearchResults> getWrapup() {
		ArrayList<SearchResults> swipeWrapup = retrieveSwipeWrapup();
		ArrayList<SearchResults> dualWrapup = retrieveDualPaneWrapup();
		if (swipeWrapup == null && dualWrapup == null) {
			return null;
		}
		if (swipeWrapup != null && swipeWrapup.size() == 0 && dualWrapup != null && dualWrapup.size() == 0) {
			return null;
		}
		if (swipeWrapup != null) return swipeWrapup;
		return dualWrapup; 
	}
	
    /**
     * Page 0 is the controls fragment and page 1 the wrapup. getItem is called only when no
     * fragment with that page's tag exists yet.
     */
    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	if (position ==0){
				return new ReviewLessonFragment_Controls();
			}else {
				return new ReviewLessonFragment_Wrapup();
			}
        
        }
        
        /**
         * Returns null until the pager has created that page.
         */
        public Fragment getFragment(int position) {
        	return getSupportFragmentManager().findFragmentByTag(makeFragmentName(R.id.pager, position));
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
    /**
     * When a controls fragment is visible, from the layout or pager page 0, back clicks its
     * discard button instead of finishing; otherwise it falls through to the default behaviour.
     */
    @Override
    public void onBackPressed(){
        ReviewLessonFragment_Controls frag = (ReviewLessonFragment_Controls)getSupportFragmentManager().findFragmentById(R.id.reviewlesson_controls_fragment);
        if(frag != null &&frag.isVisible()) {
            frag.discardButton.performClick();
        }
        else {
            frag = (ReviewLessonFragment_Controls)mPagerAdapter.getFragment(0);
            if(frag != null && frag.isVisible()) {
                ReviewLessonFragment_Wrapup frag1 = (ReviewLessonFragment_Wrapup)mPagerAdapter.getFragment(1);
                frag.discardButton.performClick();
            }
            else {
                super.onBackPressed();
            }
        }
    }
}
