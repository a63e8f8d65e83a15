/*
 * Receives the camera's event report from the Sony client callback and acts on the camera status
 * string in it, through the activity passed to setActivity. For a SonyCaptureVideo, it stores the
 * status and opens the no-media alert on an error status. It also raises a dialog when recording
 * starts or stops while appTrigger is false, and keeps flipping the camera while flipFlag is set
 * until content transfer is reported. Any other activity is cast to SonyContentActivity, which
 * gets one of two flip calls depending on whether the camera reports idle. setActivity has to run
 * before the first event, since returnCb reads the stored activity on every call.
 */
package com.v1.v1golf2.library;

import android.app.Activity;
import android.util.Log;

import com.sony.mexi.orb.client.ifinterfaces.v1_0.AbstractGetEventCallback;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventAELockParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventAvailableApiListParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventBeepModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventBracketShootModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventCameraFunctionParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventCameraFunctionResultParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventCameraStatusParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventContinuousErrorParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventCreativeStyleParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventExposureCompensationParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventExposureModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventFNumberParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventFlashModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventFocusModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventFormatStatusParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventIsoSpeedRateParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventLiveviewOrientationParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventLiveviewStatusParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventMovieQualityParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventPictureEffectParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventPostviewImageSizeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventProgramShiftParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventSceneRecognitionParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventSelfTimerParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventShootModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventShutterSpeedParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventSteadyModeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventStillSizeParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventStorageInformationParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventTakePictureParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventTouchAFPositionParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventTriggeredErrorParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventViewAngleParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventWhiteBalanceParams;
import com.sony.scalar.webapi.service.camera.v1_0.common.struct.GetEventZoomInformationParams;

/**
 * Of the thirty-five event parameters, only p2 (the camera status) is read; the other reports are
 * received and not looked at.
 */
public class SonyGetEvent extends AbstractGetEventCallback {

    /**
     * Its runtime type selects the branch in returnCb: a SonyCaptureVideo gets the full status
     * handling, and anything else is cast to SonyContentActivity.
     */
    private Activity myActivity;

    public void setActivity(Activity activity) {
        this.myActivity = activity;
    }

    /**
     * Only formats the status into a local text, such as "[1,busy]" for code 1 and message "busy";
     * no activity state changes on a status report.
     */
    @Override
    public void handleStatus(int StatusCode, String ErrorMessage) {
        String result = "";
        result = "[" + StatusCode + "," + ErrorMessage + "]";
    }

    /**
     * Every test below is a substring match on p2.cameraStatus, so "MovieRecording" also matches
     * any longer status that contains it. The tests are independent of each other: one event can
     * open the error alert, raise the recording dialog and run a flip step.
     */
    @Override
    public void returnCb(GetEventAvailableApiListParams p1, GetEventCameraStatusParams p2,
            GetEventZoomInformationParams p3,
            GetEventLiveviewStatusParams p4, GetEventLiveviewOrientationParams p5,
            GetEventTakePictureParams[] p6, GetEventContinuousErrorParams[] p7,
            GetEventTriggeredErrorParams p8, GetEventSceneRecognitionParams p9,
            GetEventFormatStatusParams p10, GetEventStorageInformationParams[] p11,
            GetEventBeepModeParams p12, GetEventCameraFunctionParams p13,
            GetEventMovieQualityParams p14, GetEventStillSizeParams p15,
            GetEventCameraFunctionResultParams p16, GetEventSteadyModeParams p17,
            GetEventViewAngleParams p18, GetEventExposureModeParams p19,
            GetEventPostviewImageSizeParams p20, GetEventSelfTimerParams p21,
            GetEventShootModeParams p22, GetEventAELockParams p23,
            GetEventBracketShootModeParams p24, GetEventCreativeStyleParams p25,
            GetEventExposureCompensationParams p26, GetEventFlashModeParams p27,
            GetEventFNumberParams p28, GetEventFocusModeParams p29, GetEventIsoSpeedRateParams p30,
            GetEventPictureEffectParams p31, GetEventProgramShiftParams p32,
            GetEventShutterSpeedParams p33, GetEventWhiteBalanceParams p34,
            GetEventTouchAFPositionParams p35) {

        // If the activity is SonyCaptureVideo, react to the reported camera status.

        if (myActivity instanceof SonyCaptureVideo) {
            ((SonyCaptureVideo) myActivity).cameraStatus = p2.cameraStatus;
            // The status is stored on the activity before any of the handling below, and these log
            // lines record the state that the decisions are made on.
            Log.d("V1", "get event camera status = " + p2.cameraStatus);
            Log.d("V1", "get event isCapturing = " + ((SonyCaptureVideo) myActivity).isCapturing);
            Log.d("V1", "get event appTrigger = " + ((SonyCaptureVideo) myActivity).appTrigger);

            // A status containing "Error" opens the no-media alert and processing then continues,
            // so the checks below still run for the same event.
            if (p2.cameraStatus.contains("Error")) {
                Log.d("V1", "trying to go to alert no media");
                ((SonyCaptureVideo) myActivity).alertNoMedia();
            }

            // With appTrigger true, none of these dialogs appear. For example, "MovieWaitRecStart"
            // with isCapturing false calls cheatingDialog(true), and "MovieSaving" with
            // isCapturing true calls cheatingDialog(false). "MovieSaving" with isCapturing false
            // calls nothing.
            if (!((SonyCaptureVideo) myActivity).appTrigger) {
                /**
                 * Recording started or stopped from the camera's own button rather than by the app:
                 * "MovieRecording" / "MovieWaitRecStart" while the app is not capturing, or
                 * "MovieSaving" while the app is capturing.
                 */
                if (p2.cameraStatus.contains("MovieRecording") && !((SonyCaptureVideo) myActivity).isCapturing) {
                    ((SonyCaptureVideo) myActivity).cheatingDialog(true);
                } else if (p2.cameraStatus.contains("MovieWaitRecStart") && !((SonyCaptureVideo) myActivity).isCapturing) {
                    ((SonyCaptureVideo) myActivity).cheatingDialog(true);
                } else if (p2.cameraStatus.contains("MovieSaving") && ((SonyCaptureVideo) myActivity).isCapturing) {
                    ((SonyCaptureVideo) myActivity).cheatingDialog(false);
                }
            }

            // Each event while flipFlag is set triggers another flipCamera. The first status
            // containing "ContentsTransfer" clears the flag before flipCamera2, so later events,
            // even another ContentsTransfer, no longer flip and flipCamera2 runs once.
            if (((SonyCaptureVideo) myActivity).flipFlag) {
                /**
                 * Pending camera flip: keep flipping until the camera reports "ContentsTransfer".
                 */

                if(!p2.cameraStatus.contains("ContentsTransfer")) {
                    ((SonyCaptureVideo) myActivity).flipCamera();
                } else {
                    ((SonyCaptureVideo) myActivity).flipFlag = false;
                    ((SonyCaptureVideo) myActivity).flipCamera2();
                }
            }

        } else {
            /**
             * Content activity: flip depending on whether the camera is idle.
             */
            if (!p2.cameraStatus.contains("IDLE")) {
                ((SonyContentActivity) myActivity).flipCamera();
            } else {
                ((SonyContentActivity) myActivity).flipCamera2();
            }

        }
        
    }

}
