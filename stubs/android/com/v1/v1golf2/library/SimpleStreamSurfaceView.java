package com.v1.v1golf2.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the Sony Camera Remote API sample's SimpleStreamSurfaceView, which is not
 * published in any registry: reads the camera's liveview, an HTTP stream of packets, and draws
 * each JPEG frame, scaled to fit, on the surface.
 *
 * A packet is an 8-byte common header (0xFF, payload type, 2-byte sequence number, 4-byte time
 * stamp), a 128-byte payload header (start code 0x24 0x35 0x68 0x79, 3-byte data size, 1-byte
 * padding size, the rest reserved), the data, then the padding. Payload type 0x01 is a JPEG
 * frame; other types (frame information) are skipped.
 */
public class SimpleStreamSurfaceView extends SurfaceView {

    private static final String TAG = SimpleStreamSurfaceView.class.getSimpleName();
    private static final int COMMON_HEADER_SIZE = 8;
    private static final int PAYLOAD_HEADER_SIZE = 128;
    private static final int PAYLOAD_TYPE_IMAGE = 0x01;
    private static final int TIMEOUT = 10000;

    /** Told when the stream cannot be opened or breaks off. */
    public interface StreamErrorListener {
        enum StreamErrorReason {
            IO_EXCEPTION, OPEN_ERROR,
        }

        void onError(StreamErrorReason reason);
    }

    private volatile boolean mWhileFetching = false;
    private volatile HttpURLConnection mConnection;
    private int mRun = 0;
    private final Rect mFrameRect = new Rect();

    public SimpleStreamSurfaceView(Context context) {
        super(context);
    }

    public SimpleStreamSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isStarted() {
        return mWhileFetching;
    }

    /** Opens the liveview URL and draws its frames until stop(); false if already started. */
    public synchronized boolean start(final String streamUrl, final StreamErrorListener listener) {
        if (mWhileFetching) {
            Log.w(TAG, "start() already started.");
            return false;
        }
        mWhileFetching = true;
        // A reader left over from before a stop() ends when it sees a newer run.
        final int run = ++mRun;
        new Thread() {
            @Override
            public void run() {
                StreamErrorListener.StreamErrorReason failure = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(streamUrl).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    synchronized (SimpleStreamSurfaceView.this) {
                        if (run == mRun) {
                            mConnection = connection;
                        }
                    }
                    InputStream in;
                    try {
                        in = connection.getInputStream();
                    } catch (IOException e) {
                        Log.w(TAG, "liveview open: " + e.getMessage());
                        failure = StreamErrorListener.StreamErrorReason.OPEN_ERROR;
                        in = null;
                    }
                    while (in != null && isCurrent(run)) {
                        byte[] jpeg = readFrame(in);
                        if (jpeg != null && isCurrent(run)) {
                            drawFrame(jpeg);
                        }
                    }
                } catch (IOException e) {
                    // stop() disconnects the stream, which ends a read with an IOException too.
                    if (isCurrent(run)) {
                        Log.w(TAG, "liveview read: " + e.getMessage());
                        failure = StreamErrorListener.StreamErrorReason.IO_EXCEPTION;
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    synchronized (SimpleStreamSurfaceView.this) {
                        if (run == mRun) {
                            mConnection = null;
                            mWhileFetching = false;
                        }
                    }
                }
                if (failure != null && listener != null) {
                    listener.onError(failure);
                }
            }
        }.start();
        return true;
    }

    private synchronized boolean isCurrent(int run) {
        return mWhileFetching && run == mRun;
    }

    public synchronized void stop() {
        mWhileFetching = false;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            new Thread() {
                @Override
                public void run() {
                    connection.disconnect();
                }
            }.start();
        }
    }

    // One packet; returns its JPEG data, or null for a packet of another payload type.
    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] common = readFully(in, COMMON_HEADER_SIZE);
        if ((common[0] & 0xff) != 0xff) {
            throw new IOException("liveview: bad common header");
        }
        int payloadType = common[1] & 0xff;
        byte[] payload = readFully(in, PAYLOAD_HEADER_SIZE);
        if ((payload[0] & 0xff) != 0x24 || (payload[1] & 0xff) != 0x35
                || (payload[2] & 0xff) != 0x68 || (payload[3] & 0xff) != 0x79) {
            throw new IOException("liveview: bad payload header");
        }
        int dataSize = ((payload[4] & 0xff) << 16) | ((payload[5] & 0xff) << 8) | (payload[6] & 0xff);
        int paddingSize = payload[7] & 0xff;
        byte[] data = readFully(in, dataSize);
        readFully(in, paddingSize);
        return payloadType == PAYLOAD_TYPE_IMAGE ? data : null;
    }

    private static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] buffer = new byte[size];
        int offset = 0;
        while (offset < size) {
            int count = in.read(buffer, offset, size - offset);
            if (count < 0) {
                throw new EOFException("liveview: stream ended");
            }
            offset += count;
        }
        return buffer;
    }

    private void drawFrame(byte[] jpeg) {
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (frame == null) {
            return;
        }
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            // No surface yet (or any more): the frame is dropped.
            frame.recycle();
            return;
        }
        try {
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
            int w = (int) (frame.getWidth() * scale);
            int h = (int) (frame.getHeight() * scale);
            mFrameRect.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(frame, null, mFrameRect, null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
            frame.recycle();
        }
    }
}
