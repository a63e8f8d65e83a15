/*
 * Shows one decoded video frame with a transparent drawing layer above it, and lets the user pan,
 * zoom, mirror and sketch lines, angles, boxes, circles and freehand strokes on it. Open gets a
 * nonzero block handle from AnalyzeActivity. Each seek or step then has the native side fill
 * bitmapBuffer, which is copied into bitmapImage while AnalyzeActivity.semaphore2 is held.
 * Drawings are DrawObject entries with points normalized to the frame, so drawAllObjects can
 * repaint bitmapDraw after any pan, zoom or flip. Pan and zoom for each screen orientation live in
 * the two-entry pz array, read by dolayout and written by setMyPZ. The drawings and pz entries are
 * saved to a per-movie file by Close and read back by setOpenImage through loadDraw.
 */
package com.v1.v1golf2.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.v1.v1golf2.library.AnalyzeActivity.CompareMode;
import com.v1.v1golf2.library.DrawObject.Tool;
import com.v1.v1golf2.library.util.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * The view is its own gesture listener. onTouchEvent passes every event to the GestureDetector
 * before its own switch runs, so tap and double-tap callbacks run alongside the raw pointer
 * handling that drives drawing, panning and zooming.
 */
public class MovieView extends FrameLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Stored in mActivePointerId and mScalePointerId when no pointer is being tracked; ACTION_UP
     * and ACTION_CANCEL reset the active id to it.
     */
    private static final int INVALID_POINTER_ID = -1;
	private static final String LIB_ART = "libart.so";
	private static final String LIB_ART_D = "libartd.so";
	private static final String LIB_DALVIK = "libdvm.so";
	/**
	 * getCurrentRuntimeValue reads this system property and compares its value with the three
	 * library names above.
	 */
	private static final String SELECT_RUNTIME_PROPERTY = "persist.sys.dalvik.vm.lib";
	static private final boolean DEBUG_CAST = false;
	/**
	 * While true, compareComposites logs the frame width and height of both AnalyzeActivity.movie
	 * entries before it joins them.
	 */
	static boolean DEBUG_CAST_COMPARE = true;
	Bitmap castImage;
	private int W, H;// width and height of the video
	/**
	 * Read from AnalyzeActivity.getOutputLinesize in Open. bitmapImage is created destStride / 4
	 * pixels wide, one ARGB_8888 pixel per 4 bytes, rather than W or H pixels wide.
	 */
	private int destStride;// bytes per output row
	/**
	 * Direct buffer that receives the native frame. Its size is destStride times the row count,
	 * and the row count is W for orientations 1 and 2, H otherwise.
	 */
	private ByteBuffer bitmapBuffer;//
	private Bitmap bitmapImage;
	private Bitmap bitmapDraw;
	/**
	 * Cap on drawObjects. ACTION_UP stores the finished object only while the list holds fewer
	 * entries than this.
	 */
	private int maxDraw = 30;
	/**
	 * Object currently being drawn or moved. It stays outside drawObjects until the finger lifts,
	 * and drawAllObjects paints it after the stored list.
	 */
	private DrawObject drawObject;
	private ArrayList<DrawObject> drawObjects;
	/**
	 * fsize is the view's layout rectangle in parent coordinates. msize is the frame size, with
	 * width and height swapped for orientations 1 and 2. crect is fsize moved to the origin, so it
	 * can be hit-tested with touch coordinates.
	 */
	public RectF fsize, msize, crect;
	private Context myContext;
	public int ordinal = 0;// index of this movie
	/**
	 * startTime is set when a second finger goes down; ACTION_UP compares it against 300 ms to
	 * detect a quick two-finger tap in overlay mode.
	 */
	long startTime = 0, startCastTime = 0;
	/**
	 * Handle returned by AnalyzeActivity.openMovie. Zero means no movie is open, and the frame,
	 * seek and save methods then return early.
	 */
	public long block = 0;
	/**
	 * mLastTouch follows the active pointer and mLastTouch2 the second (scale) pointer, both in
	 * view pixels.
	 */
	private PointF mLastTouch, mLastTouch2;
	/**
	 * Finger distance divided by zoomScale, taken when the second finger lands. Dividing a later
	 * distance by it gives the new zoomScale directly: fingers 200 px apart at zoom 1.5 store
	 * 133.3, and spreading them to 300 px gives 2.25.
	 */
	private float mLastScaleDistance;
	private int mActivePointerId = INVALID_POINTER_ID;
	private int mScalePointerId = INVALID_POINTER_ID;
	/**
	 * Set to true by dolayout once fsize and msize are known; frame and drawing updates are not
	 * sent to a cast session before that.
	 */
	boolean castReady = false;
	/**
	 * Last value read by updatePosition; the trim-mode tap in onTouchEvent compares it with the
	 * trim start and end.
	 */
	float position;
	float duration;
	/**
	 * Set to 0.1 by Open when the path contains ".wmv", otherwise 0.
	 */
	double keyFrame;
	float tempofactor;
	TextView viewDigits;
	View viewFlash;
	String moviePath;
	/**
	 * doubleTap is set by onDoubleTap on the second tap's DOWN. The following UP then does not
	 * store an object, and clears the flag. drewObject is true when the last UP stored an object,
	 * so the tap handlers can undo the dot a tap leaves.
	 */
	private boolean doubleTap = false;
	private boolean drewObject = false;

	/**
	 * Screen pixels per frame pixel. mPosX and mPosY are the frame's offset in frame pixels; both
	 * view matrices translate by mPos * zoomScale.
	 */
	private float zoomScale = 1;
	private float mPosX, mPosY;
	float yoffset;
	/**
	 * Scale at which the whole frame fits inside the view; computed by dolayout and used as the
	 * lower bound for zoomScale.
	 */
	float minzoom;
	private int orientation;
	/**
	 * Horizontal mirror state. When set, normalized x values are stored negated by normalize and
	 * mirrored again by Normal2Draw and actualize.
	 */
	private boolean bFlipped;
	/**
	 * True while the arrow tool holds an object grabbed by its handle; while set, one-finger moves
	 * shift that object instead of drawing.
	 */
	private boolean bMovingObject;
	private ImageView viewDraw, viewImage;
	/**
	 * Static, so both movie instances share it. A gesture whose second finger lands outside this
	 * view sets it so both movies are controlled, and while it is set two-finger moves do not pan
	 * or zoom. Every ACTION_DOWN clears it.
	 */
	private static boolean bTwoMovieTouch;

	/**
	 * Returns true when the digits label contains the MovieView1 string. That is the same test
	 * updatePosition and the trim tap in onTouchEvent use to tell which trim header is shown.
	 */
	public boolean getTrimmerPointType() {
		if (viewDigits.getText().toString().contains(myContext.getString(R.string.MovieView1)))
			return true;
		return false;
	}

	/**
	 * Reads the native position and shows it with two decimals in a six-character field; for
	 * example 3.456 is shown as "  3.46". In trim mode the label shows a header plus the start and
	 * end positions that are not null.
	 */
	public void updatePosition(boolean bSameThread) {

		if (block == 0)
			return;
		position = AnalyzeActivity.getPosition(block);
		// The negated comparison rejects NaN as well as negative positions, and either leaves the
		// label unchanged.
		if (!(position >= 0.0f))
			return;

		if (AnalyzeActivity.nTrimMode == 1) // in trim mode, show the trim positions
		{
			// The MovieView2 header is chosen only when the label does not already show MovieView1
			// and the call comes from another thread. A same-thread call, or a label already
			// showing MovieView1, yields the MovieView1 header.
			if (!viewDigits.getText().toString().contains(myContext.getString(R.string.MovieView1)) && !bSameThread) {
				String para = myContext.getString(R.string.MovieView2);
				if (AnalyzeActivity.trimStartPos != null)
					para = para + "\n" + myContext.getString(R.string.start_position) + String.format("%6.02f",
							AnalyzeActivity.trimStartPos);
				if (AnalyzeActivity.trimEndPos != null)
					para = para + "\n" + myContext.getString(R.string.end_position) + String.format("%6.02f",
							AnalyzeActivity.trimEndPos);
				viewDigits.setText(para);
			} else {
				String para = myContext.getString(R.string.MovieView1);
				if (AnalyzeActivity.trimStartPos != null)
					para = para + "\n" + myContext.getString(R.string.start_position) + String.format("%6.02f",
							AnalyzeActivity.trimStartPos);
				if (AnalyzeActivity.trimEndPos != null)
					para = para + "\n" + myContext.getString(R.string.end_position) + String.format("%6.02f",
							AnalyzeActivity.trimEndPos);
				viewDigits.setText(para);
			}
		} else
			viewDigits.setText(String.format("%6.02f", position));
	}

	/**
	 * Looks up the hidden SystemProperties.get(String, String) by reflection, reads
	 * SELECT_RUNTIME_PROPERTY with "Dalvik" as default, and maps the three known library names to
	 * readable labels. Any other value is returned as it is.
	 */
	private CharSequence getCurrentRuntimeValue() {
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class, String.class);
			if (get == null) {
				return "Dalvik";
			}
			// get is static, so the object passed as the receiver is ignored by Method.invoke.
			String value = (String) get.invoke(systemProperties, SELECT_RUNTIME_PROPERTY, "Dalvik");
			if (LIB_DALVIK.equals(value)) {
				return "Dalvik";
			}
			if (LIB_ART.equals(value)) {
				return "ART";
			}
			if (LIB_ART_D.equals(value)) {
				return "ART debug build";
			}
			return value;
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException ex) {
			// Any reflection failure falls back to the same label as the default.
			return "Dalvik";
		}
	}

	// constructor
	public MovieView(Context context) {
		// Sets up the shared stroke paint, both pan/zoom entries, the two matrices and the child
		// views. No movie is attached until Open runs.
		super(context);
		myContext = context;

		tempofactor = 1.0f;// reset to 1 every time
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(1.5f);
		// Index 0 is the landscape entry and index 1 the portrait entry, matching how dolayout
		// picks pzselect.
		pz = new myPanZoom[2];
		pz[0] = new myPanZoom();
		pz[1] = new myPanZoom();
		matrixDraw = new Matrix();
		matrixImage = new Matrix();

		drawObjects = new ArrayList<DrawObject>();
		// The layout must be inflated and added before the findViewById lookups below can find the
		// four children.
		this.addView(View.inflate(context, R.layout.movie_view, null));
		viewDraw = (ImageView) findViewById(R.id.viewDraw);
		viewImage = (ImageView) findViewById(R.id.viewImage);
		viewDigits = (TextView) findViewById(R.id.viewDigits);
		viewFlash = findViewById(R.id.viewFlash);

		// Adjust the seconds digit text alignment
		if (AnalyzeActivity.nTrimMode == 1)
			viewDigits.setGravity(Gravity.RIGHT);
		else
			viewDigits.setGravity(Gravity.CENTER);
		// Receives every touch from onTouchEvent, which makes the double-tap and single-tap
		// callbacks below fire.
		gesturedecector = new GestureDetector(context, this);
	}

	// open a compressed movie and decompress it
	public boolean Open(String filestring, int orientation) // overloaded
	{
		// Open replaces any movie already held by this view and returns false when the native open
		// or the bitmap allocation fails.
		this.orientation = orientation;

		// Closing first saves the previous movie's drawings and releases its native handle, so
		// each view holds at most one movie.
		Close();
		Log.d("V1", "opening " + filestring);
		// The analysis library has to be loaded before any AnalyzeActivity native movie call
		// below.
		SharedObjects.loadAnalysisSo();

		// The retriever only parses the duration metadata, and the parsed value is discarded.
		// Whether it succeeds or throws, openMovie is called the same way, so the outcome changes
		// only the log output.
		if (android.os.Build.VERSION.SDK_INT >= 10) {
			Log.d("V1", "MovieView: open");
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filestring);
				Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
				Log.d("V1", "MovieView: AnalyzeActivity.openMovie  orient: " + orientation);
				block = AnalyzeActivity.openMovie(filestring, orientation, 0.0f);
				Log.d("V1", String.format("got long ptr: %d", block));
			} catch (Exception ex) {
				Log.d("V1", "" + ex.getMessage());
				block = AnalyzeActivity.openMovie(filestring, orientation, 0.0f);
				Log.d("V1", String.format("got long ptr (ex): %d", block));
			}
		} else {
			Log.d("V1", "in there");
			block = AnalyzeActivity.openMovie(filestring, orientation, 0.0f);
		}
		// Default frame size kept if openMovie returns zero, so later layout math still has a
		// non-null msize.
		msize = new RectF(0, 0, 320, 240); // left top right bottom
		if (block == 0)
			return false;

		keyFrame = 0;

		// The ".wmv" test is a plain substring match on the whole path, not an extension check.
		if (filestring.contains(".wmv"))
		{
			keyFrame = 0.1;
		}
		this.moviePath = filestring;
		duration = AnalyzeActivity.getDuration(block);
		W = AnalyzeActivity.getMovieWidth(block);
		H = AnalyzeActivity.getMovieHeight(block);
		msize = new RectF(0, 0, W, H);

		// Orientations 1 and 2 are shown rotated a quarter turn, so the displayed frame size swaps
		// width and height.
		if (this.orientation == 1 || this.orientation == 2)
			msize = new RectF(0, 0, H, W);
		try {
			// get the destination stride
			destStride = AnalyzeActivity.getOutputLinesize(block);
			Log.d("V1", "linesize is : " + destStride);
			Log.d("V1", "width is : " + W + " height is: " + H);
			Log.d("V1", "linesize / 4 is : " + (destStride / 4));

			// Buffer size is bytes per row times row count; for example a 2560-byte stride over
			// 720 rows gives 1,843,200 bytes.
			if (this.orientation == 1 || this.orientation == 2)
				bitmapBuffer = ByteBuffer.allocateDirect(destStride * W);
			else
				bitmapBuffer = ByteBuffer.allocateDirect(destStride * H);

			IntBuffer temp = bitmapBuffer.asIntBuffer();

			// The array is read from the freshly allocated buffer, so the bitmap only takes its
			// size and config from it. updateImage copies real frames in later.
			int[] pixels = new int[temp.remaining()];

			temp.get(pixels);

			// Width is destStride / 4 pixels; for example a 2560-byte stride gives a
			// 640-pixel-wide bitmap.
			if (this.orientation == 1 || this.orientation == 2)
				bitmapImage = Bitmap.createBitmap(pixels, 0, destStride / 4, destStride / 4, W,
						Bitmap.Config.ARGB_8888);
			else
				bitmapImage = Bitmap.createBitmap(pixels, 0, destStride / 4, destStride / 4, H,
						Bitmap.Config.ARGB_8888);

			// create a mask
			if (this.orientation == 1 || this.orientation == 2)
				bitmapDraw = Bitmap.createBitmap(H, W, Bitmap.Config.ARGB_8888);
			else
				bitmapDraw = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		// catch the out of memory error possibilities
		catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Call after a successful Open. It binds both bitmaps to their views, restores saved drawings
	 * and pan/zoom from the drawing file, repaints the drawing layer and pulls the current frame.
	 */
	public void setOpenImage(boolean bSameThread) {
		try {

			viewImage.setImageBitmap(bitmapImage);
			viewDraw.setImageBitmap(bitmapDraw);

			// settings for a frame layout
			viewDraw.setScaleType(ScaleType.MATRIX);
			viewImage.setScaleType(ScaleType.MATRIX);
			loadDraw();
			drawAllObjects();
			updateImage(bSameThread);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a mutable copy, so callers can draw on it without touching the live frame. Returns
	 * null before Open or after the bitmap is recycled.
	 */
	public Bitmap getBitmapImage() {
		Log.d("V1", "getting bitmap image");
		if (bitmapImage != null && !bitmapImage.isRecycled()) {

			Bitmap bitmapCopy = bitmapImage.copy(bitmapImage.getConfig(), true);
			return bitmapCopy;
		} else
			return null;
	}

	/**
	 * Holds semaphore2 across the native fill and the bitmap copy. drawAllObjects takes the same
	 * semaphore, so the two never work on the bitmaps at the same time.
	 */
	public void updateImage(boolean bSameThread) {

		AnalyzeActivity.semaphore2.acquireUninterruptibly();

		if (block != 0) {
			if (bitmapBuffer != null) {

				// The native call writes the current frame into the buffer through a fresh int
				// view; the final byte argument is passed as 0.
				AnalyzeActivity.getBitmapBuffer(block, bitmapBuffer.asIntBuffer(), (byte) 0);
				if (bitmapImage != null && !bitmapImage.isRecycled()) {
					// A new asIntBuffer view starts at position 0, so the copy reads the whole
					// frame regardless of earlier reads.
					bitmapImage.copyPixelsFromBuffer(bitmapBuffer.asIntBuffer());

					if (Build.VERSION.SDK_INT >= 11
							&& isHardwareAccelerated())
					{
						// speed hack for accelerated android 3.0 devices
						try {
							Canvas c = new Canvas(bitmapImage);
							Path p = new Path();
							c.drawPath(p, mPaint);
						} catch (Exception ex) {
						}
					}
				}
			}
			// Callers passing true get neither the label refresh nor the invalidate from this
			// method.
			if (!bSameThread) {
				updatePosition(bSameThread);
				invalidate();
			}

			if (bitmapImage != null
					&& !bitmapImage.isRecycled()
					&& AnalyzeActivity.mAnalyzerCastManager != null
					&& AnalyzeActivity.mAnalyzerCastManager
							.isConnected() && castReady) {
				if (DEBUG_CAST)
					Log.d("V1", block + "/updateimage calling composite");

				// Both branches store the current time, so startCastTime holds the time of the
				// latest frame seen while a cast session is connected and layout is done.
				if (startCastTime == 0L) {
					startCastTime = System.currentTimeMillis();
				}
				else {
					startCastTime = System.currentTimeMillis();
				}	
			}
		}
		AnalyzeActivity.semaphore2.release();
	}

	/**
	 * Stacks c above s, left-aligned, in a bitmap as wide as the wider input and as tall as both
	 * together. For example, 640x360 over 480x270 gives 640x630, and the area s leaves uncovered
	 * stays transparent.
	 */
	public static Bitmap combineImages(Bitmap c, Bitmap s) {
		Bitmap cs = null;
		int width, height = 0;

		if (c.getWidth() > s.getWidth()) {
			width = c.getWidth();
			height = c.getHeight() + s.getHeight();
		} else {
			width = s.getWidth();
			height = c.getHeight() + s.getHeight();
		}

		cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);

		comboImage.drawBitmap(c, 0, 0, null);
		comboImage.drawBitmap(s, 0, c.getHeight(), null);
		return cs;
	}
	
	/**
	 * Resizes while keeping the aspect ratio: in portrait the width becomes length, in landscape
	 * the height does. For example, 640x480 with length 320 in portrait gives 320x240; the integer
	 * division truncates.
	 */
	public static Bitmap scaleBitmap(Bitmap bt, int length) {
		int width = bt.getWidth();
		int height = bt.getHeight();
		
		Bitmap resizedBT = null;
		if (!AnalyzeActivity.landscapeFlag) {
			resizedBT = resizedBT.createScaledBitmap(bt, length, height*length/width, false);
		}
		else {
			resizedBT = resizedBT.createScaledBitmap(bt, width*length/height, length, false);
		}
		
		return resizedBT;
	}

	/**
	 * Joins two frames for comparison, side by side in landscape and stacked in portrait. The
	 * larger of the pair along the join axis is scaled down to match the other, and bt0's content
	 * always comes first (left or top).
	 */
	public Bitmap compareComposites(Bitmap bt0, Bitmap bt1) {
		if (DEBUG_CAST_COMPARE)	
			Log.d("V1", "AnalyzeActivity.movie[0].bitmapImage.getWidth()=" + AnalyzeActivity.movie[0].bitmapImage.getWidth());
			
		if (DEBUG_CAST_COMPARE)	
			Log.d("V1", "AnalyzeActivity.movie[1].bitmapImage.getWidth()=" + AnalyzeActivity.movie[1].bitmapImage.getWidth());
				
		if (DEBUG_CAST_COMPARE)	
			Log.d("V1", "AnalyzeActivity.movie[0].bitmapImage.getHeight()=" + AnalyzeActivity.movie[0].bitmapImage.getHeight());
					
		if (DEBUG_CAST_COMPARE)	
			Log.d("V1", "AnalyzeActivity.movie[1].bitmapImage.getHeight()=" + AnalyzeActivity.movie[1].bitmapImage.getHeight());
		
		Bitmap resizedBT = null;
		// culprit names the input left unscaled: 1 when bt0 was resized to bt1's size, 0 when bt1
		// was resized to bt0's. It stays -1 when both match.
		int culprit = -1; // does not need scaling
		
		if (AnalyzeActivity.landscapeFlag) {
			if (bt0.getHeight() > bt1.getHeight()) {
				resizedBT = scaleBitmap(bt0, bt1.getHeight());
				culprit = 1;
			} 
			else if (bt1.getHeight() > bt0.getHeight()) {
				resizedBT = scaleBitmap(bt1, bt0.getHeight());
				culprit = 0;
			}
		}
		else {
			if (bt0.getWidth() > bt1.getWidth()) {
				resizedBT = scaleBitmap(bt0, bt1.getWidth());
				culprit = 1;
			} 
			else if (bt1.getWidth() > bt0.getWidth()) {
				resizedBT = scaleBitmap(bt1, bt0.getWidth());
				culprit = 0;
			}
		}
		
		Bitmap combo;
		if (culprit >= 0) {
			if (AnalyzeActivity.landscapeFlag) {
				// Example: in landscape, bt0 720 high and bt1 480 high scales bt0 to 480, so
				// culprit is 1 and the canvas is resized width plus bt1 width by 480 high.
				if (culprit == 0)
					combo = Bitmap.createBitmap(resizedBT.getWidth() + bt0.getWidth(),resizedBT.getHeight(), resizedBT.getConfig());
				else
					combo = Bitmap.createBitmap(resizedBT.getWidth() + bt1.getWidth(),resizedBT.getHeight(), resizedBT.getConfig());
				Canvas canvas = new Canvas(combo);
				
				if (culprit == 0) {
					canvas.drawBitmap(bt0, 0f, 0f, null);
					canvas.drawBitmap(resizedBT, bt0.getWidth(), 0f, null);
				} 
				else {
					canvas.drawBitmap(resizedBT, 0f, 0f, null);
					canvas.drawBitmap(bt1, resizedBT.getWidth(), 0f, null);					
				}
			} else { // portrait
				if (culprit == 0)
					combo = Bitmap.createBitmap(resizedBT.getWidth(),resizedBT.getHeight() + bt0.getHeight(), resizedBT.getConfig());
				else
					combo = Bitmap.createBitmap(resizedBT.getWidth(),resizedBT.getHeight() + bt1.getHeight(), resizedBT.getConfig());
				Canvas canvas = new Canvas(combo);
				
				if (culprit == 0) {
					canvas.drawBitmap(bt0, 0f, 0f, null);
					canvas.drawBitmap(resizedBT, 0f,bt0.getHeight(), null);
				} 
				else {
					canvas.drawBitmap(resizedBT, 0f, 0f, null);
					canvas.drawBitmap(bt1, 0f,resizedBT.getHeight(), null);					
				}
			}
		} else {
			// Sizes along the join axis are equal here, so bt0's dimensions alone set the other
			// side of the canvas.
			if (AnalyzeActivity.landscapeFlag) {
				combo = Bitmap.createBitmap(bt0.getWidth() + bt1.getWidth(),bt0.getHeight(), bt0.getConfig());
				Canvas canvas = new Canvas(combo);
				canvas.drawBitmap(bt0, 0f, 0f, null);
				canvas.drawBitmap(bt1, bt0.getWidth(), 0f, null);				
			} else {
				combo = Bitmap.createBitmap(bt0.getWidth(),bt0.getHeight() + bt1.getHeight(), bt0.getConfig());
				Canvas canvas = new Canvas(combo);					
				canvas.drawBitmap(bt0, 0f, 0f, null);
				canvas.drawBitmap(bt1, 0f, bt0.getHeight(), null);					
			}
		}
		return combo;
	}
	
	/**
	 * Rebuilds castImage from compositeBitmap. In overlay compare mode it also fills the
	 * OverlayCast corners with this movie's on-screen rectangle; in other modes the corner arrays
	 * are not assigned here.
	 */
	public OverlayCast fetchImage() {

		if (DEBUG_CAST)
			Log.d("V1", block + "/fetchimage calling composite");
		
		castImage = compositeBitmap();
		OverlayCast oc = new OverlayCast();

		if (AnalyzeActivity.nCompareMode == CompareMode.kCompareOverlay) { // Overlay
			// pan computation in the overlay mode
			float pinX = (msize.width() - pz[pzselect].pan.x) / (pz[pzselect].pan.x + mPosX);
			pinX *= (fsize.width() / 2);
			pinX += fsize.width() / 2;
			float pinY = (msize.height() - pz[pzselect].pan.y) / (pz[pzselect].pan.y + mPosY);
			pinY *= (fsize.height() / 2);
			pinY += fsize.height() / 2;

			// Both ordinals subtract the same scaled frame width when flipped.
			if (bFlipped) {
				if (ordinal == 0) {
					pinX = (pinX - (msize.width() * zoomScale));
				} else {
					pinX = (pinX - (msize.width() * zoomScale));
				}
			}

			if (pinX > fsize.width()) {
				pinX = fsize.width();
			}
			if (pinY > fsize.height()) {
				pinY = fsize.height();
			}

			oc.topLeft = new float[2];
			oc.bottomRight = new float[2];
			
			// The flipped shift matches the one matrixDraw applies, so the corner lines up with
			// the mirrored frame on screen. Negative values are clamped to 0.
			oc.topLeft[0] = (mPosX*zoomScale - (bFlipped ? msize.width()*zoomScale : 0));
			oc.topLeft[0] = (float) Math.max(0, oc.topLeft[0]);
			oc.topLeft[1] = (mPosY*zoomScale);
			oc.topLeft[1] = (float) Math.max(0, oc.topLeft[1]);
			oc.bottomRight[0] = pinX;
			oc.bottomRight[1] = pinY;			
		}

		return oc;
	}

	/*
	 * NOTES: bitmapImage - full video frame; bitmapDraw - transparent canvas with
	 * the drawings; fsize - screen video dimensions; myZoom - multiplier used to
	 * zoom the original image; msize - original video dimensions; mPosX - the
	 * x-position of the video on screen; pz[pzselect].pan - the point of the video
	 * at the center of the screen
	 */
	public Bitmap compositeBitmap() {

		if (DEBUG_CAST) {
			Log.d("V1", block + "/zoomScale = " + zoomScale);
			Log.d("V1", block + "/minzoom = " + minzoom);
		}

		// Zoom relative to fit-to-view: 1 when the frame just fits, 2 when zoomed in twice as far.
		float myZoom = zoomScale / minzoom;
		
		// create a matrix object
		Matrix matrix = new Matrix();

		// A scale of -1 mirrors the frame about x = 0, and the translate by its width moves it
		// back into 0..width.
		if (bFlipped) {
			matrix.setScale(-1, 1);
			matrix.postTranslate(bitmapImage.getWidth(), 0f);
		}

		Bitmap bmOverlay = Bitmap.createBitmap(bitmapImage.getWidth(),
				bitmapImage.getHeight(), bitmapImage.getConfig());
		Canvas comboImage = new Canvas(bmOverlay);

		comboImage.drawBitmap(bitmapImage, matrix, null);

		// the transparent drawing layer goes on top
		comboImage.drawBitmap(bitmapDraw, 0, 0, null);

		// Before the first layout fsize is null, and the full-size, uncropped composite is
		// returned.
		if (fsize != null) { // zoom the full frame based on zoom value
			Matrix m = new Matrix();
			m.setScale(myZoom, myZoom);

			// For example, a 640x360 composite at myZoom 2 becomes 1280x720.
			Bitmap zoomedOutImage = Bitmap.createBitmap(bmOverlay, 0, 0, bmOverlay.getWidth(),
					bmOverlay.getHeight(), m, true);
			
			bmOverlay.recycle();

			if (DEBUG_CAST) {
				Log.d("V1", block + "/zoomed image width = " + zoomedOutImage.getWidth());
				Log.d("V1", block + "/zoomed image height = " + zoomedOutImage.getHeight());
				Log.d("V1", block + "/myZoom = " + myZoom);
				Log.d("V1", block + "/mPosX = " + mPosX);
				Log.d("V1", block + "/pz[pzselect].pan.x = " + pz[pzselect].pan.x);
				Log.d("V1", block + "/mPosY = " + mPosY);
				Log.d("V1", block + "/pz[pzselect].pan.y = " + pz[pzselect].pan.y);
				Log.d("V1", block + "/centerXholder = " + Math.abs(pz[pzselect].pan.x * myZoom));
			}

			float centerX, centerY;

			float myPanX = (pz[pzselect].pan.x == 0 ? 0 : pz[pzselect].pan.x);
			float myPanY = (pz[pzselect].pan.y == 0 ? 0 : pz[pzselect].pan.y);
			
			if (DEBUG_CAST) {
				Log.d("V1", block + "/myPanX = " + myPanX);
				Log.d("V1", block + "/myPanY = " + myPanY);
			}
			
			float leftEdge, rightEdge, topEdge, bottomEdge, midX, midY = 0;

			// The crop window is built around the pan centre in zoomed pixels: the far edge is
			// placed as far past centerX as the near edge lies before it.
			if (bFlipped) {
				if (((mPosX / 2) > Math.abs(myPanX))) {
					centerX = Math.abs(myPanX * myZoom);
					centerX = zoomedOutImage.getWidth() - centerX;
					midX = (float) (zoomedOutImage.getWidth() - Math.abs(mPosX) * myZoom);
					leftEdge = zoomedOutImage.getWidth();
					rightEdge = (float) midX;
				} else {
					centerX = (zoomedOutImage.getWidth() - Math.abs(myPanX * myZoom));
					midX = (float) (zoomedOutImage.getWidth() - Math.abs(mPosX) * myZoom);
					leftEdge = (centerX - midX) + centerX;
					rightEdge = (float) midX;
				}
			} else {
				// Example: mPosX -100, myZoom 2 and pan.x 400 give midX 200, centerX 800, leftEdge
				// 1400 and rightEdge 200. The swap below turns this into the window 200..1400.
				if (mPosX < 0) {
					midX = (float) (Math.abs(mPosX) * myZoom);
					centerX = (myPanX * myZoom);
					leftEdge = (centerX - midX) + centerX;
					rightEdge = midX;
				} else if (mPosX > 0) {
					centerX = myPanX * myZoom;
					rightEdge = (float) (mPosX * myZoom) + centerX + centerX;
					leftEdge = 0;
				} else {
					centerX = myPanX * myZoom;
					rightEdge = (float) (mPosX * myZoom) + centerX + centerX;
					leftEdge = 0;
				}
			}

			if (mPosY < 0) {
				midY = (float) (Math.abs(mPosY) * myZoom);
				centerY = myPanY * myZoom;
				bottomEdge = (centerY - midY) + centerY;
				topEdge = midY;
			} else if (mPosY > 0) {
				centerY = myPanY * myZoom;
				bottomEdge = (float) (mPosY * myZoom) + centerY + centerY;
				topEdge = 0;
			} else {
				centerY = myPanY * myZoom;
				bottomEdge = (float) (mPosY * myZoom) + centerY + centerY;
				topEdge = 0;
			}

			// Guarantees a positive width for createBitmap whichever branch produced the edges.
			if (!(rightEdge > leftEdge)) {
				float swap = leftEdge;
				leftEdge = rightEdge;
				rightEdge = swap;
			}

			// Clamps the window to the zoomed image, because createBitmap throws for a region
			// outside its source.
			topEdge = topEdge < 0 ? 0 : topEdge;
			leftEdge = leftEdge < 0 ? 0 : leftEdge;
			rightEdge = rightEdge > zoomedOutImage.getWidth() ? zoomedOutImage.getWidth() : rightEdge;
			bottomEdge = bottomEdge > zoomedOutImage.getHeight() ? zoomedOutImage.getHeight()
					: bottomEdge;

			if (DEBUG_CAST) {
				Log.d("V1", block + "/leftEdge = " + leftEdge);
				Log.d("V1", block + "/centerX = " + centerX);
				Log.d("V1", block + "/rightEdge = " + rightEdge);

				Log.d("V1", block + "/topEdge = " + topEdge);
				Log.d("V1", block + "/centerY = " + centerY);
				Log.d("V1", block + "/bottomEdge = " + bottomEdge);
			}

			// The int casts truncate, so the crop can be one pixel smaller than the float window.
			bmOverlay = Bitmap.createBitmap(zoomedOutImage, (int) leftEdge, (int) topEdge,
					(int) (rightEdge - leftEdge), (int) (bottomEdge - topEdge));
			
			if (zoomedOutImage != null)
				zoomedOutImage.recycle();
		}

		return bmOverlay;
	}
	
	// draws the text centered near the top of a copy of the bitmap
	public Bitmap drawTextToBitmap(Context gContext, Bitmap myImage, String myCustomString) {

		Resources resources = gContext.getResources();
		float scale = resources.getDisplayMetrics().density;

		Bitmap.Config bitmapConfig = myImage.getConfig();

		// set default bitmap config if none
		if (bitmapConfig == null) {
			bitmapConfig = Bitmap.Config.ARGB_8888;
		}

		// resource bitmaps are immutable,
		// so we need to convert it to mutable one
		myImage = myImage.copy(bitmapConfig, true);

		Canvas canvas = new Canvas(myImage);

		Paint paint = new Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// text size in pixels
		paint.setTextSize((int) (14 * scale));
		// text shadow
		paint.setShadowLayer(2f, 0f, 2f, Color.BLACK);

		// draw text to the Canvas center
		Rect bounds = new Rect();
		paint.getTextBounds(myCustomString, 0, myCustomString.length(), bounds);
		int x = (myImage.getWidth() - bounds.width()) / 2;
		int y = (bounds.height()) * 2;

		canvas.drawText(myCustomString, x, y, paint);

		return myImage;
	}

	/**
	 * Does nothing when no movie is open. Otherwise it saves drawings, drops the bitmap and buffer
	 * references and closes the native movie. A saveDraw failure is swallowed, so the native close
	 * still happens.
	 */
	public void Close() {
		if (block != 0) {

			try {
				saveDraw();
			} catch (Exception ex) {
			}
			if (bitmapImage != null) {
				bitmapImage = null;
			}
			if (castImage != null) {
				castImage = null;
			}
			if (bitmapDraw != null) {
				bitmapDraw = null;
			}
			if (bitmapBuffer != null) {
				bitmapBuffer = null;
			}
			Log.d("V1", "Close movie");
			AnalyzeActivity.closeMovie(block);
			// Zeroing block makes saveDraw, Seek, the step methods and updateImage skip their work
			// until the next Open.
			block = 0;
			System.gc();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the full size offered by the parent and gives each layer at least that size, so
		// the image, drawing and flash layers all cover the view.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		viewDigits.setWidth(widthSize);
		viewImage.setMinimumWidth(widthSize);
		viewImage.setMinimumHeight(heightSize);
		viewDraw.setMinimumWidth(widthSize);
		viewDraw.setMinimumHeight(heightSize);
		viewFlash.setMinimumWidth(widthSize);
		viewFlash.setMinimumHeight(heightSize);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Set after super.onMeasure so the full offered size replaces whatever the frame layout
		// measured from its children.
		setMeasuredDimension(widthSize, heightSize);
		viewFlash.measure(widthMeasureSpec, heightMeasureSpec);
		viewDraw.measure(widthMeasureSpec, heightMeasureSpec);
		viewImage.measure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int w = right - left;
		int h = bottom - top;
		super.onLayout(changed, left, top, right, bottom);
		if (AnalyzeActivity.nCompareMode == CompareMode.kCompareOverlay) {
			// In overlay mode the two movies' labels are shifted 50 px in opposite directions, the
			// first to the left and the second to the right.
			int offset = ordinal > 0 ? 50 : -50;
			viewDigits.layout(offset, 0, w + offset, h);
		} else {
			viewDigits.layout(0, 0, w, h);
		}
		// Pan and zoom are recomputed only when the layout bounds change, not on every layout
		// pass.
		if (changed)
			dolayout(left, top, right, bottom);

	}

	// called from onLayout
	void dolayout(int left, int top, int right, int bottom) {

		// left and top are in parent coordinates, so crect below moves the rectangle to the origin
		// to match touch coordinates.
		fsize = new RectF(left, top, right, bottom);

		Log.d("V1", "left=" + left + " right=" + right + " top=" + top + " bottom="
				+ bottom);

		if (fsize != null && msize != null) {
			// crect is fsize moved to the origin
			crect = new RectF(fsize);
			crect.offsetTo(0, 0);

			// compute the default minzoom to fill the screen
			minzoom = fsize.width() / msize.width();

			// if we need to be smaller in the
			// y dimension, then use the y factor
			if (msize.height() * minzoom > fsize.height()) {
				minzoom = fsize.height() / msize.height();
			}
			Log.d("V1", "left=" + left + " right=" + right + " top=" + top
					+ " bottom=" + bottom);
			Log.d("V1", "wh=" + W + "x" + H + " msize=" + msize.width() + "x"
					+ msize.height() + " fsize=" + fsize.width() + "x" + fsize.height()
					+ " mz=" + minzoom);

			// determine which pzselect array is best according to the framesize

			float myZoom;
			castReady = true;
			yoffset = 0.0f;
			// if it is portrait
			if (fsize.width() < fsize.height())
				pzselect = 1;
			else
				pzselect = 0;
			//
			if (msize.width() > msize.height()) {
				if (pzselect == 1) {
					Log.d("V1", "in here 2");
					myZoom = minzoom * 1.85f;
					yoffset = fsize.height() * 0.04f;
				} else {
					Log.d("V1", "in there");
					myZoom = minzoom * 1.05f;
					if (fsize.top > 0.0f)
						yoffset = fsize.height() * 0.10f;
					else
						yoffset = fsize.height() * 0.08f;
				}
			} else {
				if (pzselect == 0)
					myZoom = minzoom * 1.8f;
				else {
					myZoom = minzoom * 1.05f;
					yoffset = fsize.height() * 0.04f;
				}
			}
			if (pz[pzselect].bValid) {
				// The entry stores frame width over visible frame width, so restoring it on a view
				// of another width shows the same part of the frame. For example, a zoom entry of
				// 1 on a 1920-wide view and a 640-wide frame gives zoomScale 3.
				float fFactor = pz[pzselect].zoom / msize.width();
				zoomScale = fsize.width() * fFactor;
				// if this new zoom is actually smaller than our min zoom
				// constrain to min zoom... this should not be necessary, but
				// it protects against user error
				if (zoomScale < minzoom)
					zoomScale = minzoom;
				bFlipped = pz[pzselect].bFlipped;
				// Half the view in frame pixels minus the saved pan places the saved pan point at
				// the view centre; this is the inverse of what setMyPZ stores.
				mPosX = (fsize.width() / zoomScale) / 2;
				mPosX = mPosX - pz[pzselect].pan.x;
				mPosY = (fsize.height() / zoomScale) / 2;
				mPosY = mPosY - pz[pzselect].pan.y;
			} else {
				zoomScale = myZoom;
				// if this new zoom is actually smaller than our min zoom
				// constrain to min zoom... this should not be necessary, but
				// it protects against user error
				if (zoomScale < minzoom)
					zoomScale = minzoom;
				bFlipped = false;
				// Centres the frame: for example, a 1080-wide view at zoom 1.6875 shows 640 frame
				// pixels, and a 640-wide frame then gives mPosX 0.
				mPosX = (fsize.width() / zoomScale) - msize.width();
				mPosX = mPosX / 2;
				mPosY = (fsize.height() / zoomScale) - msize.height();
				mPosY = mPosY / 2;
			}

			// the entry of the other orientation
			int pzother;
			if (fsize.width() < fsize.height())
				pzother = 0;
			else
				pzother = 1;

			// If the other orientation's saved entry has the opposite mirror state, Flip is called
			// so this orientation follows it.
			if (pz[pzother] != null && pz[pzother].bValid
					&& pz[pzother].bFlipped != bFlipped) {
				Flip();
			}

			// set the matrix stuff and scale factors
			try {
				// When flipped, the image matrix mirrors with a negative scale while the draw
				// matrix shifts left by one scaled frame width. Both then cover screen x from
				// (mPosX - width) * zoomScale to mPosX * zoomScale.
				matrixDraw.reset();
				matrixDraw.postScale(zoomScale, zoomScale);
				matrixDraw.postTranslate(mPosX * zoomScale - (bFlipped ? msize.width() * zoomScale : 0), mPosY * zoomScale);
				matrixImage.reset();
				matrixImage.postScale(bFlipped ? -zoomScale : zoomScale, zoomScale);
				matrixImage.postTranslate(mPosX * zoomScale, mPosY * zoomScale);
				Log.d("V1", "load - matrix image post translate x = " + mPosX * zoomScale);
				Log.d("V1", "load - matrix image post translate y = " + mPosY * zoomScale);
				viewDraw.setImageMatrix(matrixDraw);
				viewImage.setImageMatrix(matrixImage);
				viewFlash.setVisibility(View.GONE);
			} catch (Exception ex) {
				Log.e("V1Video", ex.getMessage(), ex);
				ex.printStackTrace();
			}
			Log.d("V1Video", "MovieView: After dolayout");
			// setMyPZ clamps the position into range and stores it into pz[pzselect], so a later
			// save or relayout sees the adjusted values.
			setMyPZ();
			updateAlpha();
			drawAllObjects();
		}
		if (viewFlash != null) {
			viewFlash.setVisibility(View.GONE);
		}
	}

	/**
	 * Overlay mode shows both movies at half opacity (128 of 255), so each shows through the
	 * other; other modes show them fully opaque.
	 */
	public void updateAlpha() {
		if (AnalyzeActivity.nCompareMode == CompareMode.kCompareOverlay) {
			viewImage.setAlpha(128);
			viewDraw.setAlpha(128);
		} else {
			viewImage.setAlpha(255);
			viewDraw.setAlpha(255);
		}
	}

	private Paint mPaint;

	/**
	 * Maps a DrawObject color index to an opaque color. Any index outside 0..5 gives
	 * half-transparent white.
	 */
	public int colorFromIndex(int val) {
		switch (val) {
			case 0:
				return Color.argb(255, 255, 255, 255);
			case 1:
				return Color.argb(255, 255, 0, 0);
			case 2:
				return Color.argb(255, 0, 0, 255);
			case 3:
				return Color.argb(255, 255, 255, 0);
			case 4:
				return Color.argb(255, 0, 255, 0);
			case 5:
				return Color.argb(255, 0, 0, 0);
			default:
				return Color.argb(128, 255, 255, 255);
		}
	}

	/**
	 * Converts a stored point to bitmapDraw pixels. Stored points are unmirrored frame units from
	 * 0 to 1, while the drawing layer is in screen order, so flipped x is drawn at 1 - x. For
	 * example, the frame's right edge (x = 1) is drawn at x 0.
	 */
	PointF Normal2Draw(PointF in) {
		PointF out = new PointF();
		out.x = (bFlipped ? (1 - in.x) : in.x) * msize.width();
		out.y = in.y * msize.height();
		return out;
	}

	/**
	 * Inverse of normalize: returns screen pixels. If msize is null, the exception is swallowed
	 * and the point stays at (0, 0).
	 */
	PointF actualize(PointF in) {
		PointF out = new PointF();
		try {
			float x = bFlipped ? (0 - in.x) : in.x;
			out.x = (((x * msize.width()) + mPosX) * zoomScale);
			out.y = (((in.y * msize.height()) + mPosY) * zoomScale);
		} catch (Exception ex) {
		}
		return out;
	}

	/**
	 * Screen pixels to frame units. Example: zoom 2, mPosX 10, frame width 640, unflipped: screen
	 * x 660 gives 660 / 2 - 10 = 320, and 320 / 640 = 0.5.
	 */
	PointF normalize(PointF in) {
		PointF out = new PointF();
		float x = 0, y = 0;
		try {
			x = ((in.x / zoomScale) - mPosX) / msize.width();
			y = ((in.y / zoomScale) - mPosY) / msize.height();
		} catch (Exception ex) {
		}
		out.x = bFlipped ? (0 - x) : x;
		out.y = y;
		return out;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When play mode has hidden the controls, the first touch slides the panels up and fades
		// the tools in. Their listeners set them visible at the end, and clearing nHiddenPlay
		// makes this happen once.
		if (AnalyzeActivity.nHiddenPlay == 1) {
			Animation anim = new AlphaAnimation(0.f, 1.f);
			anim.setAnimationListener(new KeepShown2());
			anim.setDuration(400);

			TranslateAnimation panel = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0); // slide in from below
			panel.setDuration(400);
			panel.setInterpolator(new LinearInterpolator());
			panel.setAnimationListener(new KeepShown());

			if (AnalyzeActivity.controls != null)
				AnalyzeActivity.controls.startAnimation(panel);

			if (AnalyzeActivity.controls2 != null)
				AnalyzeActivity.controls2.startAnimation(panel);

			if (AnalyzeActivity.controls3 != null)
				AnalyzeActivity.controls3.startAnimation(panel);

			if (AnalyzeActivity.mTools != null)
				AnalyzeActivity.mTools.startAnimation(anim);

			if (AnalyzeActivity.mMenu != null)
				AnalyzeActivity.mMenu.startAnimation(anim);

			if (AnalyzeActivity.mMenuText != null)
				AnalyzeActivity.mMenuText.startAnimation(anim);

			AnalyzeActivity.nHiddenPlay = 0;
		}

		// Feeding the detector first lets onDoubleTap set doubleTap on the second tap's DOWN,
		// before this handler's UP checks it.
		gesturedecector.onTouchEvent(ev);
		final int action = ev.getAction();
		final int actionMasked = action & MotionEvent.ACTION_MASK;

		int pointerIndex, pointerId;
		int scalePointerIndex;
		PointF eventCoord, scaleCoord, pPrev, pCurr, pt, tCenter0, tCenter1;
		float newZoom, zScale, newHandleX, newHandleY, newAX, newAY, hFactorX, hFactorY, newpX, newpY;

		switch (actionMasked) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the second finger starts a pinch or a two-finger shape; third and later
				// fingers are ignored here.
				if (ev.getPointerCount() == 2) {
					startTime = System.currentTimeMillis();
					pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					mLastTouch2 = new PointF(ev.getX(pointerIndex), ev.getY(pointerIndex));
					mScalePointerId = ev.getPointerId(pointerIndex);
					try {
						// A second finger inside this view starts a pinch or a two-point shape.
						// One outside the view falls through to the two-movie control below.
						if (crect.contains(mLastTouch2.x, mLastTouch2.y)) {
							mLastScaleDistance = PointF.length(mLastTouch.x - mLastTouch2.x, mLastTouch.y - mLastTouch2.y) / zoomScale;
							// Turns the freehand stroke begun on DOWN into the current two-point
							// tool, with the second finger as its other end.
							if (drawObject != null && !bMovingObject && AnalyzeActivity.drawTool != Tool.kToolPan
									&& bitmapDraw != null && !bitmapDraw.isRecycled()) {
								drawObject.tool = AnalyzeActivity.drawTool;
								drawObject.npoints = 2;
								drawObject.points[1] = normalize(mLastTouch2);
								drawAllObjects();
							}
							break;
						}

						// second finger on the other movie: control both
						setbTwoMovieTouch(true);
						AnalyzeActivity.movie[1 - ordinal].Flash();
						AnalyzeActivity.setMovieControl(2);

						AnalyzeActivity.movie[1 - ordinal].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						AnalyzeActivity.movie[ordinal].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						Flash();
					} catch (Exception ex) {
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
				// Every new gesture starts on this movie alone.
				setbTwoMovieTouch(false);
				mLastTouch = new PointF(ev.getX(), ev.getY());
				mActivePointerId = ev.getPointerId(0);

				// DOWN with the arrow tool: pick up an object by its handle
				if (AnalyzeActivity.drawTool == Tool.kToolArrow) {
					// compare each object
					for (int i = 0; i < drawObjects.size(); i++) {
						DrawObject dob = drawObjects.get(i);
						// Handles are kept in drawing-layer pixels, so the touch is converted into
						// the same space and matched within 20 of those pixels.
						PointF touchpoint = Normal2Draw(normalize(mLastTouch));
						if (dob.handle != null) {
							PointF handlepoint = dob.handle;
							float smallDistance = (float) Math.sqrt(Math.pow(touchpoint.x - handlepoint.x, 2)
									+ Math.pow(touchpoint.y - handlepoint.y, 2));
							if (smallDistance < 20) {
								// take the object out of the list while it is being moved
								drawObject = drawObjects.remove(i);
								drawAllObjects();
								bMovingObject = true;
								// Returning here skips the non-arrow branch, so no freehand stroke
								// is started.
								return true;
							}
						}
					}
				} else // DOWN, but not arrow tool
				{
					// Every non-arrow DOWN starts a freehand stroke of up to 256 points. A second
					// finger or the shape recognizer on UP may later turn it into another tool.
					drawObject = new DrawObject();
					drawObject.tool = Tool.kToolFree;
					drawObject.color = AnalyzeActivity.drawColor;
					drawObject.points = new PointF[256];
					drawObject.points[0] = normalize(mLastTouch);
					drawObject.npoints = 1;
				}
				break;

			case MotionEvent.ACTION_MOVE:// all moves
				try {
					pointerIndex = ev.findPointerIndex(mActivePointerId);
					eventCoord = new PointF(ev.getX(pointerIndex), ev.getY(pointerIndex));
					// While both movies are being controlled, a two-finger move goes to the
					// one-finger branch and does not pan or zoom.
					if (ev.getPointerCount() == 2 && !isbTwoMovieTouch()) {
						// compute pinch and drag
						scalePointerIndex = ev.findPointerIndex(mScalePointerId);
						try {
							scaleCoord = new PointF(ev.getX(scalePointerIndex), ev.getY(scalePointerIndex));
							if (AnalyzeActivity.drawTool == Tool.kToolPan) {
								// Pans by the movement of the two fingers' midpoint, converted
								// from screen pixels into frame units.
								tCenter0 = new PointF(mLastTouch.x + ((mLastTouch2.x - mLastTouch.x) / 2.0f), mLastTouch.y
										+ ((mLastTouch2.y - mLastTouch.y) / 2.0f));
								tCenter1 = new PointF(eventCoord.x + ((scaleCoord.x - eventCoord.x) / 2.0f), eventCoord.y
										+ ((scaleCoord.y - eventCoord.y) / 2.0f));
								mPosX = (mPosX + ((tCenter1.x - tCenter0.x) / zoomScale));
								mPosY = (mPosY + ((tCenter1.y - tCenter0.y) / zoomScale));

								// new zoom distance
								newZoom = PointF.length(eventCoord.x - scaleCoord.x, eventCoord.y - scaleCoord.y);
								newZoom /= mLastScaleDistance;
								// Zoom is kept between minzoom and three times minzoom.
								newZoom = Math.min(newZoom, minzoom * 3);
								newZoom = Math.max(newZoom, minzoom);

								// Zooms about the midpoint. newAX is the frame fraction under
								// tCenter1, and the new mPosX keeps that frame point at the same
								// screen x after the zoom change. Expanding it gives (newAX *
								// width + mPosX) * oldZoom, the old screen position.
								zScale = newZoom - zoomScale;
								newHandleX = zScale * msize.width();
								newHandleY = zScale * msize.height();

								newAX = ((tCenter1.x / zoomScale) - mPosX) / msize.width();
								hFactorX = newAX * newHandleX;
								newAY = ((tCenter1.y / zoomScale) - mPosY) / msize.height();
								hFactorY = newAY * newHandleY;

								newpX = ((mPosX * zoomScale) - hFactorX) / newZoom;
								mPosX = newpX;
								newpY = ((mPosY * zoomScale) - hFactorY) / newZoom;
								mPosY = newpY;

								// The last touches advance with each move, so panning is
								// incremental. mLastScaleDistance does not change, so zoom stays
								// relative to the pinch start.
								mLastTouch = eventCoord;
								mLastTouch2 = scaleCoord;
								zoomScale = newZoom;
								setMyPZ();
							} else if (drawObject != null && drawObject.tool != Tool.kToolFree && bitmapDraw != null
									&& !bitmapDraw.isRecycled()) {
								// two-finger shape: the fingers are its two points
								drawObject.points[0] = normalize(eventCoord);
								drawObject.points[1] = normalize(scaleCoord);
								drawAllObjects();
							}
						} catch (Exception ex) {
						}
					} else {// one move
						if (drawObject != null) {
							if (bMovingObject)// arrow tool and it is on top of the object
							{
								if (bitmapDraw != null && !bitmapDraw.isRecycled()) {
									// Each point goes to screen pixels, is shifted by the finger
									// delta and goes back, so the move follows the finger at any
									// zoom level.
									for (int i = 0; i < drawObject.npoints; i++) {
										pPrev = actualize(drawObject.points[i]);
										pPrev.x += (eventCoord.x - mLastTouch.x);
										pPrev.y += (eventCoord.y - mLastTouch.y);
										drawObject.points[i] = normalize(pPrev);
									}
									drawAllObjects();
								}
							} else if (drawObject.tool == Tool.kToolFree)
							{
								// Moves beyond the 256-slot array are dropped, but the stroke is
								// still painted.
								if (drawObject.npoints < 256)// at most 256 points
									drawObject.points[drawObject.npoints++] = normalize(eventCoord);

								if (bitmapDraw != null && !bitmapDraw.isRecycled()) {
									// Paints only the current stroke over the existing layer,
									// instead of clearing and repainting every object on each
									// move.
									Canvas comboImage = new Canvas(bitmapDraw);
									drawWithObject(drawObject, comboImage);
								}
							}
						}
					}

					mLastTouch = eventCoord;
				} catch (Exception ex) {
				}

				// The pan tool rebuilds both matrices from the updated zoom and position so the
				// frame and drawings move together.
				if (AnalyzeActivity.drawTool == Tool.kToolPan) {
					// redraw trace
					matrixDraw.reset();
					matrixDraw.postScale(zoomScale, zoomScale);
					matrixDraw.postTranslate(mPosX * zoomScale - (bFlipped ? msize.width() * zoomScale : 0), mPosY * zoomScale);
					matrixImage.reset();
					matrixImage.postScale(bFlipped ? -zoomScale : zoomScale, zoomScale);
					matrixImage.postTranslate(mPosX * zoomScale, mPosY * zoomScale);
					viewDraw.setImageMatrix(matrixDraw);
					viewImage.setImageMatrix(matrixImage);
					break;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (actionMasked == MotionEvent.ACTION_UP) {
					// in trim mode a tap switches between the start and the end position
					if (AnalyzeActivity.nTrimMode == 1) {
						if (viewDigits.getText().toString().contains(myContext.getString(R.string.MovieView1))) {

							// At the start header, a tap switches to the end point when the
							// position is before the trim end. Seek takes thousandths of the
							// duration: an end of 2.5 with a duration of 10 seeks to 250.
							if (position < AnalyzeActivity.trimEndPos) {
								String para = myContext.getString(R.string.MovieView2)
										+ "\n" + myContext.getString(R.string.start_position) + String.format("%6.02f",
												AnalyzeActivity.trimStartPos)
										+ "\n" + myContext.getString(R.string.end_position) + String.format("%6.02f",
												AnalyzeActivity.trimEndPos);
								viewDigits.setText(para);
								Seek(new Float((AnalyzeActivity.trimEndPos / duration) * 1000).intValue(), false); // update the seek bar
								AnalyzeActivity.updateSeekBar(-1);
							} else {
								Toast.makeText(getContext(), myContext.getString(R.string.start_end), Toast.LENGTH_SHORT).show();
							}
						} else {
							// Otherwise a tap switches back to the start point, when the position
							// is after the trim start or still at 0.
							if (position > AnalyzeActivity.trimStartPos || position == 0) {
								String para = myContext.getString(R.string.MovieView1)
										+ "\n" + myContext.getString(R.string.start_position) + String.format("%6.02f",
												AnalyzeActivity.trimStartPos)
										+ "\n" + myContext.getString(R.string.end_position) + String.format("%6.02f",
												AnalyzeActivity.trimEndPos);
								viewDigits.setText(para);
								Seek(new Float((AnalyzeActivity.trimStartPos / duration) * 1000).intValue(), false); // update the seek bar
								AnalyzeActivity.updateSeekBar(-1);
							} else {
								Toast.makeText(getContext(), myContext.getString(R.string.end_start), Toast.LENGTH_SHORT).show();
							}
						}
					}

					// quick two-finger tap in overlay mode selects both movies
					if (startTime != 0 && AnalyzeActivity.nCompareMode == CompareMode.kCompareOverlay
							&& System.currentTimeMillis() - startTime < 300) {
						undo();
						setbTwoMovieTouch(true);
						AnalyzeActivity.movie[1 - ordinal].Flash();
						AnalyzeActivity.setMovieControl(2);
						AnalyzeActivity.movie[1 - ordinal].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						AnalyzeActivity.movie[ordinal].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						Flash();
						startTime = 0;
					}
				}
				// finish the object being drawn
				drewObject = false;
				if (drawObject != null && drawObject.tool == Tool.kToolFree) {
					// A stroke of three points or fewer is dropped rather than stored.
					if (drawObject.npoints > 3) {
						// compare start and end
						pPrev = actualize(drawObject.points[0]);
						pCurr = actualize(drawObject.points[drawObject.npoints - 1]);
						// Ends farther apart than 100 screen pixels mark an open stroke, which is
						// tested as a straight line.
						if (Math.sqrt(Math.pow(pPrev.x - pCurr.x, 2) + Math.pow(pPrev.y - pCurr.y, 2)) > 100)// open stroke: try a straight line
						{
							float ns = drawObject.npoints, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0, ix, iy, sm, ncc;
							for (int i = 0; i < drawObject.npoints; i++) {
								pt = actualize(drawObject.points[i]);
								ix = pt.x;
								sx += ix;
								iy = pt.y;
								sy += iy;
								sxy += ix * iy;
								sxx += Math.pow(ix, 2);
								syy += Math.pow(iy, 2);
							}

							// Least-squares fit y = sm * x + m over the stroke's screen points.
							// ncc below is the absolute correlation coefficient.
							sm = (ns * sxy - sx * sy) / (ns * sxx - (float) Math.pow(sx, 2)); // least-squares slope
							float m = (sy - sx * sm) / ns; // y intercept
							ncc = (float) Math.abs((ns * sxy - sx * sy)
									/ (Math.sqrt(ns * sxx - Math.pow(sx, 2)) * Math.sqrt(ns * syy - Math.pow(sy, 2))));
							int i = 0;
							// every point must be close to the fitted line
							for (i = 0; i < drawObject.npoints; i++) {
								pt = actualize(drawObject.points[i]);
								double dis = Math.abs(sm * pt.x - pt.y + m)
										/ (float) Math.sqrt(Math.pow(sm, 2) + Math.pow(-1, 2));
								if (dis > 15.0f) {
									break;
								}
							}
							// Either a very high correlation or every point being close is enough
							// to turn the stroke into a line.
							if (ncc > 0.99 || i >= drawObject.npoints) {
								float ix1, iy1, ix2, iy2, bi1, bi2, bs, sm2;
								// project the end points onto the fitted line
								ix1 = pPrev.x;
								iy1 = pPrev.y;
								sm2 = -(1.0f / sm);
								bi1 = iy1 - sm2 * ix1; // at beginning of line
								ix2 = pCurr.x;
								iy2 = pCurr.y;
								bi2 = iy2 - sm2 * ix2; // at end of line (get b of y=mx+b)
								bs = m;
								pPrev.x = (ix1 = ((bi1 - bs) / (sm - sm2)));
								pPrev.y = (iy1 = sm2 * ix1 + bi1);
								pCurr.x = (ix2 = ((bi2 - bs) / (sm - sm2)));
								pCurr.y = (iy2 = sm2 * ix2 + bi2);
								drawObject.tool = Tool.kToolLine;
								drawObject.npoints = 2;
								drawObject.points[0] = normalize(pPrev);
								drawObject.points[1] = normalize(pCurr);
							}
						} else // closed stroke: try a circle
						{
							// Closed stroke: the screen bounding box gives the centre and
							// half-extents of a candidate circle.
							float ymin = 10000000, ymax = -1000000, xmin = 10000000, xmax = -10000000;
							for (int i = 0; i < drawObject.npoints; i++) {
								pPrev = actualize(drawObject.points[i]);
								if (pPrev.x < xmin)
									xmin = pPrev.x;
								if (pPrev.y < ymin)
									ymin = pPrev.y;
								if (pPrev.x > xmax)
									xmax = pPrev.x;
								if (pPrev.y > ymax)
									ymax = pPrev.y;
							}

							// estimate the x, y center
							float centerX = xmin + (xmax - xmin) / 2;
							float centerY = ymin + (ymax - ymin) / 2;
							float width = (xmax - xmin) / 2;
							float height = (ymax - ymin) / 2;
							// Radius is the mean of the two half-extents; for example, a 100x80
							// box gives (100 + 80) / 4 = 45.
							float radius = (xmax - xmin + ymax - ymin) / 4;
							if (radius > 10) {
								// The box must be near square: half-extents 50 and 40 differ by
								// 10, which is under 45 / 3 = 15.
								if (Math.abs(width - height) < radius / 3)
								{
									int i;
									for (i = 0; i < drawObject.npoints; i++) {
										pPrev = actualize(drawObject.points[i]);
										float dis = (float) Math.sqrt(Math.pow(pPrev.x - centerX, 2)
												+ Math.pow(pPrev.y - centerY, 2));
										float diff = 1 - (dis / radius);
										// Every point must lie within 30% of the radius from the
										// centre for the stroke to become a circle.
										if (Math.abs(diff) > 0.3) {
											break;
										}
									}

									if (i >= drawObject.npoints) // all points near the radius: circle
									{
										drawObject.tool = Tool.kToolCircle;
										drawObject.npoints = 2;
										// A circle is stored as the top and bottom of its vertical
										// diameter; drawWithObject recovers the centre and radius
										// from these two points.
										drawObject.points[0] = normalize(new PointF(centerX, centerY - radius));
										drawObject.points[1] = normalize(new PointF(centerX, centerY + radius));
									}
								}
							}
						}
					} else {
						drawObject = null;// too short, drop it
					}
				}

				// check to see if we have two handles that are close, if we do then make an angle
				boolean fAngle = true;
				SharedPreferences sf0 = PreferenceManager.getDefaultSharedPreferences(getContext());
				// The "disabledegree" preference turns off joining two lines into an angle.
				if (sf0.getBoolean("disabledegree", false)) {
					fAngle = false;
				}
				if (drawObject != null && fAngle) {
					int ar = drawObjects.size();
					// Only a new line that follows a stored two-point line can form an angle.
					if (ar > 0 && drawObject.tool == Tool.kToolLine) {
						DrawObject d2 = drawObjects.get(ar - 1);
						if (d2.tool == Tool.kToolLine && d2.npoints == 2) { // d2 is the previous line, drawObject the new one
							boolean valid = false;
							for (int i0 = 0; i0 < 2; i0++) { // end of the previous line
								for (int i1 = 0; i1 < 2; i1++)// end of the new line
								{
									PointF p0 = actualize(d2.points[i0]);
									PointF p1 = actualize(drawObject.points[i1]);
									double vscr = Math.sqrt(Math.pow(p0.x - p1.x, 2) + Math.pow(p0.y - p1.y, 2));
									// Ends meeting within 20 screen pixels join the two lines into
									// one three-point angle.
									if (vscr < 20)// ends meet: join into an angle
									{
										// drawWithObject treats points[1] of a three-point line as
										// the vertex, so the shared end is moved into that slot.
										if (i0 == 0) // make the shared point the middle one
										{
											PointF t = d2.points[0];
											d2.points[0] = d2.points[1];
											d2.points[1] = t;
										}
										// Point arrays are created with 256 slots, so index 2 is
										// available to the stored line.
										d2.points[2] = drawObject.points[1 - i1]; // the free end of the new line
										d2.npoints = 3;
										drawObjects.set(ar - 1, d2);

										// The new line becomes part of the angle and is not stored
										// on its own.
										drawObject = null;
										valid = true;
										break;
									}
								}
								if (valid)
									break;
							}
						}
					}
				}

				if (drawObject != null && drawObjects.size() < maxDraw && !doubleTap) {
					Log.d("V1", "adding a draw object");
					drewObject = true;
					drawObjects.add(drawObject);
				}
				bMovingObject = false;
				// The shared paint is reset to its default transfer mode and anti-aliasing before
				// the full repaint.
				mPaint.setXfermode(null);
				mPaint.setAntiAlias(true);
				drawAllObjects();
				drawObject = null;
				doubleTap = false;

				// If the lifted finger was the active one, the other finger takes over. The index
				// choice assumes exactly two fingers, and a failure here is swallowed.
				if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
					pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
					pointerId = ev.getPointerId(pointerIndex);

					if (pointerId == mActivePointerId) {
						int newPointerIndex = pointerIndex == 0 ? 1 : 0;
						try {
							mLastTouch.x = ev.getX(newPointerIndex);
							mLastTouch.y = ev.getY(newPointerIndex);
							mActivePointerId = ev.getPointerId(newPointerIndex);
						} catch (Exception ex) {
						}
					}

					// keep drawing with the remaining finger
					if (AnalyzeActivity.drawTool != Tool.kToolPan) {
						drawObject = new DrawObject();
						drawObject.tool = Tool.kToolFree;
						drawObject.color = AnalyzeActivity.drawColor;
						drawObject.points = new PointF[256];
						drawObject.points[0] = normalize(mLastTouch);
						drawObject.npoints = 1;
					}
				} else {
					mActivePointerId = INVALID_POINTER_ID;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mActivePointerId = INVALID_POINTER_ID;
				break;
		}
		return true;
	}

	/**
	 * Removes the most recently stored drawing and repaints; does nothing on an empty list.
	 */
	public void undo() {
		if (drawObjects.size() > 0) {
			drawObjects.remove(drawObjects.size() - 1);
			drawAllObjects();
		}
	}

	public void erase() {
		drawObjects.clear();
		drawAllObjects();
	}

	/**
	 * Clearing with PorterDuff SRC replaces every pixel with transparent; the default blend mode
	 * would leave old strokes in place. The stored list is painted first, then the live object on
	 * top.
	 */
	public void drawAllObjects() {
		AnalyzeActivity.semaphore2.acquireUninterruptibly();

		if (bitmapDraw != null && !bitmapDraw.isRecycled()) {
			// render all the draw objects
			Canvas comboImage = new Canvas(bitmapDraw);
			comboImage.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
			for (int i = 0; i < drawObjects.size(); i++) {
				drawWithObject(drawObjects.get(i), comboImage);
			}
			if (drawObject != null) {
				drawWithObject(drawObject, comboImage);
			}
			if (AnalyzeActivity.mAnalyzerCastManager != null
					&& AnalyzeActivity.mAnalyzerCastManager
							.isConnected() && castReady) {
				if (DEBUG_CAST)
					Log.d("V1", block + "/drawallobjects calling composite");
				// Notifies the cast path after each repaint, once a session is connected and
				// layout has run.
				AnalyzeActivity.castImage();
			}
			invalidate();
		}
		AnalyzeActivity.semaphore2.release();
	}

	/**
	 * Paints one object in drawing-layer pixels and records its handle, which the arrow tool's
	 * DOWN hit test uses. A handle exists only after its object has been drawn once.
	 */
	public void drawWithObject(DrawObject dob, Canvas c) {
		Paint paint = mPaint;
		Path pData = new Path();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colorFromIndex(dob.color));
		PointF pPrev, pCurr, p01, p02;
		switch (dob.tool) {
			case kToolLine:
				pPrev = Normal2Draw(dob.points[0]);
				pCurr = Normal2Draw(dob.points[1]);
				pData.moveTo(pPrev.x, pPrev.y);
				pData.lineTo(pCurr.x, pCurr.y);

				// Three points form an angle with points[1] as the vertex; the degree label is
				// drawn next to it.
				if (dob.npoints == 3) {
					p01 = Normal2Draw(dob.points[2]);
					pData.lineTo(p01.x, p01.y);

					p01 = Normal2Draw(dob.points[0]);
					pCurr = Normal2Draw(dob.points[1]);
					p02 = Normal2Draw(dob.points[2]);
					dob.handle = pCurr;
					float x0 = p01.x, y0 = p01.y;
					float x1 = pCurr.x, y1 = pCurr.y;
					float x2 = p02.x, y2 = p02.y;
					// a runs from the vertex to the third point, b from the vertex to the first,
					// and cLen is the side opposite the vertex.
					float a = (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
					float b = (float) Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));
					float cLen = (float) Math.sqrt(Math.pow(x0 - x2, 2) + Math.pow(y0 - y2, 2));

					if (a > 0 && b > 0) {
						// angle at the middle point, law of cosines
						float cTheta = (float) Math
								.abs((float) (Math.acos((Math.pow(a, 2) + Math.pow(b, 2) - Math.pow(cLen, 2)) / (2 * a * b))) * 180 / 3.14159265359);

						// Direction of each arm as an angle in 0..2π. The sign flip for y accounts
						// for screen y growing downward.
						float ar2 = (float) (Math.acos((x2 - x1) / a) * (y2 >= y1 ? -1 : 1)) + (float) (y2 >= y1 ? 6.28318530718 : 0);
						float ar1 = (float) (Math.acos((x0 - x1) / b) * (y0 >= y1 ? -1 : 1)) + (float) (y0 >= y1 ? 6.28318530718 : 0);
						// Makes ar1 at least ar2, so af is the sweep from the second arm to the
						// first and ac its bisector. A sweep of π or more uses the bisector on the
						// other side.
						if (ar1 < ar2)
							ar1 += 6.28318530718;
						float af = ar1 - ar2;
						float ac = ar2 + (af / 2);
						if (af >= 3.14159265359) {
							ac = ar2 - (float) (((6.28318530718 - af) / 2));
						}

						float xd = (float) Math.cos(ac), yd = (float) Math.sin(ac);
						// Label text size is one 25th of the frame width, for example 25 px for a
						// 640-wide frame.
						float drad = (float) (Math.floor(msize.width() / 25));
						String szT = ("" + (int) Math.floor(cTheta + 0.5)) + "\u00B0";
						mPaint.setTextSize(drad);
						mPaint.setStyle(Paint.Style.FILL);
						float dw2 = mPaint.measureText(szT) / 2.0f;
						float h = (float) (1.1 * (drad / 2.0f));
						float w = (float) (-xd * (dw2 * 1.1f));
						float hh = (float) (yd * h);
						// Offsets the label from the vertex against the bisector direction and
						// centres it by half its measured width.
						c.drawText(szT, x1 + w - dw2, y1 + hh + (drad / 2.0f), mPaint);
						mPaint.setStyle(Paint.Style.STROKE);
					}
				} else // handle of a line is its middle point
				{
					// A two-point line's handle is its midpoint.
					dob.handle = new PointF((pPrev.x + pCurr.x) / 2, (pPrev.y + pCurr.y) / 2);
				}
				break;
			case kToolBox:
				// The two points are opposite corners, and the box's handle is its centre.
				p01 = Normal2Draw(dob.points[0]);
				p02 = Normal2Draw(dob.points[1]);
				pData.moveTo(p01.x, p01.y);
				pData.lineTo(p01.x, p02.y);
				pData.lineTo(p02.x, p02.y);
				pData.lineTo(p02.x, p01.y);
				pData.lineTo(p01.x, p01.y);

				dob.handle = new PointF((p01.x + p02.x) / 2, (p01.y + p02.y) / 2);
				break;
			case kToolCircle:
				pPrev = Normal2Draw(dob.points[0]);
				pCurr = Normal2Draw(dob.points[1]);

				// The centre is the midpoint of the two stored points and the radius is half their
				// distance.
				float ax = (pPrev.x + pCurr.x) / 2;
				float ar = (pPrev.y + pCurr.y) / 2;
				float rd = (float) Math.sqrt(Math.pow(pPrev.x - pCurr.x, 2) + Math.pow(pPrev.y - pCurr.y, 2)) / 2;
				pData.addCircle(ax, ar, rd, Path.Direction.CW);

				dob.handle = new PointF(ax, ar);
				break;
			case kToolFree:
				pPrev = Normal2Draw(dob.points[0]);
				pData.moveTo(pPrev.x, pPrev.y);

				for (int i = 1; i < dob.npoints; i++) {
					pCurr = Normal2Draw(dob.points[i]);

					float dx = Math.abs(pCurr.x - pPrev.x);
					float dy = Math.abs(pCurr.y - pPrev.y);

					// Points closer than 4 pixels on both axes are skipped. Each kept point ends a
					// quadratic segment at the midpoint to the next, which smooths the stroke.
					if (dx >= 4 || dy >= 4)// skip points that barely moved
					{
						pData.quadTo(pPrev.x, pPrev.y, (pCurr.x + pPrev.x) / 2, (pCurr.y + pPrev.y) / 2);
						pPrev = pCurr;
					}
					// The handle is the point at index npoints / 2 even if that point was skipped.
					// A one-point stroke never sets a handle here.
					if (i == dob.npoints / 2) {
						dob.handle = pCurr;
					}
				}
				break;
			}
			c.drawPath(pData, mPaint);
			// With the arrow tool active, each handle is marked by an 8x8 orange square, except
			// while an object is being moved.
			if ((AnalyzeActivity.drawTool == Tool.kToolArrow) && !bMovingObject) {
				// mark the handle of the object
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(0xFFFF8C00);

				RectF r = null;
				if (dob != null) {
					if (dob.handle != null) {
						r = new RectF(dob.handle.x - 4, dob.handle.y - 4, dob.handle.x + 4, dob.handle.y + 4);
					}
				}
				if (r != null) {
					if (mPaint != null)
						c.drawRect(r, mPaint);
				}
			}
			invalidate();
		}

		/**
		 * offset is in thousandths of the duration, as the trim taps compute it; negative offsets
		 * are ignored. updateCount is 1 when AnalyzeActivity.keyFrameFlag is set.
		 */
		public void Seek(int offset, boolean bSameThread) {
			if (block == 0)
				return;
			if (offset < 0)
				return;
			int updateCount = AnalyzeActivity.keyFrameFlag ? 1 : 0;
			AnalyzeActivity.seekMovie(block, offset, updateCount);
			updateImage(bSameThread);
		}

		/**
		 * Returns 0 with no movie open or for a negative offset; otherwise returns the native
		 * result unchanged.
		 */
		public int DetectKeyFrame(int offset) {
			if (block == 0)
				return 0;
			if (offset < 0)
				return 0;

			return AnalyzeActivity.detectKeyFrame(block, offset);
		}

		/**
		 * Steps one frame forward. A status of 1 with looping seeks back to the start before the
		 * image refresh, and the status is returned to the caller.
		 */
		public int StepF(boolean bSameThread, boolean bLooping) {
			if (block == 0)
				return 0;
			int status = AnalyzeActivity.stepMovie(block);
			if (status == 1) {
				if (bLooping) {
					int updateCount = AnalyzeActivity.keyFrameFlag ? 1 : 0;
					AnalyzeActivity.seekMovie(block, 0, updateCount);
				}
			}
			updateImage(bSameThread);
			return status;
		}

		/**
		 * Steps one frame backward and refreshes the image; does nothing with no movie open.
		 */
		public void StepR(boolean bSameThread) {
			if (block == 0)
				return;
			AnalyzeActivity.stepRMovie(block);
			updateImage(bSameThread);
		}

		/**
		 * Backward step variant that passes AnalyzeActivity.interval to the native call.
		 */
		public void StepR_Teach(boolean bSameThread) {
			if (block == 0)
				return;
			AnalyzeActivity.stepRMovieTeach(block, AnalyzeActivity.interval);
			updateImage(bSameThread);
		}

		public void Flip() {

			try {

				Log.d("V1", "wh=" + W + "x" + H + " msize=" + msize.width() + "x" + msize.height()
						+ " fsize=" + fsize.width() + "x" + fsize.height() + " mz=" + minzoom);
				Log.d("V1", "mPosX=" + mPosX);
				bFlipped = !bFlipped;
				// Calculate matching pan x
				mPosX = (fsize.width() / zoomScale) - mPosX;
				// setMyPZ also saves the new mirror state into the current orientation's entry.
				setMyPZ();

				// set the matrix stuff and scale factors
				matrixDraw.reset();
				matrixDraw.postScale(zoomScale, zoomScale);
				matrixDraw.postTranslate(mPosX * zoomScale - (bFlipped ? msize.width() * zoomScale : 0), mPosY * zoomScale);
				matrixImage.reset();
				matrixImage.postScale(bFlipped ? -zoomScale : zoomScale, zoomScale);
				matrixImage.postTranslate(mPosX * zoomScale, mPosY * zoomScale);
				viewDraw.setImageMatrix(matrixDraw);
				viewImage.setImageMatrix(matrixImage);
				drawAllObjects();
			} catch (Exception ex) {
			}
		}

		// briefly flashes the view
		public void Flash() {
			// Shows the flash layer and fades it from 70% opacity to transparent over 150 ms;
			// fill-after keeps it transparent afterwards.
			Log.d("V1", "FLASH!");

			viewFlash.setVisibility(View.VISIBLE);
			Animation fadeOut = new AlphaAnimation(0.7f, 0);
			fadeOut.setDuration(150);
			fadeOut.setFillAfter(true);
			fadeOut.setFillEnabled(true);
			viewFlash.startAnimation(fadeOut);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Removes the dot the first tap may have stored (drewObject). Unless touch is
			// disabled, one more drawing is then removed.
			doubleTap = true;
			if (drewObject)
				undo();
			Log.d("V1", "on double tap fired");
			if (!AnalyzeActivity.disableTouch) {
				undo();
				drewObject = false;
			}
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		// a single tap selects which movie the controls act on
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap first removes the dot it stored. In compare mode it then picks which
			// movie the controls act on, marking the controlled labels bold: both movies when
			// two-movie touch is set, the other movie in overlay mode, this one side by side.
			Log.d("V1", "on single tap confirmed");
			if (drewObject)
				undo();
			if (AnalyzeActivity.nCompareMode != CompareMode.kCompareNone) { // compare mode
				if (AnalyzeActivity.movie != null) {
					if (isbTwoMovieTouch()) {
						AnalyzeActivity.movie[1 - ordinal].Flash();
						AnalyzeActivity.setMovieControl(2);
						AnalyzeActivity.movie[1 - ordinal].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
						AnalyzeActivity.movie[ordinal].viewDigits.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					} else if (AnalyzeActivity.nCompareMode == CompareMode.kCompareOverlay) { // overlay
						AnalyzeActivity.setMovieControl(1 - ordinal);
						AnalyzeActivity.movie[1 - ordinal].viewDigits.setTypeface(
								Typeface.DEFAULT, Typeface.BOLD);
						AnalyzeActivity.movie[ordinal].viewDigits.setTypeface(
								Typeface.DEFAULT, Typeface.NORMAL);
					} else { // side by side
						AnalyzeActivity.setMovieControl(ordinal);
						AnalyzeActivity.movie[ordinal].viewDigits.setTypeface(
								Typeface.DEFAULT, Typeface.BOLD);
						AnalyzeActivity.movie[1 - ordinal].viewDigits.setTypeface(
								Typeface.DEFAULT, Typeface.NORMAL);
					}
				}
				Flash();
			}
			return false;
		}

		// events from GestureDetector

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		/**
		 * matrixDraw places bitmapDraw and matrixImage places bitmapImage on screen; both are
		 * rebuilt whenever zoom, position or mirroring changes.
		 */
		private Matrix matrixDraw, matrixImage;

		public class myPanZoom {
			public boolean bValid = false;
			public boolean bFlipped = false;
			public float zoom = 1.0f;
			public PointF pan = new PointF();
		}

		public myPanZoom pz[];// one entry for landscape, one for portrait
		/**
		 * Chosen in dolayout: 1 when the view is taller than wide, otherwise 0.
		 */
		public int pzselect;

		/**
		 * Clamps the position so the frame always covers the view centre, then stores zoom and pan
		 * in the current entry. Unflipped, the frame's left edge may not pass the centre and its
		 * right edge may not come before it.
		 */
		public void setMyPZ() {
			if (msize != null) {
				float myZoom = zoomScale;
				// keep the video on screen
				if (bFlipped) {
					mPosX = Math.min(mPosX, msize.width() + (fsize.width() / 2 / myZoom));
					mPosX = Math.max(mPosX, fsize.width() / 2 / myZoom);
				} else {
					mPosX = Math.min(mPosX, fsize.width() / 2 / myZoom);
					mPosX = Math.max(mPosX, -msize.width() + (fsize.width() / 2 / myZoom));
				}
				mPosY = Math.min(mPosY, fsize.height() / 2 / myZoom);
				mPosY = Math.max(mPosY, -msize.height() + (fsize.height() / 2 / myZoom));

				if (pz[pzselect] == null) {
					pz[pzselect] = new myPanZoom();
				}
				pz[pzselect].bValid = true;
				pz[pzselect].bFlipped = bFlipped;
				// Stored as frame width over visible frame width, the form dolayout reads back.
				pz[pzselect].zoom = (msize.width() / (fsize.width() / myZoom));
				// Pan is the frame point under the view centre. Example: a 1080-wide view at zoom
				// 1.6875 with mPosX 0 gives pan.x 320, the middle of a 640 frame.
				pz[pzselect].pan = new PointF((-mPosX) + ((fsize.width() / myZoom) / 2),
						(-mPosY) + ((fsize.height() / myZoom) / 2));
			}
		}

		/**
		 * Reads the file saveDraw writes: a leading tag, then a pan/zoom section and a drawing
		 * section, each after its own tag. If the leading tag does not match, nothing is loaded;
		 * an exception keeps whatever had been read before it.
		 */
		public void loadDraw() {

			try {
				String fn = getDrawFile(moviePath);

				File f = new File(fn);

				if (f.exists()) {
					FileInputStream fin = new FileInputStream(fn);
					ObjectInputStream in = new ObjectInputStream(fin);
					long headVal = 0x56323031L;// "V201"

					if (in.readLong() == headVal) {
						headVal = 0x5A4F4F4DL;// "ZOOM"
						if (in.readLong() == headVal) {
							for (int i = 0; i < 2; i++) {
								pz[i].bValid = in.readBoolean();
								pz[i].zoom = in.readFloat();
								pz[i].pan.x = in.readFloat();
								pz[i].pan.y = in.readFloat();
								pz[i].bFlipped = in.readBoolean();
							}
						}

						headVal = 0x44524157L;// "DRAW"
						if (in.readLong() == headVal) {
							drawObjects.clear();
							short ux, uy;
							long count = in.readLong();
							for (int i = 0; i < (count); i++) {
								DrawObject dob = new DrawObject();
								dob.tool = Tool.values()[in.readInt()];
								dob.color = in.readInt();
								dob.points = new PointF[256];
								dob.npoints = in.readInt();
								for (int j = 0; j < dob.npoints; j++) {
									ux = in.readShort();
									uy = in.readShort();

									// Points are fixed point with 14 fraction bits; for example,
									// 8192 reads as 0.5.
									dob.points[j] = new PointF(ux / 16384.0f, uy / 16384.0f);
								}
								drawObjects.add(dob);
							}
						}
					}
					in.close();
				}
			} catch (Exception ex) {
				Log.d("V1VID", "" + ex.getMessage());
				ex.printStackTrace();
			}
		}

		/**
		 * Writes nothing when no movie is open. Otherwise it writes a leading tag, both pz
		 * entries, and every stored object with its points in fixed point.
		 */
		public void saveDraw() {

			if (block == 0) {
				return;
			}
			String fn = getDrawFile(moviePath);

			try {

				FileOutputStream fos = new FileOutputStream(fn);
				ObjectOutputStream out = new ObjectOutputStream(fos);

				long headVal = 0x56323031L;// "V201"

				out.writeLong(headVal);

				headVal = 0x5A4F4F4DL;// "ZOOM"
				out.writeLong(headVal);
				for (int i = 0; i < 2; i++) {
					out.writeBoolean(pz[i].bValid);
					out.writeFloat(pz[i].zoom);
					out.writeFloat(pz[i].pan.x);
					out.writeFloat(pz[i].pan.y);
					out.writeBoolean(pz[i].bFlipped);
				}
				headVal = 0x44524157L;// "DRAW"
				out.writeLong(headVal);

				short ux, uy;
				long count = drawObjects.size();
				out.writeLong(count);// 8 byte
				for (int i = 0; i < count; i++) {
					DrawObject dob = drawObjects.get(i);
					out.writeInt(dob.tool.ordinal());// 4 byte
					out.writeInt(dob.color);// 4 byte
					out.writeInt(dob.npoints);// 4 byte
					for (int j = 0; j < dob.npoints; j++) {
						// Multiplying by 16384 keeps 14 fraction bits: 0.5 becomes 8192. The short
						// cast wraps values beyond about ±2.
						ux = (short) (dob.points[j].x * 16384);// fixed point x
						uy = (short) (dob.points[j].y * 16384);// fixed point y
						out.writeShort(ux);
						out.writeShort(uy);
					}
				}
				out.close();

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		private GestureDetector gesturedecector;
		public static void setbTwoMovieTouch(boolean bTwoMovieTouch) {
			MovieView.bTwoMovieTouch = bTwoMovieTouch;
		}

		public boolean isbTwoMovieTouch() {
			return bTwoMovieTouch;
		}

	/**
	 * Strips the directory and the last extension and adds ".etc" inside the drawing directory, so
	 * "/a/swing.mp4" maps to "swing.etc" there. A name without a dot makes substring throw.
	 */
	private String getDrawFile( String video) {
		String fullFilename = video.substring(video.lastIndexOf('/') + 1);
		String filename = fullFilename.substring(0, fullFilename.lastIndexOf('.'));
		
		String path = StorageManager.getDrawingDirectory(myContext);
		path += filename + ".etc";
		return path;
	}

		/**
		 * At the end of the slide-in, the control panels are set visible so they stay shown once
		 * the animation finishes.
		 */
		private final class KeepShown implements AnimationListener {
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (AnalyzeActivity.controls != null) {
					AnalyzeActivity.controls.setVisibility(View.VISIBLE);
				}
				if (AnalyzeActivity.controls2 != null) {
					AnalyzeActivity.controls2.setVisibility(View.VISIBLE);
				}
				if (AnalyzeActivity.controls3 != null) {
					AnalyzeActivity.controls3.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		}

		/**
		 * Same as KeepShown for the tool strip, menu and menu text after their fade-in.
		 */
		private final class KeepShown2 implements AnimationListener {
			@Override
			public void onAnimationEnd(Animation arg0) {
				if (AnalyzeActivity.mTools != null) {
					AnalyzeActivity.mTools.setVisibility(View.VISIBLE);
				}
				if (AnalyzeActivity.mMenu != null) {
					AnalyzeActivity.mMenu.setVisibility(View.VISIBLE);
				}
				if (AnalyzeActivity.mMenuText != null) {
					AnalyzeActivity.mMenuText.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		}
	}
