/*
 * Records a voice memo for one swing and keeps it next to the swing's movie. onCreate reads the
 * swing's Path from the content provider to fix the memo file. The button toggles between
 * startRecording and stopRecording, and asks for RECORD_AUDIO first when it is missing.
 * startRecording starts a thread that runs record. That loop copies microphone buffers into the
 * file for as long as the volatile recording flag is set. stopRecording clears the flag and joins
 * the thread, and record's failure path posts its status back to the UI thread.
 */
package com.v1.v1golf2.library;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.v1.v1golf2.library.permissions.RuntimePermissionUtil;
import com.v1.v1golf2.library.util.UriHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Voice memo for one swing, shown over the preview pane (args ViewFeeder, SwingID, AcademyID).
 * It records the microphone with AudioRecord as raw 16-bit mono PCM at 44.1 kHz into
 * "<swing file name>.pcm" in the Generic folder, the file the preview deletes with the swing.
 * Back (handled by the host) closes it; leaving the screen stops a running recording.
 */
public class CaptureAudioFragment extends Fragment {

	/**
	 * At 16-bit mono this is 44100 × 2 = 88200 bytes of PCM per second, so a ten-second memo takes
	 * about 882 KB.
	 */
	static final int SAMPLE_RATE = 44100;
	private static final int AUDIO_PERMISSION_REQUEST = 105;

	Integer ViewFeeder;
	String SwingID, AcademyID;

	private File audioFile;
	/**
	 * Volatile because the UI thread sets and clears it while the recording thread polls it in its
	 * loop; record's finally clears it too after a failure.
	 */
	private volatile boolean recording = false;
	private Thread recordThread;
	private long startTime;

	private TextView statusText;
	private Button recordButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			ViewFeeder = args.getInt("ViewFeeder");
			SwingID = args.getString("SwingID");
			AcademyID = args.getString("AcademyID");
		}
		// Resolved once here, so onCreateView's saved/ready status and every later recording use
		// the same path.
		audioFile = new File(StorageManager.getGenericDirectory(getActivity()) + audioFileName());
	}

	/** The swing's file name with its three-letter extension replaced by "pcm". */
	private String audioFileName() {
		String name = null;
		Cursor c = getActivity().getContentResolver().query(
				Uri.parse("content://" + getActivity().getPackageName() + ".library.db/fetch_swing_swingid/"
						+ Uri.encode(SwingID) + "/" + Uri.encode(AcademyID)), null, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && c.getColumnIndex("Path") >= 0 && c.getString(c.getColumnIndex("Path")) != null) {
				name = UriHelper.getFilename(c.getString(c.getColumnIndex("Path")));
			}
			c.close();
		}
		// No provider row, a null Path, or a name shorter than four characters falls back to the
		// swing id plus ".pcm".
		if (name == null || name.length() < 4) {
			return SwingID + ".pcm";
		}
		// Drops the last three characters and appends "pcm": "123456.mp4" becomes "123456.pcm".
		return name.substring(0, name.length() - 3) + "pcm";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.capture_audio_fragment, container, false);
		statusText = (TextView) view.findViewById(R.id.audio_status);
		recordButton = (Button) view.findViewById(R.id.audio_record);
		statusText.setText(audioFile.exists() ? R.string.audio_saved : R.string.audio_ready);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When permission is missing, nothing starts here; onRequestPermissionsResult
				// starts the recording once the user grants it.
				if (recording) {
					stopRecording();
				} else if (RuntimePermissionUtil.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
					startRecording();
				} else {
					requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, AUDIO_PERMISSION_REQUEST);
				}
			}
		});
		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A denial or an empty result leaves the screen as it was, ready to ask again on the next
		// tap.
		if (requestCode == AUDIO_PERMISSION_REQUEST && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRecording();
		}
	}

	private void startRecording() {
		File dir = audioFile.getParentFile();
		// The folder must exist before FileOutputStream opens the file inside it.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// Set before the thread starts so that record's loop does not exit at once.
		recording = true;
		startTime = SystemClock.elapsedRealtime();
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		});
		recordThread.start();
		statusText.setText(R.string.recording);
		recordButton.setText(R.string.audio_stop);
	}

	/** Runs on the recording thread until stopRecording clears the flag. */
	private void record() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize returns a negative error code when the format is unsupported; the
		// fallback is 88200 bytes, one second of audio.
		if (bufferSize <= 0) {
			bufferSize = SAMPLE_RATE * 2;
		}
		AudioRecord recorder = null;
		FileOutputStream out = null;
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			// Opening the stream truncates any earlier memo for this swing.
			out = new FileOutputStream(audioFile);
			recorder.startRecording();
			byte[] buffer = new byte[bufferSize];
			while (recording) {
				int read = recorder.read(buffer, 0, buffer.length);
				// Negative results are error codes and zero means no data, so neither is written;
				// the loop keeps polling until the flag is cleared.
				if (read > 0) {
					out.write(buffer, 0, read);
				}
			}
		} catch (IOException e) {
			Log.e("V1", "voice memo not written: " + e.getMessage());
			failed();
		} catch (RuntimeException e) {
			Log.e("V1", "voice memo not recorded: " + e.getMessage());
			failed();
		} finally {
			// Clearing the flag here lets the next button tap start a new recording after a
			// failure.
			recording = false;
			if (recorder != null) {
				try {
					// stop throws IllegalStateException when the recorder never started, for
					// example when startRecording itself failed; release must still run.
					recorder.stop();
				} catch (IllegalStateException e) {
				}
				recorder.release();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Drops a memo that got no sound and shows that none was recorded, with Record again. */
	private void failed() {
		// A file that already holds sound from before the error is kept; only an empty one is
		// removed.
		if (audioFile.length() == 0) {
			audioFile.delete();
		}
		// Called on the recording thread, so the views are touched through runOnUiThread, and only
		// while the fragment is still attached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (statusText != null) {
						statusText.setText(R.string.audio_failed);
						recordButton.setText(R.string.audio_record);
					}
				}
			});
		}
	}

	private void stopRecording() {
		recording = false;
		if (recordThread != null) {
			try {
				// Waits for the loop to end and the file to close, so "saved" appears only after
				// the last buffer is written.
				recordThread.join();
			} catch (InterruptedException e) {
			}
			recordThread = null;
		}
		if (statusText != null) {
			// Integer division truncates: 4700 ms of recording shows as "4 s".
			long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
			statusText.setText(getString(R.string.audio_saved) + " (" + seconds + " s)");
			recordButton.setText(R.string.audio_record);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends the recording and closes its file, the same way the Stop button
		// does.
		if (recording) {
			stopRecording();
		}
	}
}
