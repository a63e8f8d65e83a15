/*
 * Runs the swing analyzer for one movie or a pair. onCreate reads the intent and preferences,
 * resets the static state that outlives earlier instances, opens the movies through MovieView and
 * wires the controls. Movies, compare mode, controlled movie, trim points, play ranges and the
 * seek bar live in static fields, and onDestroy clears the view references only while this
 * instance still owns them. Step and seek controls stop playback, move the controlled movies
 * within their range, then refresh labels, trim points and the seek bar through afterMove.
 * PlayThread steps frames on its own thread and posts each redraw to the UI thread.
 */
package com.v1.v1golf2.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.libraries.cast.companionlibrary.cast.DataCastManager;
import com.v1.v1golf2.library.DrawObject.Tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The swing analyzer: one movie, or two compared side by side or overlaid (AnalyzeView lays them
 * out), with play, step and seek controls, the drawing tools of Tools_PopUp and the analyzer's
 * trim mode. Frames are decoded by libV1Analysis; seek offsets are thousandths of a movie's
 * duration. A comparison starts from the menu: the swing is remembered in Compare_FirstSwing and
 * the next swing opened from the library is shown beside it.
 */
public class AnalyzeActivity extends BaseFragmentActivity {
	private static final String TAG = "V1";
	private static final int REQUEST_TOOLS = 1;
	/**
	 * The result of the compare offer is not acted on, because onActivityResult returns for any
	 * request code other than REQUEST_TOOLS.
	 */
	private static final int REQUEST_COMPARE = 2;
	/**
	 * Frame period PlayThread aims for, about 30 frames a second.
	 */
	private static final int FRAME_MS = 33;
	/**
	 * Channel on which castImage sends each frame as Base64 JPEG text.
	 */
	private static final String CAST_NAMESPACE = "urn:x-cast:com.v1.v1golf2.analyzer";

	public enum CompareMode {
		kCompareNone, kCompareSxS, kCompareOverlay
	}

	// libV1Analysis
	public static native long openMovie(String path, int orientation, float startOffset);

	public static native void closeMovie(long block);

	public static native float getDuration(long block);

	public static native int getMovieWidth(long block);

	public static native int getMovieHeight(long block);

	public static native int getOutputLinesize(long block);

	public static native int getBitmapBuffer(long block, java.nio.IntBuffer buffer, byte flag);

	public static native float getPosition(long block);

	public static native int seekMovie(long block, int offset, int keyFrameOnly);

	public static native int stepMovie(long block);

	public static native int stepRMovie(long block);

	public static native int stepRMovieTeach(long block, int frames);

	public static native int detectKeyFrame(long block, int offset);

	/**
	 * Static alias of myMovies. onDestroy nulls it only while it still points at this instance's
	 * array, so destroying an older instance leaves a newer one's movies alone.
	 */
	public static MovieView[] movie;
	public static CompareMode nCompareMode = CompareMode.kCompareNone;
	/** The movie the controls act on: 0, 1, or 2 for both. */
	public static int nMovieControl = 0;
	/** 1 while the start and end of the swing are being picked. */
	public static int nTrimMode = 0;
	/**
	 * Trim points in seconds, compared with getPosition and movie[0].duration. They are non-null
	 * only in trim mode, and trackTrimPoint keeps start no later than end.
	 */
	public static Float trimStartPos, trimEndPos;
	/** 1 while the controls are hidden during play. */
	public static int nHiddenPlay = 0;
	public static final Semaphore semaphore2 = new Semaphore(1);
	public static LinearLayout controls, controls2, controls3;
	public static Button mTools, mMenu;
	public static TextView mMenuText;
	public static Tool drawTool = Tool.kToolLine;
	/**
	 * Colour index 0 to 5, set from Tools_PopUp result codes 7 to 12.
	 */
	public static int drawColor = 1;
	/** True while the seek bar is dragged: seeks stop at key frames. */
	public static boolean keyFrameFlag = false;
	/** Frames one step back goes in teach mode. */
	public static int interval = 1;
	public static boolean landscapeFlag = false;
	public static boolean disableTouch = true;
	public static DataCastManager mAnalyzerCastManager;

	private static SeekBar mSeekBar;
	private static AnalyzeView analyzeView;
	/** Play range of each movie, in thousandths of its duration. */
	private static final int[] rangeStart = {0, 0}, rangeEnd = {1000, 1000};

	/**
	 * This instance's own pair, kept apart from the static movie so onDestroy can tell whether it
	 * still owns the shared state.
	 */
	private MovieView[] myMovies;
	private ImageButton playButton;
	private Button trimDone;
	private PlayThread player;
	private boolean teachMode, autoHide;
	private String movieName, firstSwing;
	private int orientation, firstOrientation;
	/**
	 * Key frame each movie last showed during a seek-bar drag; -1 makes the first drag update
	 * always seek.
	 */
	private final int[] lastKey = {-1, -1};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		setContentView(R.layout.analyze);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		// An encoded copy is preferred over the raw path when both extras are present.
		movieName = extras.getString("Encoded_Path");
		if (movieName == null)
			movieName = extras.getString("Path");
		orientation = extras.getInt("TrimOrientation", 0);
		int trimFlag = extras.getInt("TrimFlag", 0);
		setFromSonyApp(extras.getBoolean("fromSonyCamApp", false));

		teachMode = prefs.getBoolean("teachmode", true);
		autoHide = prefs.getBoolean("autohide", false);
		disableTouch = prefs.getBoolean("disabletouch", true);
		landscapeFlag = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mAnalyzerCastManager = DataCastManager.getInstance();

		// The first swing of a comparison, chosen earlier from this screen's menu
		if (savedInstanceState != null) {
			// After a rotation or restore the pair comes from saved state, because the preference
			// was already cleared on the first read.
			firstSwing = savedInstanceState.getString("firstSwing");
			firstOrientation = savedInstanceState.getInt("firstOrientation");
		} else {
			firstSwing = prefs.getString("Compare_FirstSwing", "");
			firstOrientation = prefs.getInt("Compare_FirstOrientation", 0);
			// Clearing right after reading means the comparison is offered once; the next launch
			// opens a single movie.
			if (!firstSwing.equals(""))
				prefs.edit().putString("Compare_FirstSwing", "").commit();
		}
		// Comparing a swing with itself falls back to a single movie.
		if (firstSwing == null || firstSwing.equals("") || firstSwing.equals(movieName))
			firstSwing = null;

		nCompareMode = firstSwing == null ? CompareMode.kCompareNone : CompareMode.kCompareSxS;
		nMovieControl = firstSwing == null ? 0 : 2;
		// Trim mode applies only to a single movie opened with TrimFlag 1, never to a comparison.
		nTrimMode = (firstSwing == null && trimFlag == 1) ? 1 : 0;
		// These statics would otherwise keep values from an earlier instance of the screen.
		nHiddenPlay = 0;
		keyFrameFlag = false;
		drawTool = Tool.kToolLine;
		for (int i = 0; i < 2; i++) {
			rangeStart[i] = 0;
			rangeEnd[i] = 1000;
		}
		// A clip trimmed without re-encoding comes with its range (TrimFlag 2, ForceTrim)
		int self = firstSwing == null ? 0 : 1;
		if (trimFlag == 2 || extras.getBoolean("ForceTrim", false)) {
			// Trim_Start and Trim_Finish are read as thousandths and clamped to 0..1000. An empty
			// or inverted range, such as start 600 and finish 400, falls back to the whole movie.
			rangeStart[self] = Math.max(0, Math.round(extras.getFloat("Trim_Start", 0f)));
			rangeEnd[self] = Math.min(1000, Math.round(extras.getFloat("Trim_Finish", 1000f)));
			if (rangeEnd[self] <= rangeStart[self]) {
				rangeStart[self] = 0;
				rangeEnd[self] = 1000;
			}
		}

		controls = (LinearLayout) findViewById(R.id.controls);
		controls2 = (LinearLayout) findViewById(R.id.controls2);
		controls3 = (LinearLayout) findViewById(R.id.controls3);
		mTools = (Button) findViewById(R.id.tools);
		mMenu = (Button) findViewById(R.id.menu);
		mMenuText = (TextView) findViewById(R.id.menuText);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		playButton = (ImageButton) findViewById(R.id.play);
		trimDone = (Button) findViewById(R.id.trimDone);
		String desc = extras.getString("desc");
		mMenuText.setText(desc == null ? "" : desc);

		analyzeView = new AnalyzeView(this);
		myMovies = new MovieView[2];
		// The static alias is set before the movies open, so static helpers such as offsetOf act
		// on these views.
		movie = myMovies;
		for (int i = 0; i < 2; i++) {
			movie[i] = new MovieView(this);
			movie[i].ordinal = i;
			analyzeView.addView(movie[i]);
		}
		((FrameLayout) findViewById(R.id.analyze_frame)).addView(analyzeView);

		boolean opened;
		if (firstSwing != null) {
			// The && skips the second swing if the first fails to open; either failure ends the
			// activity.
			opened = openMovieView(0, firstSwing, firstOrientation) && openMovieView(1, movieName, orientation);
			movie[0].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			movie[1].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		} else {
			opened = openMovieView(0, movieName, orientation);
			movie[1].setVisibility(View.GONE);
		}
		if (!opened) {
			Toast.makeText(this, getString(R.string.analyze_open_failed), Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps controls from being wired against movies that never opened.
			return;
		}

		if (nTrimMode == 1) {
			// The trim range starts as the whole movie, from 0 to its duration in seconds.
			trimStartPos = 0f;
			trimEndPos = movie[0].duration;
			movie[0].viewDigits.setText(getString(R.string.MovieView1));
			movie[0].updatePosition(false);
			trimDone.setVisibility(View.VISIBLE);
		} else {
			trimStartPos = null;
			trimEndPos = null;
		}

		setUpControls();
		// -1 places the bar where the controlled movie stands after the Seek to rangeStart in
		// openMovieView.
		updateSeekBar(-1);

		// A comparison shows the upgrade offer to unpaid users
		if (firstSwing != null && savedInstanceState == null && !prefs.getBoolean("PaidFlag", false)
				&& ((V1GolfLib) getApplication()).getNonMarketCode() != 2) {
			// Shown only on the first creation, because savedInstanceState is null only then, so a
			// rotation does not offer it again.
			startActivityForResult(new Intent(this, Compare_PopUp.class), REQUEST_COMPARE);
		}
	}

	private boolean openMovieView(int i, String name, int orientation) {
		if (name == null)
			return false;
		// Relative names are resolved through StorageManager; absolute paths are used as they are.
		String path = new File(name).isAbsolute() ? name : StorageManager.getProperFilePath(name);
		if (!movie[i].Open(path, orientation))
			return false;
		// The movie opens at the start of its play range, which onCreate sets before this call.
		movie[i].Seek(rangeStart[i], true);
		movie[i].setOpenImage(false);
		return true;
	}

	private void setUpControls() {
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (player != null)
					stopPlaying();
				else
					startPlaying();
			}
		});
		findViewById(R.id.stepForward).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlaying();
				for (int i : controlled()) {
					movie[i].StepF(false, false);
					// A step past rangeEnd is undone with one step back, so the movie stays on the
					// last frame of its range.
					if (offsetOf(i) > rangeEnd[i])
						movie[i].StepR(false);
				}
				afterMove();
			}
		});
		findViewById(R.id.stepBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlaying();
				for (int i : controlled()) {
					if (teachMode)
						movie[i].StepR_Teach(false);
					else
						movie[i].StepR(false);
					// A step back to before rangeStart snaps to rangeStart.
					if (offsetOf(i) < rangeStart[i])
						movie[i].Seek(rangeStart[i], false);
				}
				afterMove();
			}
		});
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores changes made by updateSeekBar, which would otherwise seek the movies
				// again.
				if (!fromUser)
					return;
				for (int i : controlled()) {
					int offset = offsetFor(i, progress);
					// while dragging, a new frame is shown only when the key frame changes
					if (keyFrameFlag) {
						// While dragging, a seek happens only when the key frame under the bar
						// differs from the last one shown.
						int key = movie[i].DetectKeyFrame(offset);
						if (key == lastKey[i])
							continue;
						lastKey[i] = key;
					}
					movie[i].Seek(offset, false);
				}
				// In trim mode, dragging moves the start or end point being picked.
				trackTrimPoint();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				stopPlaying();
				keyFrameFlag = true;
				// Reset so the first drag update of a new touch always seeks.
				lastKey[0] = lastKey[1] = -1;
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				keyFrameFlag = false;
				// On release, each controlled movie seeks to the final bar position, even if its
				// key frame matched lastKey during the drag.
				for (int i : controlled())
					movie[i].Seek(offsetFor(i, seekBar.getProgress()), false);
				afterMove();
			}
		});
		mTools.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlaying();
				Intent i = new Intent(AnalyzeActivity.this, Tools_PopUp.class);
				// Tells the popup which tool and colour to preselect.
				i.putExtra("selected", toolIndex(drawTool));
				i.putExtra("color_selected", drawColor);
				startActivityForResult(i, REQUEST_TOOLS);
			}
		});
		mMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopPlaying();
				showMenu();
			}
		});
		trimDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				useTrimRange();
			}
		});
	}

	/** The movies the controls act on. */
	private static int[] controlled() {
		if (nMovieControl == 2)
			return new int[] {0, 1};
		return new int[] {nMovieControl};
	}

	private static int offsetFor(int i, int progress) {
		// Maps the bar's 0..1000 onto the movie's range. For example, range 200..600 at progress
		// 500 gives 200 + 500 * 400 / 1000 = 400.
		return rangeStart[i] + progress * (rangeEnd[i] - rangeStart[i]) / 1000;
	}

	/** Where movie i is, in thousandths of its duration. */
	private static int offsetOf(int i) {
		MovieView m = movie[i];
		// A closed or zero-length movie counts as offset 0, which avoids a division by zero.
		if (m.block == 0 || m.duration <= 0)
			return 0;
		// Position in seconds over duration: 1.5 s of a 6 s movie gives 250.
		return Math.round(getPosition(m.block) / m.duration * 1000);
	}

	private void afterMove() {
		for (int i : controlled())
			movie[i].updatePosition(false);
		trackTrimPoint();
		updateSeekBar(-1);
	}

	/** In trim mode the movie's position is the start or end being picked. */
	private void trackTrimPoint() {
		// Only movie 0 is checked, because trim mode is never on during a comparison.
		if (nTrimMode != 1 || movie[0].block == 0)
			return;
		float pos = getPosition(movie[0].block);
		// When getTrimmerPointType() is true the position sets the start, otherwise the end. The
		// clamp keeps start no later than end: moving the start past an end at 3.0 s leaves it at
		// 3.0.
		if (movie[0].getTrimmerPointType())
			trimStartPos = Math.min(pos, trimEndPos);
		else
			trimEndPos = Math.max(pos, trimStartPos);
		movie[0].updatePosition(false);
	}

	/** Leaves trim mode, playing only the picked range from now on. */
	private void useTrimRange() {
		MovieView m = movie[0];
		// With no positive duration, the previous range is kept.
		if (m.duration > 0) {
			// Seconds become thousandths: 1.2 s of a 4 s movie gives 300.
			rangeStart[0] = Math.round(trimStartPos / m.duration * 1000);
			// The end is held at least one above the start, so the range is never empty.
			rangeEnd[0] = Math.max(rangeStart[0] + 1, Math.round(trimEndPos / m.duration * 1000));
		}
		nTrimMode = 0;
		trimDone.setVisibility(View.GONE);
		m.viewDigits.setGravity(Gravity.CENTER);
		m.Seek(rangeStart[0], false);
		updateSeekBar(-1);
	}

	/** Sets the seek bar to a value, or with -1 to where the controlled movie is. */
	public static void updateSeekBar(int value) {
		if (mSeekBar == null || movie == null)
			return;
		if (value < 0) {
			// When both movies are controlled, the bar follows movie 0.
			int i = nMovieControl == 2 ? 0 : nMovieControl;
			if (movie[i] == null || movie[i].block == 0)
				return;
			int span = Math.max(1, rangeEnd[i] - rangeStart[i]);
			// Inverse of offsetFor: range 200..600 at offset 400 gives (400 - 200) * 1000 / 400 =
			// 500. The max(1, …) prevents a division by zero.
			value = (offsetOf(i) - rangeStart[i]) * 1000 / span;
		}
		// Offsets outside the range give values below 0 or above 1000, which are clamped.
		mSeekBar.setProgress(Math.max(0, Math.min(1000, value)));
	}

	public static void setMovieControl(int which) {
		nMovieControl = which;
		// Only in overlay mode is the layout redone when the controlled movie changes.
		if (analyzeView != null && nCompareMode == CompareMode.kCompareOverlay)
			analyzeView.requestLayout();
		updateSeekBar(-1);
	}

	/** Sends what the screen shows to a connected Cast device. */
	public static void castImage() {
		if (mAnalyzerCastManager == null || !mAnalyzerCastManager.isConnected() || movie == null)
			return;
		try {
			Bitmap image;
			// Side by side sends both movies joined into one image; otherwise only the controlled
			// movie is sent, or movie 0 when both are controlled.
			if (nCompareMode == CompareMode.kCompareSxS)
				image = movie[0].compareComposites(movie[0].compositeBitmap(), movie[1].compositeBitmap());
			else
				image = movie[nMovieControl == 2 ? 0 : nMovieControl].compositeBitmap();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// JPEG at quality 80, encoded as Base64 without line breaks so it travels as one text
			// message.
			image.compress(Bitmap.CompressFormat.JPEG, 80, out);
			mAnalyzerCastManager.sendDataMessage(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
					CAST_NAMESPACE);
		} catch (Exception e) {
			Log.d(TAG, "cast failed: " + e.getMessage());
		}
	}

	private static int toolIndex(Tool tool) {
		// Gives the popup's list position for the current tool; Line and any unlisted tool map to
		// 0.
		switch (tool) {
		case kToolCircle:
			return 1;
		case kToolBox:
			return 2;
		case kToolPan:
			return 3;
		case kToolArrow:
			return 4;
		default:
			return 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the tools popup is handled here; the compare offer's result is ignored.
		if (requestCode != REQUEST_TOOLS || movie == null)
			return;
		// Tools_PopUp: 1-6 Line, Circle, Square, Pan/Zoom, Move, Flip; 7-12 the colours
		switch (resultCode) {
		case 1:
			drawTool = Tool.kToolLine;
			break;
		case 2:
			drawTool = Tool.kToolCircle;
			break;
		case 3:
			drawTool = Tool.kToolBox;
			break;
		case 4:
			drawTool = Tool.kToolPan;
			break;
		case 5:
			drawTool = Tool.kToolArrow;
			break;
		case 6:
			// Flip acts on the controlled movies directly instead of choosing a tool.
			for (int i : controlled())
				movie[i].Flip();
			break;
		default:
			// Colour codes 7 to 12 become indexes 0 to 5. Any other code, such as a cancel,
			// changes nothing but still redraws.
			if (resultCode >= 7 && resultCode <= 12)
				drawColor = resultCode - 7;
		}
		// The controlled movies are redrawn after every tools result.
		for (int i : controlled())
			movie[i].drawAllObjects();
	}

	private void showMenu() {
		final List<String> items = new ArrayList<String>();
		items.add(getString(R.string.analyze_undo));
		items.add(getString(R.string.analyze_erase));
		// The third item depends on the mode: Compare alone, Overlay from side by side, and Side
		// by side from overlay.
		if (nCompareMode == CompareMode.kCompareNone)
			items.add(getString(R.string.compare));
		else if (nCompareMode == CompareMode.kCompareSxS)
			items.add(getString(R.string.analyze_overlay));
		else
			items.add(getString(R.string.analyze_side_by_side));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					for (int i : controlled())
						movie[i].undo();
				} else if (which == 1) {
					for (int i : controlled())
						movie[i].erase();
				} else if (nCompareMode == CompareMode.kCompareNone) {
					startCompare();
				} else {
					// Switches between side by side and overlay, then updates both movies'
					// transparency and lays the pair out again.
					nCompareMode = nCompareMode == CompareMode.kCompareSxS ? CompareMode.kCompareOverlay
							: CompareMode.kCompareSxS;
					for (int i = 0; i < 2; i++)
						movie[i].updateAlpha();
					analyzeView.requestLayout();
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	/** Remembers this swing and goes back to the library to pick the second one. */
	private void startCompare() {
		// commit writes synchronously, so the first swing is stored before finish; the next
		// onCreate reads it and then clears it.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("Compare_FirstSwing", movieName)
				.putInt("Compare_FirstOrientation", orientation).commit();
		Toast.makeText(this, getString(R.string.analyze_pick_second), Toast.LENGTH_LONG).show();
		finish();
	}

	private void startPlaying() {
		// Prevents a second thread from running at the same time.
		if (player != null)
			return;
		playButton.setImageResource(R.drawable.ic_media_pause);
		if (autoHide) {
			View[] hide = {controls, controls2, controls3, mTools, mMenu, mMenuText};
			for (View v : hide)
				v.setVisibility(View.INVISIBLE);
			nHiddenPlay = 1;
		}
		player = new PlayThread();
		player.start();
	}

	private void stopPlaying() {
		PlayThread p = player;
		// player is cleared first, so a repeated call returns at once and the play button toggles
		// correctly.
		player = null;
		if (p == null)
			return;
		p.requestStop();
		try {
			// The volatile flag is seen within one frame; the join waits at most a second so the
			// UI thread cannot block longer.
			p.join(1000);
		} catch (InterruptedException e) {
		}
		playButton.setImageResource(R.drawable.ic_media_play);
		// Refreshes labels, trim point and seek bar to the frame where play stopped.
		afterMove();
	}

	/** Steps the controlled movies at about 30 frames a second, looping over their range. */
	private class PlayThread extends Thread {
		private volatile boolean stop = false;
		private final Runnable show = new Runnable() {
			public void run() {
				// Can run after stopPlaying or onDestroy, so it checks stop and movie first.
				if (stop || movie == null)
					return;
				for (int i : controlled()) {
					movie[i].updatePosition(false);
					movie[i].invalidate();
				}
				updateSeekBar(-1);
			}
		};

		void requestStop() {
			stop = true;
		}

		public void run() {
			while (!stop) {
				long t0 = SystemClock.uptimeMillis();
				for (int i : controlled()) {
					// StepF returning 1, or passing rangeEnd, wraps back to rangeStart, so play
					// loops over the range.
					if (movie[i].StepF(true, false) == 1 || offsetOf(i) > rangeEnd[i])
						movie[i].Seek(rangeStart[i], true);
				}
				runOnUiThread(show);
				long wait = FRAME_MS - (SystemClock.uptimeMillis() - t0);
				try {
					// Sleeps for the rest of the 33 ms frame: a 10 ms step waits 23 ms, and a slow
					// step still sleeps 1 ms.
					Thread.sleep(Math.max(1, wait));
				} catch (InterruptedException e) {
					// An interrupt ends the thread.
					return;
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the pair across rotation, because the preference it came from has been cleared.
		outState.putString("firstSwing", firstSwing);
		outState.putInt("firstOrientation", firstOrientation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlaying();
		// Each movie's drawings are saved on every pause, after playback has stopped.
		if (myMovies != null)
			for (MovieView m : myMovies)
				m.saveDraw();
	}

	@Override
	public void onBackPressed() {
		// Back to the Sony camera screen this swing came from
		if (getFromSonyApp()) {
			Intent i = new Intent(this, CaptureVideo4.class);
			// These flags bring back an existing capture screen instead of stacking a new one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.putExtra("fromSonyCamApp", true);
			startActivity(i);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// The thread is stopped before the movies are closed, so it does not step a closed movie.
		stopPlaying();
		if (myMovies != null) {
			for (MovieView m : myMovies)
				m.Close();
			// A newer instance may already own the statics; they are cleared only if they still
			// belong to this one.
			if (movie == myMovies) {
				movie = null;
				mSeekBar = null;
				analyzeView = null;
				controls = controls2 = controls3 = null;
				mTools = mMenu = null;
				mMenuText = null;
			}
		}
		super.onDestroy();
	}
}
