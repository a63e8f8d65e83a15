/*
 * Shows a watch screen with one record button, sends a start message to connected devices when it
 * is tapped, and changes the button icon in response to messages it receives. The GoogleApiClient
 * is connected in onCreate and onStart. onConnected registers this activity as a message listener
 * and sets isConnected, and taps are ignored until that flag is set. onStop clears the flag,
 * removes the listener and disconnects. A tap runs sendStartMessage on a background task.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

public class WatchActivity extends Activity implements
    MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks {

  GoogleApiClient mGoogleApiClient;
  private ImageButton mButton;
  /**
   * Set by each send callback, so when there are several nodes it keeps the node whose callback
   * ran last.
   */
  private Node peerNode;
  Node node;
  /**
   * True only from onConnected until onStop.
   */
  private boolean isConnected = false;
  public static final String START_ACTIVITY_PATH = "/start/MainActivity";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    mGoogleApiClient = new GoogleApiClient.Builder(this)
    .addConnectionCallbacks(this)
    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

      @Override
      public void onConnectionFailed(final ConnectionResult result) {
        Log.d("V1", "onConnectionFailed: " + result);

      }
    }).addApi(Wearable.API).build();
    // Connection is started here, and again in onStart after onStop has disconnected it.
    mGoogleApiClient.connect();
    final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
    // The button is inside the stub's inflated layout, so mButton stays null until this callback
    // runs.
    stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
      @Override
      public void onLayoutInflated(final WatchViewStub stub) {
        Log.d("V1", "layout inflated");
        mButton = (ImageButton) stub.findViewById(R.id.text);
        mButton.setImageDrawable(getResources().getDrawable(
            R.drawable.btn_ic_video_record));
        mButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(final View v) {
            Log.d("V1", "clicked button");
            // A tap made while disconnected is dropped and is not queued for later.
            if (isConnected) {
              // The node lookup blocks, so it runs off the UI thread
              new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(final Void... params) {
                  sendStartMessage();
                  return null;
                }

              }.execute();
            }

          }
        });
      }
    });

  }

  private void sendStartMessage() {
    Log.d("V1", "send start messge");
    // await() blocks until the node list arrives, which is why this method must run off the main
    // thread.
    final NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(
        mGoogleApiClient).await();
    // Every connected node gets its own message. If no nodes are connected, nothing is sent and no
    // callback runs.
    for (final Node node : nodes.getNodes()) {
      Log.v("V1", "Node: " + node.getId());
      final PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi
          .sendMessage(mGoogleApiClient, node.getId(), "/start", null);
      result
      .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
        @Override
        public void onResult(final MessageApi.SendMessageResult sendMessageResult) {
          if (!sendMessageResult.getStatus().isSuccess()) {
            Log.e("V1", "ERROR: failed to send Message: "
                + sendMessageResult.getStatus());
          }
          Log.v("V1", "Our callback is done.");
          // This runs whether or not the send succeeded, so a failed send still updates peerNode.
          peerNode = node;
        }

      });
    }
  }

  @Override
  public void onConnected(final Bundle connectionHint) {
    // The listener can only be added once the client is connected, so incoming messages are not
    // delivered before this point.
    Wearable.MessageApi.addListener(mGoogleApiClient, this);
    Log.d("V1", "on connected");
    isConnected = true;

  }

  @Override
  public void onConnectionSuspended(final int cause) {
    Log.d("V1", "on connected suspended");

  }

  @Override
  public void onMessageReceived(final MessageEvent messageEvent) {

    Log.d("V1", "I HEAR YOU!");
    Log.d("V1", "onMessageEvent: " + messageEvent);
    Log.d("V1", "messageEvent.getPath(): " + messageEvent.getPath());
    // Path matching is exact and case-sensitive. Listener callbacks are not made on the UI thread,
    // so icon changes are posted with runOnUiThread.
    if (messageEvent.getPath().equals("/START_ME")) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mButton.setImageDrawable(getResources().getDrawable(
              R.drawable.btn_ic_video_record_stop));
        }
      });

    }
    if (messageEvent.getPath().equals("/STOP_ME")) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mButton.setImageDrawable(getResources().getDrawable(
              R.drawable.btn_ic_video_record));
        }
      });

    }
    if (messageEvent.getPath().equals("/DELETE_ME")) {
      // finish() is called directly from the listener callback, without posting it to the UI
      // thread.
      finish();
    }

  }

  @Override
  protected void onStart() {
    super.onStart();
    mGoogleApiClient.connect();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The flag is cleared first, so taps made during teardown no longer start sends.
    isConnected = false;
    Wearable.MessageApi.removeListener(mGoogleApiClient, this);
    mGoogleApiClient.disconnect();
  }

}
