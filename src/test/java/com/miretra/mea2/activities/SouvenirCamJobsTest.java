/*
 * Runs the souvenir photo flow in Robolectric's simulated process. The souvenir screen starts the
 * camera preview screen for a result. The preview takes a photo by shutter click or by a shake and
 * countdown, then returns the camera's facing and rotation. The souvenir screen then composes the
 * photo under the festival frame, saves it, shows it and offers share, contest and retake. setUp
 * registers a back camera (id 0, orientation 90), a front camera (id 1, orientation 270), an
 * accelerometer and Wi-Fi before any screen starts. The tests then chain startSouvenirCam,
 * startPreview and framedPhoto, waiting on background work with settleUntil.
 */
package com.miretra.mea2.activities;

import com.miretra.mea2.AppSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.FreshProcess;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.ImageCache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * Souvenir camera (J19), from the screen the landing's souvenir-cam button opens. The cameras,
 * the accelerometer and the storage are Robolectric's device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class SouvenirCamJobsTest {

    /**
     * Set in setUp and used to reach the package manager, system services, cache folder and string
     * resources.
     */
    private Application app;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
        // Declares a camera feature so the screens see the device as having one.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Id 0 is the back camera and id 1 the front one; the first test expects 0 to be opened
        // first and 1 after the switch, and the front's 270 to come back as the rotation extra.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        SensorManager sensors = (SensorManager) app.getSystemService(Activity.SENSOR_SERVICE);
        // Lets getDefaultSensor find an accelerometer for the shake test and for the preview's
        // listener.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppSteps.wifi(app, true);
    }

    /**
     * Polls the condition up to 500 times, each time sleeping 10 ms of real time and running the
     * main looper's due tasks, so background work gets about 5 s. The loop ends as soon as the
     * condition holds. The final call re-checks it and fails the test if it is still false.
     */
    private static void settleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each pause, so one that already holds costs no wait.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** The souvenir screen as the landing's button opens it, and the camera it starts for a photo. */
    private SouvenirCamActivity startSouvenirCam() {
        Intent intent = new Intent(app, SouvenirCamActivity.class);
        // The title becomes the screen's title, which the first test asserts as "Souvenir photo".
        intent.putExtra("title", "Souvenir photo");
        intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
        // setup() runs create, start and resume; during these the screen starts the preview for a
        // result, which the tests then read with getNextStartedActivityForResult.
        return Robolectric.buildActivity(SouvenirCamActivity.class, intent).setup().get();
    }

    private SouvenirCameraPreview startPreview(ShadowActivity.IntentForResult camera) throws Exception {
        // Fails early if the screen started something other than the preview.
        assertEquals(SouvenirCameraPreview.class.getName(), camera.intent.getComponent().getClassName());
        // Built from the very intent the souvenir screen sent, so the preview gets its
        // EXTRA_OUTPUT location.
        final SouvenirCameraPreview preview = Robolectric.buildActivity(SouvenirCameraPreview.class, camera.intent).setup().get();
        // The frame shows over the preview.
        settleUntil(() -> ((ImageView) preview.findViewById(R.id.camera_frame_outline)).getDrawable() != null);
        return preview;
    }

    /** The camera's photo handed to the souvenir screen, composed under the festival's frame and shown. */
    private Bitmap framedPhoto(SouvenirCamActivity souvenir, Intent camera, Intent result) throws Exception {
        // The device's camera stand-in hands over an empty picture: put a real one in its place.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a black 640x480 JPEG at the output path; getPath only works here because the
        // output is a file Uri.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // Hands the preview's result intent, with its facing and rotation extras, back to the
        // souvenir screen as if the camera had returned.
        shadowOf(souvenir).receiveResult(camera, Activity.RESULT_OK, result);
        final ImageView framed = (ImageView) souvenir.findViewById(R.id.framed_image);
        // The framed view turns visible only once composing has finished off the main thread.
        settleUntil(() -> framed.getVisibility() == View.VISIBLE);
        // The cast assumes the shown drawable is a BitmapDrawable; anything else fails the test
        // here.
        Bitmap photo = ((BitmapDrawable) framed.getDrawable()).getBitmap();
        // The frame (media 1003 portrait, 1004 landscape) is drawn unscaled over the photo, so it has the
        // photo's size: its border on the photo's edges, clear inside. Legacy graphics keep no drawn
        // pixels, so the frame's own are read.
        Bitmap frame = new ImageCache(app).load(new URL("https://events.example/festival/595/images/media-"
                + (photo.getWidth() < photo.getHeight() ? 1003 : 1004) + ".png"));
        // For a portrait 480x640 photo, w < h picks frame 1003, and it must also be 480x640.
        int w = photo.getWidth(), h = photo.getHeight();
        assertEquals(w, frame.getWidth());
        assertEquals(h, frame.getHeight());
        // The corner pixel is fully opaque, so the border reaches the edge.
        assertEquals(0xff, Color.alpha(frame.getPixel(0, 0)));
        // Opposite corners share one colour, so the border runs all round.
        assertEquals(frame.getPixel(0, 0), frame.getPixel(w - 1, h - 1));
        // The centre, (240, 320) for a portrait photo, is fully transparent, so the photo shows
        // through.
        assertEquals(0, Color.alpha(frame.getPixel(w / 2, h / 2)));
        return photo;
    }

    /**
     * Walks the whole happy path: open, switch to the front camera, shoot, compose, save, share,
     * send to the contest and retake.
     */
    @Test
    public void photoIsTakenFramedSavedShownAndSharedOrSentToTheContest() throws Exception {
        final SouvenirCamActivity souvenir = startSouvenirCam();
        assertEquals("Souvenir photo", souvenir.getTitle().toString());
        ShadowActivity.IntentForResult camera = shadowOf(souvenir).getNextStartedActivityForResult();
        final SouvenirCameraPreview preview = startPreview(camera);

        FrameLayout cameraLayout = (FrameLayout) preview.findViewById(R.id.camera_layout);
        assertTrue(cameraLayout.getChildAt(0) instanceof SouvenirCameraPreview.Preview);
        // The back camera, id 0, is the one opened first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        preview.findViewById(R.id.camera_switch).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        preview.findViewById(R.id.camera_shutter).performClick();
        // The shutter's capture completes asynchronously, so the test waits until the preview
        // finishes itself.
        settleUntil(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        Intent result = shadowOf(preview).getResultIntent();
        // The extras report the front camera and its orientation of 270 from setUp.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, result.getIntExtra(SouvenirCameraPreview.EXTRA_CAMERA_FACING, -1));
        assertEquals(270, result.getIntExtra(SouvenirCameraPreview.EXTRA_CAMERA_ROTATION, -1));

        // Composed under the portrait frame (the festival's 480x640), saved and shown.
        Bitmap photo = framedPhoto(souvenir, camera.intent, result);
        // The 640x480 picture, turned by the front camera's 270 degrees, comes out 480 wide and
        // 640 tall.
        assertEquals(480, photo.getWidth());
        assertEquals(640, photo.getHeight());
        // Saved photos go into a folder named after the app inside the public Pictures directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app.getString(R.string.app_name));
        String[] saved = folder.list();
        // Exactly one file is there, so each composed photo is saved once.
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("MEA_IMG_"));

        shadowOf(souvenir).clickMenuItem(R.id.share);
        // The started activity is a chooser; the send intent it wraps carries the saved file's Uri
        // as its stream.
        Intent share = shadowOf(souvenir).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(folder, saved[0])), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The contest is open: its button e-mails the photo.
        View contest = souvenir.findViewById(R.id.button_souvenir_cam_contest);
        // The contest button is visible only while the contest is open.
        assertEquals(View.VISIBLE, contest.getVisibility());
        contest.performClick();
        Intent email = shadowOf(souvenir).getNextStartedActivity();
        // The first recipient is the contest address, and the photo is attached as a stream.
        assertEquals("contest@events.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertNotNull(email.getParcelableExtra(Intent.EXTRA_STREAM));

        // Retake opens the camera again.
        shadowOf(souvenir).clickMenuItem(R.id.camera);
        // Retake starts the preview screen for a result again.
        assertEquals(SouvenirCameraPreview.class.getName(),
                shadowOf(souvenir).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * Checks that an output that cannot be written ends the preview with RESULT_CANCELED. It also
     * checks that the shake hint shown at start is dismissed once the preview is destroyed.
     */
    @Test
    public void aPhotoTakenAtOnceThatCannotBeSavedGivesNoPhotoAndClosesTheShakeHint() throws Exception {
        SouvenirCamActivity souvenir = startSouvenirCam();
        Intent camera = shadowOf(souvenir).getNextStartedActivityForResult().intent;
        // The storage is gone: the output's folder does not exist.
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(app.getCacheDir(), "gone/photo.jpg")));
        // Built from the altered intent, so the photo is aimed at a folder that does not exist.
        ActivityController<SouvenirCameraPreview> preview = Robolectric.buildActivity(SouvenirCameraPreview.class, camera).setup();
        // The most recent dialog is the shake hint the preview showed while starting.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());

        preview.get().findViewById(R.id.camera_shutter).performClick();
        settleUntil(preview.get()::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview.get()).getResultCode());
        // Takes the preview through pause, stop and destroy, after which the hint must no longer
        // be showing.
        preview.pause().stop().destroy();
        assertFalse(hint.isShowing());
    }

    /**
     * Checks that a shake starts a countdown and that the photo is taken only when the countdown
     * ends.
     */
    @Test
    public void shakingTheDeviceTakesThePhotoAfterTheCountdown() throws Exception {
        SouvenirCamActivity souvenir = startSouvenirCam();
        ShadowActivity.IntentForResult camera = shadowOf(souvenir).getNextStartedActivityForResult();
        final SouvenirCameraPreview preview = startPreview(camera);
        // The festival has photo-taking-shake: the screen says so.
        assertEquals("Shake to take photo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        SensorManager sensors = (SensorManager) preview.getSystemService(Activity.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Held sideways.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {-9, 0, 0}).build());
        // Four events 150 ms apart in real time, with z alternating 9, -9, 9, -9.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(150);
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, (i % 2 == 0) ? 9 : -9}).build();
            shadowOf(sensors).sendSensorEventToListeners(event);
        }
        // After 2 s of main-looper time the preview is still open, but after one more second the
        // countdown has ended and the photo is taken.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(preview.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settleUntil(preview::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        // The back camera's photo, held sideways, under the landscape frame (640x480).
        Bitmap photo = framedPhoto(souvenir, camera.intent, shadowOf(preview).getResultIntent());
        // With the back camera held sideways the result is 640 wide and 480 tall, so w >= h picks
        // the landscape frame 1004.
        assertEquals(640, photo.getWidth());
        assertEquals(480, photo.getHeight());
    }
}
