/*
 * Takes a souvenir photo through SouvenirCameraPreview, then on a background task scales, rotates
 * and mirrors it, centres it on a canvas the size of a frame, draws the frame on top, saves the
 * result as a JPEG and shows it. The frame is an image from media tagged for the photo's
 * orientation when one exists and the network is up; otherwise a bundled drawable. The menu
 * retakes the photo, opens the latest saved photo in the gallery through a media scan, or shares
 * the saved photo. When the festival enables a contest, a button mails the saved photo.
 * savedImageUri, written by the task, gates both sharing paths, and dialog is shared by the
 * processing and gallery paths.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.IOUtils;
import com.miretra.util.ImageLoader;
import com.miretra.util.network.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class SouvenirCamActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, MediaScannerConnection.MediaScannerConnectionClient, AppState.OnAppDataLoadedListener {
	/**
	 * Request code for the camera preview; onActivityResult only processes results carrying it.
	 */
	private static final int SOUVENIR_CAM_RESULT = 0;
    private AppState appState;
	private ImageView imageView = null;
	/**
	 * Raw camera output location, passed to the preview as EXTRA_OUTPUT and read back by the task
	 * by path.
	 */
	private Uri cameraImageUri = null;
	/**
	 * Null until the task has written the framed JPEG, and reset to null if that write fails.
	 */
	private Uri savedImageUri = null;
	/**
	 * Progress dialog for whichever of processing or gallery opening is running; onPostExecute,
	 * onScanCompleted or an empty-folder check closes it.
	 */
	private ProgressDialog dialog = null;
    /**
     * Created per gallery request and released in onScanCompleted.
     */
    private MediaScannerConnection mediaScanner;
    private String mediaScannerPath;

	private static final String TAG = SouvenirCamActivity.class.getCanonicalName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appState = new AppState(this);
	    setContentView(R.layout.activity_souvenir);

		// Set the title
		String title = getIntent().getExtras().getString("title");
		// A missing "title" string falls back to the default souvenir title.
		if (title == null) {
			title = getString(R.string.souvenir_cam_title);
		}
		setTitle(title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Hide the status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		imageView = (ImageView) findViewById(R.id.framed_image);

		cameraImageUri = IOUtils.getOutputMediaFileUri(this, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, true);

		// Only a fresh start opens the camera, so a recreated activity does not launch it a second
		// time.
		if (savedInstanceState == null) {
			launchCameraActivity();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent;
		boolean retVal = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.camera:
                launchCameraActivity();
                break;

            case R.id.open_gallery:
                // Indeterminate and not cancelable by the user; each branch below must close it.
                dialog = ProgressDialog.show(this, null, getString(R.string.dialog_processing_photo), true, false);
                // Same media type and third argument false as savePicture, so this lists the
                // folder the framed photos are written to.
                File path = IOUtils.getOutputMediaFolder(this, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, false);

                if (!path.exists()) {
                    dialog.cancel();
                } else {
                    // File.list returns null if the path is not a readable directory; that case
                    // and an empty folder both just close the dialog.
                    String[] files = path.list();
                    if (files == null || files.length == 0) {
                        dialog.cancel();
                    } else {
                        // The names carry their time of saving (MEA_IMG_yyyyMMdd_HHmmss.jpg), so the
                        // last in sorted order is the latest photo. The path is held in a field
                        // because the scan begins asynchronously in onMediaScannerConnected.
                        Arrays.sort(files);
                        mediaScannerPath = path.getAbsolutePath() + "/" + files[files.length - 1];
                        // This activity is the client: onMediaScannerConnected starts the scan and
                        // onScanCompleted opens the result.
                        mediaScanner = new MediaScannerConnection(this, this);
                        mediaScanner.connect();
                    }
                }
                break;
	
            case R.id.share:
                if (savedImageUri != null) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    final String title = getString(R.string.dialog_share_photo);
                    final Intent chooser = Intent.createChooser(intent, title);
                    startActivity(chooser);
                    // Counted when the chooser is started, whether or not the user then shares.
                    appState.getStats().getCounter(Counter.Type.PHOTO_SHARE_OTHER).increment();
                } else {
                    // Shown when no photo has been saved yet or the last save failed.
                    Toast.makeText(this, getString(R.string.message_error_photo_share), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
		
		return retVal;
	}

    @Override
    public void onMediaScannerConnected() {
        // Scans the newest file as a JPEG so the platform supplies a content URI for it in
        // onScanCompleted.
        mediaScanner.scanFile(mediaScannerPath, "image/jpeg");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        dialog.cancel();

        try {
            // A null URI means the scan gave nothing to view; the dialog is already closed and no
            // viewer opens.
            if (uri != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfex) {
                    Toast.makeText(this, R.string.message_gallery_error, Toast.LENGTH_SHORT).show();
                }
            }
        } finally {
            // Runs even if opening the viewer throws, so the connection is always released and a
            // later request creates a fresh one.
            mediaScanner.disconnect();
            mediaScanner = null;
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_souvenir, menu);
		return true;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The language is set again on return from the camera activity.
		appState.initLanguage();

		// Any result other than OK, such as backing out of the camera, leaves nothing to show, so
		// the activity closes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case SOUVENIR_CAM_RESULT:
				//Show the statusbar
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

				//Load Data
				appState.loadData(this);
				
				// Defaults when the preview sends no value: device rotation 0, camera orientation
				// 90, back camera.
				final int rotation = data.getIntExtra(SouvenirCameraPreview.EXTRA_DEVICE_ROTATION, 0);
				final int cameraOrientation = data.getIntExtra(SouvenirCameraPreview.EXTRA_CAMERA_ROTATION, 90);
				final int cameraFacing = data.getIntExtra(SouvenirCameraPreview.EXTRA_CAMERA_FACING, Camera.CameraInfo.CAMERA_FACING_BACK);
			
				imageView.setVisibility(View.INVISIBLE);
				dialog = ProgressDialog.show(this, null, getString(R.string.dialog_processing_photo), true, false);

				// Rotations 0 and 180 count as portrait; 90 and 270 as landscape.
				final int orientation = (rotation == 0 || rotation == 180 ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE);

                int correctedCameraOrientation;
                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The front camera's orientation is negated modulo 360, e.g. 270 becomes 90
                    // and 0 stays 0.
                    correctedCameraOrientation = (360 - cameraOrientation) % 360;
                } else {
                    correctedCameraOrientation = cameraOrientation;
                }

                // For example a back camera at 90 with device rotation 270 gives (270 + 90) % 360
                // = 0, so no rotation; a front camera at 270 (corrected to 90) with device
                // rotation 90 gives 180.
                final int relativeRotation = (rotation + correctedCameraOrientation) % 360;
				new ImageOverlayAsyncTask(cameraImageUri.getPath(), orientation, relativeRotation, cameraFacing).execute();
				
				break;
			}
		} else {
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onStart() {
		super.onStart();
        appState.initLanguage();
		appState.addListener(this);
		// The sync service is started again on each start.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pairs with addListener in onStart so the activity is not notified while stopped.
		appState.removeListener(this);
	}

    private void launchCameraActivity() {
        final Intent intent = new Intent(this, SouvenirCameraPreview.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(intent, SOUVENIR_CAM_RESULT);
    }

    @Override
	public void onAppDataChanged(final AppData appData) {
	}

	@Override
	public void onAppDataLoad(final AppData appData) {
		// Counts one photo each time this callback runs.
		appState.getStats().getCounter(Counter.Type.PHOTO_ADD).increment();

		final Festival festival = appData.getFestival();
		// Otherwise the contest button keeps its layout visibility.
		if (festival.isSouvenirCamContestEnabled()) {
			final Button button = (Button) findViewById(R.id.button_souvenir_cam_contest);
			button.setText(festival.getSouvenirCamContestButtonText());
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing until a framed photo has been saved successfully.
					if (savedImageUri != null) {
						final Intent intent = new Intent(Intent.ACTION_SEND);
	
						// The message/rfc822 type limits the candidates to email apps.
						intent.setType("message/rfc822");
	
						intent.putExtra(
								Intent.EXTRA_EMAIL,
								new String[] { festival.getSouvenirCamContestDestinationEmail() });
						intent.putExtra(Intent.EXTRA_SUBJECT,
								festival.getSouvenirCamContestEmailSubject());
						intent.putExtra(
								Intent.EXTRA_TEXT,
								Html.fromHtml(festival
										.getSouvenirCamContestEmailBody()));
						intent.putExtra(Intent.EXTRA_STREAM, savedImageUri);
	
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

						try {
							startActivity(intent);
							// Counted only if an email app was found, since the counter follows
							// startActivity.
							appState.getStats().getCounter(Counter.Type.PHOTO_SHARE_EMAIL).increment();
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "Could not find an email app for photo contest");
						}
					}
				}
			});
		}
	}
	
	/**
	 * Builds the framed photo off the main thread. orientation selects the frame tag, bundled
	 * frame and default size; rotation is the relative rotation applied to the photo; a
	 * front-facing camera also mirrors it. frame, frameMedia, frameImage and mediaTag are filled
	 * while doInBackground runs.
	 */
	private class ImageOverlayAsyncTask extends
			AsyncTask<Void, Void, Bitmap> {

		private String path;
        private int rotation;
		private int orientation;
		private int cameraFacing;
		private Bitmap frame;
		private Media frameMedia;
		private Image frameImage;
		private MediaTag mediaTag;

		public ImageOverlayAsyncTask(String path, int orientation, int rotation, int cameraFacing) {
            this.path = path;
			this.orientation = orientation;
			this.rotation = rotation;
			this.cameraFacing = cameraFacing;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// A failed lookup is only logged: frameMedia stays null, so the frame size and image
			// fall back to the bundled defaults.
			if (!initFrameMedia()) {
				Log.w(TAG, "Unable to find Frame");
			}

			final Bitmap scaledImage = loadCameraImage();

			final Bitmap overlay;
			if (scaledImage == null) {
				overlay = null;
			} else {
				// The canvas takes the frame's size and the photo's pixel config.
				overlay = Bitmap.createBitmap(getFrameWidth(), getFrameHeight(), scaledImage.getConfig());

				final Canvas canvas = new Canvas(overlay);

				// Centres the photo, e.g. an 800-wide frame and a 600-wide photo give left = 100.
				final int left = (getFrameWidth() - scaledImage.getWidth()) / 2;
				final int top = (getFrameHeight() - scaledImage
						.getHeight()) / 2;
				canvas.drawBitmap(scaledImage, left, top, null);

				// Its pixels are already on the canvas, so the scaled copy can be freed.
				scaledImage.recycle();

				// The frame is drawn after the photo so it lies on top. frame is read straight
				// after loadFrame returns; if it is null there, that is only logged and the photo
				// is saved without a frame.
				loadFrame();

				if (frame != null) {
					// An identity matrix draws the frame at its own size from the top-left corner,
					// without scaling it to the canvas.
					canvas.drawBitmap(frame, new Matrix(), null);
					frame.recycle();
					frame = null;
				} else {
					Log.e(TAG, "Unable to load frame image");
				}

                // savePicture sets savedImageUri, which share and the contest button depend on. A
                // failed write leaves it null, and the bitmap is still returned and shown.
                savePicture(overlay);
			}

			return overlay;

		}

		/**
		 * Finds the frame tag for the orientation, then a media item carrying that tag; returns
		 * false if either is missing.
		 */
		private boolean initFrameMedia() {
			boolean found = true;
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				mediaTag = appState.loadData().getMediaTag("frame_portrait");
			} else {
				mediaTag = appState.loadData().getMediaTag("frame_landscape");
			}

			if (mediaTag == null) {
				Log.w(TAG, "No frame MediaTag found");
				found = false;
			} else {
				frameMedia = appState.loadData().findMedia(
						new Criteria<Media>() {
							@Override
							public boolean matches(Media object) {
								return object.getTags().contains(
										mediaTag);
							}
						});

				if (frameMedia == null) {
					Log.w(TAG, "No media found tagged: "
							+ mediaTag.getName());
					found = false;
				}
			}

			return found;
		}

		/**
		 * Downloads the tagged frame only when frame media exists and the network is available;
		 * every other case, including an image without a URL, uses the bundled drawable.
		 */
		private void loadFrame() {
			if (frameMedia == null || !NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
				loadDefaultFrame();
			} else {
				final URL imgUrl = getFrameImage().getSafeURL();
				if (imgUrl == null) {
					Log.w(TAG, "Media does not have an associated image url");
					loadDefaultFrame();
				} else {
					new ImageLoader(SouvenirCamActivity.this, false).load(imgUrl,
							new ImageLoader.LoadListener() {
								@Override
								public void onLoaded(URL url, Bitmap bmp) {
									frame = bmp;
								}
							});
				}
			}
		}

		/**
		 * Picks the frame image that best fits the screen size and caches it, so loadCameraImage,
		 * loadFrame and the size getters all use the same image's dimensions.
		 */
		private Image getFrameImage() {
			final Image retVal;
			if (frameMedia == null) {
				retVal = null;
			} else {
				if (frameImage == null) {
					final Display display = getWindowManager()
							.getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);

					frameImage = ImageLoader.findBestFit(
							frameMedia.getImageList(), size.x, size.y);
				}
				retVal = frameImage;
			}
			return retVal;
		}

		private void loadDefaultFrame() {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				frame = BitmapFactory.decodeResource(getResources(),
						R.drawable.portrait_frame);
			} else {
				frame = BitmapFactory.decodeResource(getResources(),
						R.drawable.landscape_frame);
			}
		}

		/**
		 * Decodes the raw photo in two passes: first bounds only, to choose a power-of-two sample
		 * size, then the pixels. It then fits the photo into the frame box, rotates it and mirrors
		 * it for the front camera. Any exception gives null, and doInBackground then skips
		 * composing and saving.
		 */
		private Bitmap loadCameraImage() {

			Bitmap scaledPhoto;
			try {
				int frameWidth = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
				int frameHeight = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;

				// Get the dimensions of the bitmap
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;

				// Determine how much to scale down the image
				InputStream stream = new FileInputStream(path);
				BitmapFactory.decodeStream(stream, null, bmOptions);
				stream.close();

				int scaleFactor = 1;
				int photoW = bmOptions.outWidth;
				int photoH = bmOptions.outHeight;

				// The frame box is set up in the raw photo's own axes. For portrait the frame
				// image's width and height are swapped, e.g. a 600x800 frame becomes an 800x600
				// box, which a 90-degree rotation turns back to 600x800.
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					final MediaTag tag = appState.loadData().getMediaTag("frame_portrait");
					if (tag != null) {
						final Media frameMedia = appState.loadData().findMedia(
								new Criteria<Media>() {
									@Override
									public boolean matches(Media object) {
										return object.getTags().contains(tag);
									}
								});

						// Offline the bundled frame is drawn, so its default size is kept, as in
						// getFrameWidth and getFrameHeight.
						if (frameMedia != null && NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
							Image frame = getFrameImage();
							frameWidth = frame.getHeight();
							frameHeight = frame.getWidth();
						}
					}
				} else {
					final MediaTag tag = appState.loadData().getMediaTag("frame_landscape");
					if (tag != null) {
						final Media frameMedia = appState.loadData().findMedia(
								new Criteria<Media>() {
									@Override
									public boolean matches(Media object) {
										return object.getTags().contains(tag);
									}
								});

						if (frameMedia != null && NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
							Image frame = getFrameImage();
							frameWidth = frame.getWidth();
							frameHeight = frame.getHeight();
						}
					}
				}
				
				// If the raw photo is taller than wide, the box is turned to match it before
				// sampling.
				if (photoH > photoW) {
					int temp = frameWidth;
					frameWidth = frameHeight;
					frameHeight = temp;
				}

				// For example a 3264x2448 photo with an 800x600 box: 3264 > 1600, so the factor
				// becomes 2 and the sizes 1632x1224; then 1632 > 3200 and 1224 > 2400 are both
				// false, so the loop stops with factor 2.
				while (photoW > scaleFactor * frameWidth * 2
						|| photoH > scaleFactor * frameHeight * 2) {
					scaleFactor *= 2;
					photoW /= 2;
					photoH /= 2;
				}

				// Decode the image file into a Bitmap sized to fill the
				// view
				bmOptions.inJustDecodeBounds = false;
				bmOptions.inSampleSize = scaleFactor;

				stream = new FileInputStream(path);
				scaledPhoto = BitmapFactory.decodeStream(stream, null,
						bmOptions);
				stream.close();

				Matrix matrix = new Matrix();
				// After the second decode outWidth and outHeight hold the sampled size; CENTER
				// scales that to fit the box while keeping the aspect ratio.
				matrix.setRectToRect(new RectF(0, 0, bmOptions.outWidth,
						bmOptions.outHeight), new RectF(0, 0, frameWidth,
						frameHeight), Matrix.ScaleToFit.CENTER);

				if (rotation != 0) {
					// Applied after scaling, so it turns the already fitted image.
					matrix.postRotate(rotation);
				}

				if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					Matrix flip = new Matrix();
					flip.preScale(-1, 1);
					// preConcat puts the horizontal flip first, so it mirrors the source pixels
					// before scaling and rotation.
					matrix.preConcat(flip);
				}

				// createBitmap sizes the result to the transformed bounds, so the rotation and
				// mirroring need no translation of their own.
				scaledPhoto = Bitmap.createBitmap(scaledPhoto, 0, 0,
						bmOptions.outWidth, bmOptions.outHeight, matrix, true);
			} catch (Exception ex) {
				Log.e(TAG, "Unable to scale photo", ex);
				scaledPhoto = null;
			}
			return scaledPhoto;
		}

        /**
         * Writes the bitmap at JPEG quality 100 to a new media file and records its URI in
         * savedImageUri.
         */
        private void savePicture(final Bitmap bmp) {
            FileOutputStream fos = null;
            try {
                // The URI is set before writing; the catch clears it so a half-written file is
                // never shared.
                savedImageUri = IOUtils.getOutputMediaFileUri(SouvenirCamActivity.this, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, false);

                File photoFile = new File(savedImageUri.getPath());
                fos = new FileOutputStream(photoFile);

                // compress reports a failed write by returning false.
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                    throw new IOException("Could not compress the image");
                }

                fos.flush();
            } catch (Exception e) {
                Log.e("SouvenirCamActivity", "Could not write image to disk", e);
                savedImageUri = null;
            } finally {
                // Closed in finally so the stream is released whether the write succeeded or not.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }

		/**
		 * Uses the same test as loadFrame, so the canvas matches the frame that gets drawn. The
		 * bundled size is swapped for portrait, so its width is DEFAULT_FRAME_HEIGHT; an online
		 * frame uses its image's own width.
		 */
		private int getFrameWidth() {
			final int retVal;

			if (frameMedia == null || !NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					retVal = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
				} else {
					retVal = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
				}
			} else {
				retVal = getFrameImage().getWidth();
			}

			return retVal;
		}

		/**
		 * Mirrors getFrameWidth: bundled portrait height is DEFAULT_FRAME_WIDTH, otherwise the
		 * frame image's height.
		 */
		private int getFrameHeight() {
			final int retVal;

			if (frameMedia == null || !NetworkUtils.isNetworkAvailable(SouvenirCamActivity.this)) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					retVal = SouvenirCameraPreview.DEFAULT_FRAME_WIDTH;
				} else {
					retVal = SouvenirCameraPreview.DEFAULT_FRAME_HEIGHT;
				}
			} else {
				retVal = getFrameImage().getHeight();
			}

			return retVal;
		}

		/**
		 * Runs on the main thread. On null the image view stays invisible, as set in
		 * onActivityResult, and only the dialog is closed.
		 */
		@Override
		protected void onPostExecute(Bitmap bmp) {
			dialog.cancel();
			if (bmp != null) {
				imageView.setImageBitmap(bmp);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

}
