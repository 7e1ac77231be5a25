/*
 * Shows a full-screen camera preview with a decorative frame over it, then saves one JPEG to the
 * caller's EXTRA_OUTPUT Uri and finishes with orientation extras. onCreate picks a camera, adds
 * the Preview view group and resolves the portrait and landscape frame media from app data. Frame
 * sizes come from the best-fit frame image when network is available, and from fixed defaults
 * otherwise. Rotation reports from ShakeListener reshape the preview, turn the switch icon and
 * restart DisplayFrameTask, which builds the frame bitmap off the UI thread and scales it over the
 * layout. The camera is opened in onResume and released in onPause; a shutter tap or a shake
 * countdown calls takePicture, and SavePhotoTask writes the data and sets the result.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.util.ImageLoader;
import com.miretra.util.ShakeListener;
import com.miretra.util.network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Camera preview screen. Display a frame around camera view.
 *
 */
public class SouvenirCameraPreview extends Activity {
	private static final String TAG = SouvenirCameraPreview.class.getName();
	/**
	 * The frame load that is running or last ran; it is replaced only when the rotation changes.
	 */
	private DisplayFrameTask frameTask;

	/**
	 * Keys of the result extras, all filled in SavePhotoTask.onPostExecute.
	 */
	public static final String EXTRA_DEVICE_ROTATION = SouvenirCameraPreview.class.getName() + ".rotation";
	public static final String EXTRA_CAMERA_ROTATION = SouvenirCameraPreview.class.getName() + ".cameraOrientation";
	public static final String EXTRA_CAMERA_FACING = SouvenirCameraPreview.class.getName() + ".cameraFacing";
	public static final String EXTRA_COVERS_OPTIMALLY = SouvenirCameraPreview.class.getName() + ".coversOptimally";

	/**
	 * Null when the tag or a matching media is missing; the frame size getters and
	 * DisplayFrameTask then fall back to the bundled drawables and default sizes.
	 */
	private Media frameLandscape;
	private Media framePortrait;
	/**
	 * Best-fit images, computed lazily and cached by getImagePortrait and getImageLandscape.
	 */
	private Image imagePortrait;
	private Image imageLandscape;

	private FrameLayout cameraLayout;
	private ImageView frameView;
	private ImageView shutter;
	/**
	 * Destination taken from the caller's intent; SavePhotoTask writes the JPEG to its path.
	 */
	private Uri outputFileUri;
	/**
	 * Open between onResume and onPause, and null while paused.
	 */
	Camera mCamera;
	private Preview mPreview;
	private AppState appState;
	/**
	 * Used to detect shake gestures.
	 */
	private ShakeListener shakeListener;
	private AlertDialog shakeDialog;
	/**
	 * Camera facing direction: back or front.
	 */
	int cameraFacing;
	/**
	 * Camera rotation angle - on what angle a user has to rotate matrix to get rid of the back rotation.
	 */
	int cameraRotation;
	
	int numberOfCameras;
	
	/**
	 * Index of the open camera; the switch button advances it modulo numberOfCameras.
	 */
	int cameraCurrentlyLocked;

	/**
	 * Whether a user is able to take photos by shaking or not.
	 */
	private boolean photoTakingShakeEnabled;
	/**
	 * Used to calculate number of seconds elapsed between a shake event and an actual photo being taken.
	 */
	private static final int SHAKE_PHOTO_TAKE_MAX_COUNTDOWN_VALUE = 3;
	/**
	 * Set while a shake countdown runs, so a second shake cannot start another countdown.
	 */
	private boolean isShutterCountdownInProgress;
	/**
	 *  Seconds left until the photo is taken after a shake.
	 */
	private int currentCountdownValue;
	/**
	 * Default frame size in pixels, used without frame media or network; landscape is 682 by 513,
	 * and the portrait getters swap it to 513 by 682.
	 */
	public static final int DEFAULT_FRAME_WIDTH = 682;
	public static final int DEFAULT_FRAME_HEIGHT = 513;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		appState = new AppState(this);

		outputFileUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		setContentView(R.layout.activity_souvenir_camera_preview);

		numberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Starts from camera 0, then lets any later back-facing camera replace it, so the last
		// back-facing one wins; e.g. with camera 0 front and camera 1 back, camera 1 is used with
		// its own orientation.
		Camera.getCameraInfo(0, info);
		cameraCurrentlyLocked = 0;
		cameraRotation = info.orientation;
		cameraFacing = info.facing;
		for (int i = 1; i < numberOfCameras; i++) {
		    Camera.getCameraInfo(i, info);
		    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
		        cameraCurrentlyLocked = i;
				cameraRotation = info.orientation;
				cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
		    }
		}
		// The camera is attached later, in onResume.
		mPreview = new Preview(this);
		cameraLayout = (FrameLayout) findViewById(R.id.camera_layout);
		cameraLayout.addView(mPreview);

		shutter = (ImageView) findViewById(R.id.camera_shutter);
		shutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onShutterClicked();
			}
		});

		final ImageView cameraSwitch = (ImageView) findViewById(R.id.camera_switch);
		
		if(numberOfCameras > 1) {
			cameraSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current camera is stopped, detached and released before the next one is
					// opened.
					if (mCamera != null) {
						mCamera.stopPreview();
						mPreview.setCamera(null);
						mCamera.release();
						mCamera = null;
					}
					// Wraps around; with two cameras, index 1 becomes 0.
					cameraCurrentlyLocked++;
					cameraCurrentlyLocked %= numberOfCameras;
		
					Camera.CameraInfo info = new Camera.CameraInfo();
					Camera.getCameraInfo(cameraCurrentlyLocked, info);
					cameraRotation = info.orientation;
					cameraFacing = info.facing;
					mCamera = Camera.open(cameraCurrentlyLocked);
					// switchCamera only hands over the surface, so the preview is started here.
					mPreview.switchCamera(mCamera);
					mCamera.startPreview();
				}
			});
		}
		else
			cameraSwitch.setVisibility(View.INVISIBLE);

		frameView = (ImageView) findViewById(R.id.camera_frame_outline);

		try {
			// Any failure while reading the feature flag leaves shake-to-shoot off.
			photoTakingShakeEnabled = appState.loadData().getFestival().featureEnabled("photo-taking-shake");
		} catch (Exception e) {
			photoTakingShakeEnabled = false;
		}

		shakeListener = new ShakeListener(this);
		shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {

			@Override
			public void onShake() {
				startShutterCountdown();
			}

			@Override
			public void onRotationChange(int rotation) {
				// For 90 and 270 the portrait sides are passed swapped, because the portrait frame
				// is drawn rotated; with default sizes every case gives 682 by 513. The switch
				// icon turns by 360 minus the rotation (90 gives 270). Any other value leaves the
				// icon unturned and the preview unchanged.
				int rotateDegrees = 0;
				if(rotation == 0) {
					mPreview.onOrientationChange(getLandscapeFrameWidth(), getLandscapeFrameHeight());
				}
				else
			    if(rotation == 180) {
					mPreview.onOrientationChange(getLandscapeFrameWidth(), getLandscapeFrameHeight());
					rotateDegrees = 180;
			    }
			    else
			    if(rotation == 90) {
					mPreview.onOrientationChange(getPortraitFrameHeight(), getPortraitFrameWidth());
					rotateDegrees = 270;
				}
			    else
			    if(rotation == 270) {
					mPreview.onOrientationChange(getPortraitFrameHeight(), getPortraitFrameWidth());
					rotateDegrees = 90;
			    }
			    Matrix matrix = new Matrix();
			    matrix.postRotate(rotateDegrees, cameraSwitch.getWidth()/2, cameraSwitch.getHeight()/2);
			    cameraSwitch.setScaleType(ImageView.ScaleType.MATRIX);
			    cameraSwitch.setImageMatrix(matrix);
			    cameraSwitch.invalidate();

				// A new task starts only when none exists or the rotation differs. The old task is
				// cancelled without interruption, so its onCancelled runs instead of onPostExecute
				// and it never sets the frame.
				if(frameTask == null) {
					frameTask = new DisplayFrameTask(rotation);
					frameTask.execute();
				}
				else
				if(frameTask.getRotation() != rotation) {
					frameTask.cancel(false);
					frameTask = new DisplayFrameTask(rotation);
					frameTask.execute();
				}
			}

			@Override
			public void onFlick(int flickDirection, float velocityX, float velocityY, float velocityZ) { }
		});

		// The preview is added at runtime, so these views are raised to draw over it.
		frameView.bringToFront();
		shutter.bringToFront();
		cameraSwitch.bringToFront();

		showShakeToTakePictureDialog();
		prepareFrames();
	}

	private void showShakeToTakePictureDialog() {
		// Only shown when the feature is enabled; the dialog is kept so onDestroy can dismiss it.
		if(photoTakingShakeEnabled) {
			final AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Shake to take photo").show();
			shakeDialog = dialog;
			// Hide the dialog after 3 seconds, or at onDestroy if the screen closes sooner.
			new CountDownTimer(3000, 1000) {
				@Override public void onTick(long millisUntilFinished) { }
				@Override public void onFinish() {
					dialog.dismiss();
				}
			}.start();
		}
	}

	/**
	 * Take a photo after a countdown started by a shake.
	 */
	protected void startShutterCountdown() {
		if (photoTakingShakeEnabled && !isShutterCountdownInProgress) {
			// Prevent setting countdown once again (protect against double shake).
			isShutterCountdownInProgress = true;
			// Set max value.
			currentCountdownValue = SHAKE_PHOTO_TAKE_MAX_COUNTDOWN_VALUE;
			setShakePhotoTakeCountdownValue(currentCountdownValue);
			// The handler posts to this thread's looper, and the runnable reposts itself each
			// second.
			final Handler handler = new Handler();
			// Count down once per second.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Trace: 3 is set at the shake, 2 after one second, 1 after two, and at 0
					// after three seconds the flag clears and the shutter fires.
					currentCountdownValue--;
					if (currentCountdownValue > 0) {
						setShakePhotoTakeCountdownValue(currentCountdownValue);
						handler.postDelayed(this, 1000);
					} else {
						isShutterCountdownInProgress = false;
						onShutterClicked();
					}
				}
			}, 1000);
		}
	}

	private void setShakePhotoTakeCountdownValue(	int shakePhotoTakeMaxCountdownValue) {
	}

	private void onShutterClicked() {
		// Disabled so repeated taps cannot start a second capture before the activity finishes.
		shutter.setClickable(false);
		shutter.setImageDrawable(getResources().getDrawable(R.drawable.shutter_open));
		shutter.invalidate();
		// The third callback of takePicture receives the JPEG bytes; no capture happens while the
		// camera is closed.
		if (mPreview != null && mCamera != null)
			mPreview.mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// The file is written on a background thread, not in the camera callback.
					new SavePhotoTask().execute(data);
				}
			});
	}

	/**
	 * Get frame images and notify image loader about changes.
	 */
	private void prepareFrames() {
		// Each missing tag or media leaves its frame field null.
		final MediaTag portraitMediaTag = appState.loadData().getMediaTag("frame_portrait");

		final MediaTag landscapeMediaTag = appState.loadData().getMediaTag("frame_landscape");

		if (portraitMediaTag == null) {
			Log.w(TAG, "No portrait frame media tag. Using the default portrait frame instead");
		} else {
			// Matches media whose tag list contains the frame tag.
			framePortrait = appState.loadData().findMedia(new Criteria<Media>() {
				@Override
				public boolean matches(Media obj) {
					return obj.getTags().contains(portraitMediaTag);
				}
			});
			if (framePortrait == null) {
				Log.w(TAG, "No portrait frame. Using the default portrait frame instead");
			}
		}

		if (landscapeMediaTag == null) {
			Log.w(TAG, "No landscape frame media tag. Using the default landscape frame instead");
		} else {
			frameLandscape = appState.loadData().findMedia(new Criteria<Media>() {
				@Override
				public boolean matches(Media obj) {
					return obj.getTags().contains(landscapeMediaTag);
				}
			});
			if (frameLandscape == null) {
				Log.w(TAG, "No landscape frame. Using the default landscape frame instead");
			}
		}

		// The preview starts with the landscape frame's shape, matching the initial task for
		// rotation 0.
		mPreview.setOptimalWidth(getLandscapeFrameWidth());
		mPreview.setOptimalHeight(getLandscapeFrameHeight());

		frameTask = new DisplayFrameTask(0);
		frameTask.execute();
	}

	private int getLandscapeFrameWidth() {
		// Defaults apply in the same cases where DisplayFrameTask uses the bundled drawable rather
		// than loading from the URL, so the sizes match the bitmap shown.
		return (frameLandscape == null) || (!NetworkUtils.isNetworkAvailable(this)) ? DEFAULT_FRAME_WIDTH : getImageLandscape().getWidth();
	}

	private int getLandscapeFrameHeight() {
		return (frameLandscape == null) || (!NetworkUtils.isNetworkAvailable(this)) ? DEFAULT_FRAME_HEIGHT : getImageLandscape().getHeight();
	}

	private int getPortraitFrameWidth() {
		// Portrait defaults are the landscape ones swapped: width 513, height 682.
		return (framePortrait == null) || (!NetworkUtils.isNetworkAvailable(this)) ? DEFAULT_FRAME_HEIGHT : getImagePortrait().getWidth();
	}

	private int getPortraitFrameHeight() {
		return (framePortrait == null) || (!NetworkUtils.isNetworkAvailable(this)) ? DEFAULT_FRAME_WIDTH : getImagePortrait().getHeight();
	}

	/**
	 * Pick the frame image that best fits the display.
	 */
	private Image getImagePortrait() {
		if (framePortrait == null)
			return null;

		// Chosen once against the display size in pixels at first use, then cached.
		if (imagePortrait == null) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			imagePortrait = ImageLoader.findBestFit(framePortrait.getImageList(), size.x, size.y);
		}
		return imagePortrait;
	}
	
	/**
	 * Same as getImagePortrait, for the landscape frame media.
	 */
	private Image getImageLandscape() {
		if (frameLandscape == null)
			return null;
		if (imageLandscape == null) {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			imageLandscape = ImageLoader.findBestFit(frameLandscape.getImageList(), size.x, size.y);
		}
		return imageLandscape;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onStart() {
		super.onStart();
		appState.initLanguage();

		// Dim the system bars (API 14+).
		if (Build.VERSION.SDK_INT >= 14)
			frameView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopened on each resume because onPause releases it; Preview starts the preview once its
		// surface exists.
		mCamera = Camera.open(cameraCurrentlyLocked);
		mPreview.setCamera(mCamera);
		shakeListener.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Preview stops the preview before the camera is released.
		if (mCamera != null) {
			mPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
		}
		// Paired with resume in onResume, so shake events only arrive while the screen is in the
		// foreground.
		shakeListener.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shakeDialog != null) {
			shakeDialog.dismiss();
		}
	}

	/**
	 * Save picture to Uri and return to caller activity; a failed save returns RESULT_CANCELED.
	 */
	class SavePhotoTask extends AsyncTask<byte[], String, String> {

		/**
		 * Returns null on success and the exception text on failure; onPostExecute turns that into
		 * RESULT_OK or RESULT_CANCELED.
		 */
		@Override
		protected String doInBackground(byte[]... jpeg) {
			File photo = new File(outputFileUri.getPath());

			// Any existing file at the path is removed first.
			if (photo.exists()) {
				photo.delete();
			}

			try {
				FileOutputStream fos = new FileOutputStream(photo.getPath());

				try {
					fos.write(jpeg[0]);
				} finally {
					// Closed in finally, so a failed write still releases the stream.
					fos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Exception in photoCallback", e);
				return e.toString();
			}

			return (null);
		}

		@Override
		protected void onPostExecute(String result) {
			Intent intent = new Intent();
			// Converts the display's rotation constant to degrees.
			Display display = getWindowManager().getDefaultDisplay(); 
		    int rotation = display.getRotation();
		    int degree = 0;
		    if (rotation==Surface.ROTATION_90) {
		    	degree = 90;
		    } else if (rotation==Surface.ROTATION_180) {
		    	degree = 180;
		    } else if (rotation==Surface.ROTATION_270) {
		    	degree = 270;
		    }
		    
		    // The sensed device rotation relative to the display; e.g. a reported 90 with the
		    // display at ROTATION_90 gives 0.
		    intent.putExtra(EXTRA_DEVICE_ROTATION, shakeListener.getRotation() - degree);
		    intent.putExtra(EXTRA_CAMERA_ROTATION, cameraRotation);
			intent.putExtra(EXTRA_CAMERA_FACING, cameraFacing);
			intent.putExtra(EXTRA_COVERS_OPTIMALLY, mPreview.coversOptimally);
			setResult(result == null ? RESULT_OK : RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * Builds the frame bitmap for one rotation in the background and shows it on the UI thread
	 * unless cancelled.
	 */
	class DisplayFrameTask extends AsyncTask<Void, Void, Void> {

		private int rotation;
		private Bitmap frameBitmap;

		public DisplayFrameTask(int rotation) {
			this.rotation = rotation;
			this.frameBitmap = null;
		}

		public int getRotation() {
			return rotation;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				ImageLoader loader = new ImageLoader(SouvenirCameraPreview.this, false);
				if(rotation == 0 ||
						rotation == 180) {
					// Without frame media or network, the bundled landscape drawable is used
					// unscaled.
					if (frameLandscape == null || !NetworkUtils.isNetworkAvailable(SouvenirCameraPreview.this)) {
						frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.landscape_frame);
					} else {
						// The listener stores the bitmap, and onPostExecute shows it only if it is
						// set when the background work returns.
						loader.load(getImageLandscape().getURL(), new ImageLoader.LoadListener() {
							@Override
							public void onLoaded(URL url, Bitmap image) {
								frameBitmap = image;
							}
						});
					}
				}
				else
				if(rotation == 90 ||
						rotation == 270) {
					if (framePortrait == null || !NetworkUtils.isNetworkAvailable(SouvenirCameraPreview.this)) {
						// The bundled portrait drawable is rotated just like a downloaded one.
						Bitmap bitmapNotRotated = BitmapFactory.decodeResource(getResources(), R.drawable.portrait_frame);
						rotatePortraitFrame(bitmapNotRotated);
					} else {
						loader.load(getImagePortrait().getURL(), new ImageLoader.LoadListener() {
							@Override
							public void onLoaded(URL url, Bitmap image) {
								rotatePortraitFrame(image);
							}
						});
					}
				}
				// A cancel during loading discards the result.
				if(isCancelled())
					frameBitmap = null;
			}
			return null;
		}

		/**
		 * Rotate portrait frame for camera preview.
		 */
		private void rotatePortraitFrame(Bitmap bitmapNotRotated) {
			// Target size has width and height swapped because the frame is rotated by 90 degrees.
			Matrix matrixPortrait = new Matrix();
			// With default sizes, the 513 by 682 source is fitted into the layout's height by
			// width and then turned 90 degrees, giving a landscape-shaped bitmap. createBitmap
			// throws when the source bitmap is smaller than the frame size used as the crop.
			matrixPortrait.setRectToRect(new RectF(0, 0, getPortraitFrameWidth(), getPortraitFrameHeight()),
					new RectF(0, 0, cameraLayout.getHeight(), cameraLayout.getWidth()),
					Matrix.ScaleToFit.CENTER);
			matrixPortrait.postRotate(90);
			frameBitmap = Bitmap.createBitmap(bitmapNotRotated,
					0,
					0,
					getPortraitFrameWidth(),
					getPortraitFrameHeight(),
					matrixPortrait,
					true);
		}

		@Override
		protected void onPostExecute(Void dummyParam) {
			if(frameBitmap != null) {
				frameView.setImageBitmap(frameBitmap);
				Matrix matrix = new Matrix();
				// Scaled to fit the layout and centred, keeping the aspect ratio.
				matrix.setRectToRect(new RectF(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight()),
						new RectF(0, 0, cameraLayout.getWidth(), cameraLayout.getHeight()),
						Matrix.ScaleToFit.CENTER);
				// 180 and 90 get a further half turn about the layout centre, so 90 and 270, like
				// 0 and 180, show mirrored placements of the same bitmap.
				if(rotation == 180 ||
					rotation == 90)
					matrix.postRotate(180, cameraLayout.getWidth()/2, cameraLayout.getHeight()/2);
				frameView.setImageMatrix(matrix);
				frameView.invalidate();
				// Drops the reference once the view holds the bitmap.
				frameBitmap = null;
			}
		}

		@Override
		protected void onCancelled(Void dummyParam) {
			frameBitmap = null;
		}
	}

	/**
	 * The camera's preview, laid out to the frame's shape and centred in its parent, so that it
	 * lies under the frame drawn over it.
	 */
	static class Preview extends ViewGroup implements SurfaceHolder.Callback {
		private final SurfaceView surfaceView;
		private final SurfaceHolder holder;
		/**
		 * Tracks the surface's life so the preview is started only on a live surface.
		 */
		private boolean surfaceCreated;
		/**
		 * The frame shape the preview is laid out to, in pixels.
		 */
		private int optimalWidth = DEFAULT_FRAME_WIDTH;
		private int optimalHeight = DEFAULT_FRAME_HEIGHT;
		Camera mCamera;
		/**
		 * Whether the camera has a preview size at least as large as the frame.
		 */
		boolean coversOptimally;

		Preview(Context context) {
			super(context);
			surfaceView = new SurfaceView(context);
			addView(surfaceView);
			holder = surfaceView.getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Shows this camera's preview, started once the surface exists; null detaches the camera.
		 */
		void setCamera(Camera camera) {
			// Detaching stops the old camera's preview; a new camera waits for surfaceCreated when
			// the surface is not ready yet.
			if (camera == null && mCamera != null) {
				mCamera.stopPreview();
			}
			mCamera = camera;
			if (mCamera != null) {
				choosePreviewSize();
				if (surfaceCreated) {
					startPreview();
				}
			}
			requestLayout();
		}

		/**
		 * Hands the surface to another camera; the caller starts its preview.
		 */
		void switchCamera(Camera camera) {
			// Unlike setCamera, this does not stop the previous camera; the caller has already
			// released it.
			mCamera = camera;
			choosePreviewSize();
			setPreviewDisplay();
			requestLayout();
		}

		void setOptimalWidth(int width) {
			optimalWidth = width;
		}

		void setOptimalHeight(int height) {
			optimalHeight = height;
		}

		/**
		 * Lays the preview out to the shape of the frame now shown.
		 */
		void onOrientationChange(int width, int height) {
			optimalWidth = width;
			optimalHeight = height;
			requestLayout();
		}

		/**
		 * Of the preview sizes covering the frame, the one nearest its shape (the smaller on a
		 * tie); else the largest one.
		 */
		private void choosePreviewSize() {
			// Worked example for a 682 by 513 frame (ratio 1.33): 640x480 is taken first but does
			// not cover; 1280x720 covers and replaces it (ratio diff 0.45); 1024x768 covers with
			// diff 0.004 and wins. Sizes that do not cover only compete by area until one covers.
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size best = null;
			// Reset here so the flag always describes the size just chosen.
			coversOptimally = false;
			float frameRatio = (float) optimalWidth / optimalHeight;
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				boolean covers = size.width >= optimalWidth && size.height >= optimalHeight;
				if (best == null || (covers && !coversOptimally)) {
					best = size;
					coversOptimally = covers;
				} else if (covers) {
					float bestDiff = Math.abs((float) best.width / best.height - frameRatio);
					float diff = Math.abs((float) size.width / size.height - frameRatio);
					if (diff < bestDiff || (diff == bestDiff && size.width * size.height < best.width * best.height)) {
						best = size;
					}
				} else if (!coversOptimally && size.width * size.height > best.width * best.height) {
					best = size;
				}
			}
			// Null only when the camera lists no preview sizes; the parameters are then left
			// unchanged.
			if (best != null) {
				parameters.setPreviewSize(best.width, best.height);
				mCamera.setParameters(parameters);
			}
		}

		private void setPreviewDisplay() {
			try {
				mCamera.setPreviewDisplay(surfaceCreated ? holder : null);
			} catch (IOException e) {
				Log.e(TAG, "Could not show the camera preview", e);
			}
		}

		private void startPreview() {
			setPreviewDisplay();
			mCamera.startPreview();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
			setMeasuredDimension(width, height);

			// The frame's shape, as large as fits.
			int previewWidth = width;
			// Fits the frame's shape inside the view with integer division. E.g. 1280 by 720 with
			// 682 by 513: the height would be 962, which is over 720, so the size becomes 957 by
			// 720.
			int previewHeight = width * optimalHeight / optimalWidth;
			if (previewHeight > height) {
				previewHeight = height;
				previewWidth = height * optimalWidth / optimalHeight;
			}
			surfaceView.measure(MeasureSpec.makeMeasureSpec(previewWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(previewHeight, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Centres the surface; in the example above, left is (1280 - 957) / 2 = 161 and top is
			// 0.
			int left = (r - l - surfaceView.getMeasuredWidth()) / 2;
			int top = (b - t - surfaceView.getMeasuredHeight()) / 2;
			surfaceView.layout(left, top, left + surfaceView.getMeasuredWidth(), top + surfaceView.getMeasuredHeight());
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Starts the preview when a camera was attached before the surface existed.
			surfaceCreated = true;
			if (mCamera != null) {
				startPreview();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The preview is stopped because the surface it draws on is gone.
			surfaceCreated = false;
			if (mCamera != null) {
				mCamera.stopPreview();
			}
		}
	}
}
