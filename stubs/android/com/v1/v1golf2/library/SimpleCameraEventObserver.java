package com.v1.v1golf2.library;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Sony Camera Remote API sample's SimpleCameraEventObserver, which is not
 * published in any registry: polls the camera's getEvent (once at once, then by long polling) on
 * a worker thread and tells the listener, on the main thread, what changed: the available API
 * list, the camera status, the liveview status, the shoot mode and the storage id. Entries of the
 * getEvent result are found by their "type", wherever they stand in the array.
 */
public class SimpleCameraEventObserver {

    private static final String TAG = SimpleCameraEventObserver.class.getSimpleName();
    // getEvent error "already polling": another long poll is still open on the camera.
    private static final int ERROR_ALREADY_POLLING = 40402;
    private static final int RETRY_WAIT = 5000;

    /** What the observer reports. Called on the main thread. */
    public interface ChangeListener {
        void onApiListModified(List<String> apis);

        void onCameraStatusChanged(String status);

        void onLiveviewStatusChanged(boolean status);

        void onShootModeChanged(String shootMode);

        void onStorageIdChanged(String storageId);
    }

    /** A listener that ignores everything; callers override what they need. */
    public abstract static class ChangeListenerTmpl implements ChangeListener {
        @Override
        public void onApiListModified(List<String> apis) {
        }

        @Override
        public void onCameraStatusChanged(String status) {
        }

        @Override
        public void onLiveviewStatusChanged(boolean status) {
        }

        @Override
        public void onShootModeChanged(String shootMode) {
        }

        @Override
        public void onStorageIdChanged(String storageId) {
        }
    }

    private final Handler mUiHandler;
    private final SimpleRemoteApi mRemoteApi;
    private volatile ChangeListener mListener;
    private volatile boolean mIsActive = false;
    private volatile boolean mWhileEventMonitoring = false;
    private int mRun = 0;

    private volatile String mCameraStatus;
    private volatile boolean mLiveviewStatus;
    private volatile String mShootMode;
    private volatile String mStorageId;
    private List<String> mApiList;

    public SimpleCameraEventObserver(Context context, SimpleRemoteApi apiClient) {
        mUiHandler = new Handler(context.getMainLooper());
        mRemoteApi = apiClient;
    }

    /** Allows start() again after release(). */
    public void activate() {
        mIsActive = true;
    }

    /** Starts polling, unless not active or already polling. */
    public synchronized boolean start() {
        if (!mIsActive || mWhileEventMonitoring) {
            return false;
        }
        mWhileEventMonitoring = true;
        // A poll thread left over from before a release() ends when it sees a newer run.
        final int run = ++mRun;
        new Thread() {
            @Override
            public void run() {
                boolean firstCall = true;
                while (isCurrent(run)) {
                    try {
                        JSONObject reply = mRemoteApi.getEvent(!firstCall);
                        if (SimpleRemoteApi.isErrorReply(reply)) {
                            JSONArray error = reply == null ? null : reply.optJSONArray("error");
                            int code = error == null ? -1 : error.optInt(0, -1);
                            if (code == ERROR_ALREADY_POLLING) {
                                Thread.sleep(RETRY_WAIT);
                                continue;
                            }
                            Log.w(TAG, "getEvent error: " + code);
                            break;
                        }
                        firstCall = false;
                        if (isCurrent(run)) {
                            readEvent(reply.optJSONArray("result"));
                        }
                    } catch (IOException e) {
                        Log.w(TAG, "getEvent: " + e.getMessage());
                        break;
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                synchronized (SimpleCameraEventObserver.this) {
                    if (run == mRun) {
                        mWhileEventMonitoring = false;
                    }
                }
            }
        }.start();
        return true;
    }

    private synchronized boolean isCurrent(int run) {
        return mWhileEventMonitoring && run == mRun;
    }

    /** Stops polling, forgets the listener and needs activate() before the next start(). */
    public synchronized void release() {
        mWhileEventMonitoring = false;
        mIsActive = false;
        mListener = null;
    }

    public void setEventChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    public String getCameraStatus() {
        return mCameraStatus;
    }

    public boolean getLiveviewStatus() {
        return mLiveviewStatus;
    }

    public String getShootMode() {
        return mShootMode;
    }

    public String getStorageId() {
        return mStorageId;
    }

    private void readEvent(JSONArray result) {
        if (result == null) {
            return;
        }
        List<JSONObject> entries = new ArrayList<JSONObject>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject entry = result.optJSONObject(i);
            if (entry != null) {
                entries.add(entry);
            }
            // Some entries (storage information, for one) come as an array of objects.
            JSONArray group = result.optJSONArray(i);
            for (int j = 0; group != null && j < group.length(); j++) {
                if (group.optJSONObject(j) != null) {
                    entries.add(group.optJSONObject(j));
                }
            }
        }
        boolean storageSeen = false;
        for (JSONObject entry : entries) {
            String type = entry.optString("type");
            if ("availableApiList".equals(type)) {
                JSONArray names = entry.optJSONArray("names");
                final List<String> apis = new ArrayList<String>();
                for (int i = 0; names != null && i < names.length(); i++) {
                    apis.add(names.optString(i));
                }
                if (!apis.equals(mApiList)) {
                    mApiList = apis;
                    post(new Change() {
                        void tell(ChangeListener listener) {
                            listener.onApiListModified(apis);
                        }
                    });
                }
            } else if ("cameraStatus".equals(type)) {
                final String status = entry.optString("cameraStatus", null);
                if (status != null && !status.equals(mCameraStatus)) {
                    mCameraStatus = status;
                    post(new Change() {
                        void tell(ChangeListener listener) {
                            listener.onCameraStatusChanged(status);
                        }
                    });
                }
            } else if ("liveviewStatus".equals(type)) {
                final boolean status = entry.optBoolean("liveviewStatus");
                if (status != mLiveviewStatus) {
                    mLiveviewStatus = status;
                    post(new Change() {
                        void tell(ChangeListener listener) {
                            listener.onLiveviewStatusChanged(status);
                        }
                    });
                }
            } else if ("shootMode".equals(type)) {
                final String mode = entry.optString("currentShootMode", null);
                if (mode != null && !mode.equals(mShootMode)) {
                    mShootMode = mode;
                    post(new Change() {
                        void tell(ChangeListener listener) {
                            listener.onShootModeChanged(mode);
                        }
                    });
                }
            } else if ("storageInformation".equals(type) && !storageSeen) {
                // The first storage tells whether there is a medium to record on.
                storageSeen = true;
                final String storageId = entry.optString("storageID", null);
                if (storageId != null && !storageId.equals(mStorageId)) {
                    mStorageId = storageId;
                    post(new Change() {
                        void tell(ChangeListener listener) {
                            listener.onStorageIdChanged(storageId);
                        }
                    });
                }
            }
        }
    }

    private abstract static class Change {
        abstract void tell(ChangeListener listener);
    }

    // The listener is read when the change is delivered, so one set meanwhile gets it.
    private void post(final Change change) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                ChangeListener listener = mListener;
                if (listener != null && mIsActive) {
                    change.tell(listener);
                }
            }
        });
    }
}
