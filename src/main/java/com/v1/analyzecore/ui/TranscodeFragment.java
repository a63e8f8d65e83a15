/*
 * Runs one FFmpeg job and shows its progress. After onViewCreated the fragment hands itself to the
 * listener through onTranscodeFragmentReady, so setListener has to be called before the view is
 * created or that call is lost. The listener then passes a TranscodeBuilder to doTranscode.
 * doTranscode stores the clip length, which the statistics callback (once enabled) uses to turn
 * FFmpeg's output time into a percentage. Every FFmpeg callback is reposted to the main-thread
 * handler before it touches views or the listener.
 */
package com.v1.analyzecore.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.v1.analyzecore.util.TranscodeBuilder;
import com.v1.v1golf2.library.R;

import java.io.File;

/**
 * Shows the progress of one transcode run with FFmpeg. Once its view exists it tells the listener
 * it is ready; the listener then calls doTranscode, and hears the result code and output file
 * on the main thread.
 */
public class TranscodeFragment extends Fragment {
    private static final String TAG = "V1Transcode";

    public interface Listener {
        void onTranscodeFragmentReady(TranscodeFragment fragment);

        void onTranscodeFragmentComplete(int resultCode, File outputFile);
    }

    private Listener listener;
    private ProgressBar progress;
    private TextView status;
    /**
     * Clip length in seconds, -1 until doTranscode sets it; while it is not positive, statistics
     * leave the bar untouched.
     */
    private float duration = -1;
    /**
     * FFmpeg callbacks arrive off the main thread and are reposted here, so views and the listener
     * are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static TranscodeFragment newInstance() {
        return new TranscodeFragment();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transcode_fragment, container, false);
        progress = (ProgressBar) v.findViewById(R.id.transcode_progress);
        status = (TextView) v.findViewById(R.id.transcode_status);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null)
            listener.onTranscodeFragmentReady(this);
    }

    /** Progress bar follows ffmpeg's output time against the length of the clip. */
    public void enableStatisticsCallback() {
        Config.enableStatisticsCallback(s -> handler.post(() -> {
            if (progress != null && duration > 0) {
                progress.setIndeterminate(false);
                // The statistics time is in milliseconds, so time / (seconds * 10) is a
                // percentage: 4500 ms into a 9 s clip gives 4500 / 90 = 50. The result is capped
                // at 100.
                progress.setProgress((int) Math.min(100, s.getTime() / (duration * 10)));
            }
        }));
    }

    public void enableLogCallback() {
        Config.enableLogCallback(m -> Log.d(TAG, m.getText()));
    }

    public void doTranscode(TranscodeBuilder builder) {
        // The output file is fixed before the asynchronous run starts, so the completion callback
        // reports the file this run writes.
        final File out = new File(builder.getOutFile());
        // -1 when the builder has no trim end, which keeps the bar where it is for the whole run.
        duration = builder.getDuration();
        if (status != null)
            status.setText(R.string.transcode_working);
        // executeAsync returns at once; FFmpeg's return code rc is passed on unchanged, together
        // with the output file, on the main thread.
        FFmpeg.executeAsync(builder.build(), (id, rc) -> handler.post(() -> {
            if (listener != null)
                listener.onTranscodeFragmentComplete(rc, out);
        }));
    }
}
