/*
 * Hosts the full-screen light show: a web view page, audio analysis from the FFT engine, and a
 * ShowController that calls back into this activity through the bridge interface for playback, the
 * LED torch, the accelerometer, brightness, opacity and JavaScript. onCreate builds the views and
 * the JavaScript interface and pushes the song list to the show controller. onResume starts audio,
 * opens the camera and schedules the periodic timer tasks, and onPause undoes each of these. Timer
 * tasks run off the UI thread and post view work through the handler.
 */
package com.sellelor.lib.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sellelor.lib.AudioProcessor;
import com.sellelor.lib.DDUtil;
import com.sellelor.lib.FFTEngine;
import com.sellelor.lib.JavascriptHelper;
import com.sellelor.lib.MyWebViewClient;
import com.sellelor.lib.RemindMeReceiver;
import com.sellelor.lib.ShowController;
import com.sellelor.lib.ShowControllerBridge;
import com.sellelor.lib.StaticJniBridge;
import com.sellelor.lib.WhamController;
import com.sellelor.lib.WhamControllerListener;
import com.sellelor.lib.WhamMediaPlayer;
import com.sellelor.lib.view.CurveView;
import com.sellelor.lib.view.SpectroView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Main activity: listens to audio and drives the light show shown in a web view.
 */
public class WhamActivity extends DDActivity implements ShowControllerBridge, SensorEventListener {
    public static final String ANDROID_ASSET_URL_PREFIX = "file:///android_asset/";

    /** Whether the LED is currently on. */
    private boolean lastLedOn = false;
    
    /** Last playing/not playing state */
    private boolean lastPlaying = false;
    
    /** Receives callbacks on the UI thread. */
    private Handler handler;
    /**
     * Faded out with the listening text and the curve while a score plays; fadeInOrOut skips null
     * views, so the layout may omit it.
     */
    private ImageView vignette;
    private WebView webView;
    private ImageView listeningText;
    private ImageView selleLorLogo;
    private ProgressBar progressIndicator;
    private ImageButton moreInfoButton;
    private ImageButton demoButton;
    /**
     * May be null; only when present does it get the long-press gesture that opens the
     * spectrogram.
     */
    protected ImageButton infoButton;
    /**
     * Shared instance; onResume starts its audio and onPause stops it.
     */
    private AudioProcessor audioProcessor;
    private FFTEngine fftEngine;
    /**
     * Opened in onResume and released in onPause; stays null when opening fails, which turns every
     * flash change into a no-op.
     */
    private Camera camera;
    /**
     * Daemon timer that runs all periodic tasks on one thread; a cancelled Timer cannot take new
     * tasks, so resumeUpdates always builds a new one.
     */
    private Timer timer;
    /**
     * Shared song registry; the listener registered in onCreate is removed in onDestroy.
     */
    private WhamController controller;
    private WhamControllerListener controllerListener;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Created by the FFT engine with this activity as its bridge; most show state changes go
     * through it.
     */
    private ShowController showController;
    /** Detects long presses on the info button. */
    private GestureDetector gestureDetector;
    protected CurveView curveView;
    /**
     * Playback for the bridge song methods, which delegate to it.
     */
    private final WhamMediaPlayer whamMediaPlayer = new WhamMediaPlayer(this);
    /**
     * Handles JavaScript evaluation, file loading and loading of the light show page for the
     * bridge methods.
     */
    private final JavascriptHelper javascriptHelper = new JavascriptHelper(this);
    /**
     * Brightness last requested through updateBrightness(double), 1 until then; it is applied only
     * when the battery is not low.
     */
    private double targetBrightness = 1;
    
    /**
     * Plays the calibration tone of the multi-phone demo; set in playMultiPhoneDemo and released
     * and nulled when the tone completes.
     */
    private MediaPlayer tonePlayer;
    
    /**
     * Set when the webview's page finishes loading.
     */
    private volatile boolean pageLoaded;
    
    /**
     * The order matters: the layout must be set before any findViewById, and showController must
     * exist before updateJsSongs, which calls addJsSong on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.controller = WhamController.getInstance(this);

        DDUtil.makeFullscreenWindow(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  
        // The layout is looked up by name at runtime through getLayoutResourceId.
        setContentView(getLayoutResourceId());
        handler = new Handler();
        audioProcessor = AudioProcessor.getInstance(this);
        this.fftEngine = audioProcessor.getFftEngine();
        showController = fftEngine.initShowController(this);
        
        // Setup accelerometer
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        vignette = (ImageView) findViewById(getResourceId("vignette"));
        listeningText = (ImageView) findViewById(getResourceId("listeningText"));
        selleLorLogo = (ImageView) findViewById(getResourceId("selleLorLogo"));
        webView = (WebView) findViewById(getResourceId("webView"));
        // The page stays hidden until something calls the public setWebViewVisibility.
        setWebViewVisibility(View.INVISIBLE);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Throwable rather than Exception is caught because a missing method surfaces as
        // NoSuchMethodError, an Error.
        try {
        	webSettings.setMediaPlaybackRequiresUserGesture(false);
        } catch (Throwable t) {
        	// Might not be defined on old Androids
        }
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setRenderPriority(RenderPriority.NORMAL);
        
        MyUnannotatedJavascriptInterface jsif = null;
        try {
        	// The subclass is loaded by name, so any failure to find or create it falls back to
        	// the base interface; both are used through the base type.
        	Class<?> annotatedIfClass = Class.forName("com.sellelor.lib.activity.MyAnnotatedJavascriptInterface");
        	jsif = (MyUnannotatedJavascriptInterface) annotatedIfClass.newInstance();
        	
        } catch (Throwable t) {
        	Log.e("WhamActivity", "Error loading JELLYBEAN_MR1 javascript interface class");
        	jsif = new MyUnannotatedJavascriptInterface();
        }
        Log.i("WhamActivity", "Using javascript interface " + jsif.getClass().getName());
        // The activity is set before the object is exposed as "androidInterface", so calls from
        // the page always find it.
        jsif.setWhamActivity(this);
        webView.addJavascriptInterface(jsif, "androidInterface");
        
        webView.setWebViewClient(new MyWebViewClient(this));
        webView.setWebChromeClient(new MyWebChromeClient(this));
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        // Every added song re-sends the whole song list, not just the new song.
        this.controllerListener = new WhamControllerListener() {
        	@Override
        	public void songAdded(WhamController controller, int songNumber) {
        		updateJsSongs();
        	}
        };
        controller.addListener(controllerListener);
        // Sends the songs the controller already had before the listener existed.
        updateJsSongs();
        
        curveView = (CurveView) findViewById(getResourceId("mainOscilloscope"));
        curveView.setBackgroundColor(Color.TRANSPARENT);
        // The curve draws from the same engine that feeds the show controller.
        curveView.setEngine(audioProcessor.getFftEngine());
        progressIndicator = (ProgressBar) findViewById(getResourceId("progressIndicator"));
        moreInfoButton = (ImageButton) findViewById(getResourceId("moreInfoButton"));
        demoButton = (ImageButton) findViewById(getResourceId("demoButton"));
        infoButton = (ImageButton) findViewById(getResourceId("infoButton"));
        // When long pressing info button, show spectrogram mode
        if (infoButton != null) {
	        // Only the long press acts; the other callbacks return false, so onTouch reports the
	        // event unhandled and the button's own click handling still runs.
	        this.gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						float velocityY) {
					return false;
		        }
		        
				@Override
				public void onLongPress(MotionEvent e) {
		            // Adds a SpectroView over the main layout, sized to the layout's current width
		            // and height, each time a long press happens.
		            FrameLayout layout = (FrameLayout) findViewById(getResourceId("layoutMain"));
		            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight());
		            SpectroView spectroView = new SpectroView(WhamActivity.this, fftEngine);
		            spectroView.viewWillAppear();
		            layout.addView(spectroView, layoutParams);
				}
				
		        @Override
		        public boolean onScroll(MotionEvent e1, MotionEvent e2,
		        		float distanceX, float distanceY) {
		        	return false;
		        }
		        
		        @Override
		        public void onShowPress(MotionEvent e) {
		        }
		        
		        @Override
		        public boolean onSingleTapUp(MotionEvent e) {
		        	return false;
		        }
		    });
	    
	        infoButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return gestureDetector.onTouchEvent(event);
				}
	        	
	        });
        }
        
        // Also called from onResume, so an update check starts both on creation and on every
        // return to the foreground.
        fftEngine.checkForUpdates();
    }
    
    public void setWebViewVisibility(int visibility) {
        webView.setVisibility(visibility);
    }
    
    private int getLayoutResourceId() {
		// Resolves the layout named "wcl"; getIdentifier returns 0 when no such layout exists.
		return getResources().getIdentifier("wcl", "layout", getPackageName());
    }

	@Override
	protected void onDestroy() {
		// Without this the shared controller would keep calling updateJsSongs on a destroyed
		// activity.
		controller.removeListener(controllerListener);
		super.onDestroy();
	}
    
    /**
     * Notifies showController of the current songs.
     */
    private void updateJsSongs() {
    	// Maps each song to a path or URL: SCORES songs become absolute files in the score folder,
    	// e.g. "a.json" under "/data/scores" gives "/data/scores/a.json"; ASSETS songs get the
    	// asset prefix; other locations keep their path unchanged.
    	String scoreFolder = fftEngine.getScoreFolder();
    	for (Integer songNumber : controller.getSongNumbers()) {
    		WhamController.Song song = controller.getSong(songNumber);
    		String songPathOrUrl = song.path;
    		if (song.location == WhamController.SongLocation.SCORES) {
    			songPathOrUrl = new File(scoreFolder, songPathOrUrl).getAbsolutePath();
    		} else if (song.location == WhamController.SongLocation.ASSETS) {
    			songPathOrUrl = ANDROID_ASSET_URL_PREFIX + songPathOrUrl;
    		}
    		Log.i("WhamActivity", "updateJsSongs - adding " + songNumber + " as " + songPathOrUrl );
			// The third argument is the song's toString text.
			showController.addJsSong(songNumber, songPathOrUrl, "" + song);
    	}
    }
    
    /**
     * Returns the ID of the android resource with the given name.
     */
    protected int getResourceId(String resName) {
    	// Returns 0 when no view id has that name, so findViewById then gives null.
    	return getResources().getIdentifier(resName, "id", getPackageName());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each step here has a counterpart in onPause: audio, both pause flags, the timer, the
        // camera and the web view timers.
        fftEngine.checkForUpdates();
        audioProcessor.startAudio();
        showController.pauseAudio(false);
        showController.pause(false);
        // Timer tasks
        resumeUpdates();
        updateBrightness();
        // Low-profile system UI for full screen
        try { 
            // Wrapped in a catch of Throwable, so the low-profile flag is skipped where it cannot
            // be set.
            View v = this.findViewById(android.R.id.content);
            if (v != null) { 
            	v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        } catch (Throwable e) { }
        
        try {
            // The camera is held while in the foreground so that enableLED can switch the torch
            // without opening it each time.
            this.camera = Camera.open();
        } catch(Exception e) {
            Log.e("ShowActivity", "Could not open Camera");
        }
        
        // Pairs with pauseTimers in onPause.
        webView.resumeTimers();
        StaticJniBridge.passCheckpoint("section/home");
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops all four periodic tasks at once; nulling the field lets the next resume
        // start fresh.
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        audioProcessor.stopAudio();
        showController.pauseAudio(true);
        showController.pause(true);
        webView.pauseTimers();
        // The nested finally blocks make release run even if stopPreview throws, and clear the
        // field even if release throws.
        if (camera != null) {
            try {
                camera.stopPreview();
            } finally {
                try {
                  camera.release();
                } finally {
                  camera = null;
                }
              }
        }
    }
    
    /**
     * Schedules four fixed-rate tasks on one thread: show update every 100 ms, curve redraw every
     * 33 ms (about 30 per second), hint pixel every 500 ms and the battery check every 60 s
     * starting at once. A slow task delays the others. Any existing timer is cancelled first, so
     * repeated calls do not stack tasks.
     */
    private void resumeUpdates() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	// Runs on the timer thread; only the progress bar change is posted to the UI
            	// thread.
            	showController.updateEverything();
            	updatePlayingScore(showController.isPlayingScore());
            	// Show progress while checking for updates
            	handler.post(new Runnable() {
        			public void run() {
        				boolean updateCheckRunning = fftEngine.isCheckingForUpdates();
        				progressIndicator.setVisibility(updateCheckRunning ? View.VISIBLE : View.INVISIBLE);
        			}
            	});
            }
        }, 100, 100);
        // Curve
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	handler.post(new Runnable() {
        			public void run() {
        				// A faded-out curve is not redrawn.
        				if (curveView.getVisibility() == View.VISIBLE) {
        					     curveView.invalidate();
        				}
        			}
            	});
            }
        }, 33, 33);
        // Hint pixel  
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	handler.post(new Runnable() {
        			public void run() {
        				try {
	        				// Reads the bottom-left pixel of the web view's drawing cache and
	        				// reorders it from 0xRRGGBB to 0xBBGGRR, e.g. 0x112233 gives r 0x11, g
	        				// 0x22, b 0x33 and bgr 0x332211.
	        				webView.setDrawingCacheEnabled(true);
	        				webView.buildDrawingCache();
	        				Bitmap bitmap = webView.getDrawingCache();
	        				if (bitmap != null) {
		        				int pixel = bitmap.getPixel(0, webView.getHeight() - 1) & 0xffffff;
		        				int b = (pixel & 0xff);
		        				int g = ((pixel >> 8) & 0xff); 
		        				int r = ((pixel >> 16) & 0xff); 
		        				int bgr = (g << 8) | r | (b << 16);
		        				
		        				showController. processHintPixel(bgr);
	        				}
	        				// The cache is turned off after each sample; a thrown error skips only
	        				// that sample.
	        				webView.setDrawingCacheEnabled(false);
        				} catch (Throwable t) {
        					
        				}
        			}
            	});
            }
        }, 500, 500);
        // Brightness check for low battery (do once a minute)
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	// updateBrightness posts its work to the handler, so calling it from the timer
            	// thread is fine.
            	updateBrightness();
            }
        }, 0, 60000);
    }
    
    /**
     * Does UI stuff based on the playing an listening state
     */
    public void updatePlayingScore(final boolean playing) {
    	// Called from the timer thread every 100 ms; fades are posted only when the playing state
    	// changes, so steady states start no animations.
    	if(lastPlaying != playing) {
    		lastPlaying = playing;
	    	handler.post(new Runnable() {
    			public void run() {
    				// While playing, the vignette, text and curve fade to 0 over 3 s and the logo
    				// and info button to 0.2 over 5 s; when playing stops, all fade back to full.
    				fadeInOrOut(vignette, playing, 0f, 3000);
    				fadeInOrOut(listeningText, playing, 0f, 3000);
    				fadeInOrOut(curveView, playing, 0f, 3000);
    				// Slightly visible
    				fadeInOrOut(selleLorLogo, playing, 0.2f, 5000);
    				fadeInOrOut(infoButton, playing, 0.2f, 5000);
    			}
        	});
    	}
    }
    
    /** Fades in or out the given view. If minAlpha is greater than 0, will keep alpha above that. */
    private void fadeInOrOut(final View view, final boolean playing, final float minAlpha, final int durationMillis) {
        // A minAlpha near zero ends with a visibility change, INVISIBLE while playing and VISIBLE
        // otherwise; a larger one uses fillAfter to hold the end alpha, e.g. playing with 0.2
        // animates 1 to 0.2 and stays at 0.2.
        if (view != null) {
			final Animation fade =  playing ? 
					new AlphaAnimation(1f, minAlpha) :
					new AlphaAnimation(minAlpha, 1f);
			fade.setDuration(durationMillis);
			fade.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Makes a view hidden by an earlier fade-out visible so its fade-in can be
					// seen.
					view.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (minAlpha < 0.001) {
						view.setVisibility(playing ? View.INVISIBLE : View.VISIBLE);
					}
				}
			});
			if (minAlpha > 0.001) {
				fade.setFillAfter(true);
			}
			view.startAnimation(fade);
        }
    }

    /**
     * Posted to the UI thread because the timer also calls it. registerReceiver with a null
     * receiver just returns the latest sticky battery intent. E.g. level 12 of scale 100 gives
     * 0.12, below 0.15, so when not charging or full the screen drops to 0.1 and a checkpoint is
     * passed; otherwise targetBrightness applies.
     */
    private void updateBrightness() {
    	handler.post(new Runnable() {
			public void run() {
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				Intent batteryStatus = registerReceiver(null, ifilter);

				// Are we charging / charged?
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				                     status == BatteryManager.BATTERY_STATUS_FULL;

				float batteryPct;
				// Also get the battery level
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// The float cast avoids integer division, which would make 12/100 zero.
				batteryPct = level / (float)scale;
				// Set screen brightness
				LayoutParams layoutParams = getWindow().getAttributes();
				if (batteryPct < 0.15 && !isCharging) {
					layoutParams.screenBrightness = 0.1f;
					StaticJniBridge.passCheckpoint("lowBattery");
				} else {
					layoutParams.screenBrightness = (float) targetBrightness;
				}
				getWindow().setAttributes(layoutParams);
			}
        });
    }

    private void enableLED() {
        setFlashMode("torch");
    }
    
    private void disableLED() {
        setFlashMode("off");

    }
    
    /**
     * Does nothing without a camera; exceptions from getting or setting parameters are swallowed,
     * so an unsupported mode just leaves the flash as it was.
     */
    private void setFlashMode(String mode) {
        if (camera == null) {
            return;
        }
        try {
            Parameters p = camera.getParameters();
            p.setFlashMode(mode);
            camera.setParameters(p);
        } catch (Exception e) {
        }
    }

	@Override
	public byte[] loadFile(String path) throws FileNotFoundException {
		return javascriptHelper.loadFile(path);
	}

	@Override
	public String evalJs(String js, boolean wantsReturnValue) {
		return javascriptHelper.evalJs(js,  wantsReturnValue);
	}

	/**
	 * Forwarded unchanged to the helper that also handles evalJs.
	 */
	public void processJsReturnValue(int index, String returnValue) {
		javascriptHelper.processJsReturnValue(index, returnValue);
	}
	
	@Override
	public void quitShowMode() {
    	// The log carries the caller's stack trace. The one-second vibration runs before finish,
    	// which is delayed by the same second on the UI thread.
    	Log.i("ShowActivity", "Vibrating", new Exception().fillInStackTrace());
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(1000);
        // Quit activity after a second
        handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
        }, 1000);
	}
	
	@Override
	public void startAccelerometer() {
		// Started and stopped through the bridge, not by the activity lifecycle; stopAccelerometer
		// unregisters this listener from every sensor.
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}
	
	@Override
	public void stopAccelerometer() {
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void startPd() {
	}
	
	@Override
	public void stopPd() {
	}

	/**
	 * The song methods below delegate to whamMediaPlayer without change.
	 */
	@Override
	public void continuePlayingSong(String path, double positionSec) {
		whamMediaPlayer.continuePlayingSong(path, positionSec);
	}

	@Override
	public void setSongVolume(double volume) {
		whamMediaPlayer.setSongVolume(volume);
	}
	
	@Override
	public void pauseSong(boolean pause) {
		whamMediaPlayer.pauseSong(pause);
	}

	@Override
	public void stopSong() {
		whamMediaPlayer.stopSong();
	}
	
	@Override
	public void showTrueThrushDialog() {
	}
	
	@Override
	public void enableHomeMode(final boolean enabled) {
	}

	@Override
	public void loadLightshowHtml(final String path, final boolean forceReload)
			throws MalformedURLException {
		// Delegates to the helper; forceReload is passed through as given.
		javascriptHelper.loadLightshowHtml(path, forceReload);
	}
	
	@Override
	public void updateBrightness(double brightness) {
		Log.i("WhamActivity", "New brightness: " + brightness);
		// Stored first so the battery check below applies the new value unless the battery is low.
		targetBrightness = brightness;
		// Applies the brightness unless the battery is low.
		updateBrightness();
	}
	
	@Override
	public void setOpacity(String id, final double opacity) {
		Log.i("WhamActivity", "New opacity for " + id + ": " + opacity);
		// Only "watermark" and "curve" are handled; other ids are ignored. Opacity from 0 to 1
		// scales to 0 to 255 with truncation, e.g. 0.5 gives 127, and the change is posted to the
		// UI thread.
		if ("watermark".equals(id)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					selleLorLogo.setAlpha((int) (255 * opacity));
				}
			});
		} else if ("curve".equals(id)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					curveView.setCurveAlpha((int) (255 * opacity));
				}
			});
		}
	}
	
	@Override
	public void vibratePhone() {
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(1000);
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The z value is negated before handleAccelerometer, so it points out of the screen
		// instead of into the phone.
		float[] p = DDUtil.normalizedSensorValues(event);
		// Y is vector from USB to earphone, Z is vector going into phone, X is right
		// Normalize the vector to -1 to 1
		showController.handleAccelerometer(p[0],  p[1],  -p[2]);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	// -- Button clicks
	
	/** Shows the more-info dialog. */
	public void moreInfoButtonClicked(View v) {
		// Offers the Open and Remind Me choices, then hides the info buttons through
		// infoButtonClicked(null) while the dialog is up.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage("Use Glowfield at your next event! Visit us at glowfield.example.")
			.setPositiveButton("Open", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
		            startActivity(new Intent(Intent.ACTION_VIEW, 
		                    Uri.parse("http://www.glowfield.example"))); 
				}
			})
			.setNegativeButton("Remind Me", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AlertDialog.Builder(WhamActivity.this)
					.setMessage("I'll remind you to check us out tomorrow.")
					.setPositiveButton("Great!", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reminder falls tomorrow at hour 11 with today's minutes and
							// seconds, e.g. a tap at 18:42:10 gives 11:42:10 the next day.
							Calendar cal = Calendar.getInstance();
							cal.add(Calendar.DATE, 1);
							cal.set(Calendar.HOUR_OF_DAY, 11);
							Intent intent = new Intent(WhamActivity.this, RemindMeReceiver.class);
							// A fixed request code with FLAG_UPDATE_CURRENT reuses one
							// PendingIntent, so a new reminder replaces any pending one in
							// AlarmManager.
							PendingIntent sender = PendingIntent.getBroadcast(WhamActivity.this, 982374, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
							// RTC_WAKEUP wakes the device at that wall-clock time.
							am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
						}
					})
					.setNegativeButton("Cancel", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.create()
					.show();
				}
			})
			.create();
		dialog.show();
		infoButtonClicked(null);
	}

	/** Toggles buttons that can safely be toggled  */
	public void infoButtonClicked(View v) {
		// Toggles the more-info button; the demo button follows only when a demo song exists, -1
		// meaning none, and the logo takes the opposite state. Nothing changes when the more-info
		// button is missing.
		if (moreInfoButton != null) {
	        boolean infoButtonWasVisible = (moreInfoButton.getVisibility() == View.VISIBLE);
	        // Toggle invisible and visible
	        moreInfoButton.setVisibility(infoButtonWasVisible ? View.INVISIBLE : View.VISIBLE);
	    	if (controller.getDemoSongNumber() != -1) {
	    		demoButton.setVisibility(infoButtonWasVisible ? View.INVISIBLE : View.VISIBLE);
	    	}
	        // The logo is shown only while the info buttons are hidden
	        if (selleLorLogo != null) {
	            selleLorLogo.setVisibility(infoButtonWasVisible ? View.VISIBLE : View.INVISIBLE);
	        }
		}
	}

	/** Stops other music, then offers the demo modes. */
	public void demoButtonClicked(View v) {
		// Stops any song and resets the show before a demo starts, then hides the info buttons.
		whamMediaPlayer.stopSong();
		showController.reset();
		infoButtonClicked(null);
		// Do we have a calibration tone, or can we just start playing the song?
		if (controller.getDemoCalibrationToneAssetPath() != null) {
			// A final holder that the listener can update; 0 matches the preselected first item.
			final AtomicInteger selected = new AtomicInteger(0);
			final AlertDialog dialog = new AlertDialog.Builder(this)
			.setSingleChoiceItems(new String[] {"Multi-phone demo", "Just my phone"}, 0, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selected.set(which);
				}
			})
			.setPositiveButton("Play", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int sel = selected.get();
					if (sel == 0) {
						// Used in the message as "the <label>"; stays "this" when the label lookup
						// fails, giving "open this app!".
						String appName = "this";
						try {
							PackageManager pm = getPackageManager();
							// If the lookup fails, the name falls back to "this".
							ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
							CharSequence sq = pm.getApplicationLabel(ai);
							if (sq != null) {
								appName = "the " + sq.toString();
							}
						} catch (Exception e) {
							
						}
						// One specific label is rewritten with a space for display.
						if (appName.equals("the MaxRowan")) {
							appName = "the Max Rowan";
						}
						AlertDialog cdialog = new AlertDialog.Builder(WhamActivity.this)
							.setTitle("Multi-phone demo")
							.setMessage("Gather your friends! Tell them to open " + appName + " app!")
							.setPositiveButton("Play", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									playMultiPhoneDemo();
								}
							})
							.setNegativeButton("Cancel", new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.create();
						cdialog.show();
					} else if (sel == 1) {
						// "Just my phone" starts the demo score at once with 2.0 as the second
						// argument.
						showController.playScore(controller.getDemoSongNumber(), 2.0);
					}
				}
			})
			.setNegativeButton("Cancel", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			dialog.show();
		} else {
			// Without a calibration tone there is no choice dialog, and the demo score starts just
			// as for "Just my phone".
			showController.playScore(controller.getDemoSongNumber(), 2.0);
		}
	}

	/** Plays the calibration tone, then plays the demo song. */
	private void playMultiPhoneDemo() {
		Log.i("WhamActivity", "Playing multi-phone demo...");
    	// Plays the calibration tone from assets, then starts the demo score with (5000 minus the
    	// elapsed milliseconds) / 1000, e.g. a tone that took 3200 ms gives 1.8 and one that took
    	// 6000 ms gives -1.0.
    	tonePlayer = new MediaPlayer();
    	final long started = System.currentTimeMillis();
		try {
	    	AssetFileDescriptor afd = getAssets().openFd(controller.getDemoCalibrationToneAssetPath());
	    	long length = afd.getLength();
	    	tonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), length);
	    	Log.i("WhamActivity", "Playing " + afd.getFileDescriptor() + " at " + afd.getStartOffset() + " for " + length);
	    	afd.close();
	    	tonePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, final int what,
						final int extra) {
					// The error dialog is posted to the UI thread; returning true marks the error
					// handled, so the completion listener is not called and the demo score does
					// not start.
					handler.post(new Runnable() {
						@Override
						public void run() {
					    	AlertDialog dialog = new AlertDialog.Builder(WhamActivity.this)
					    		.setTitle("Error")
					    		.setMessage("Sorry, an error occurred: " + what + " + " + extra)
					    		.setPositiveButton(":(", new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
					    		})
					    		.create();
					    	dialog.show();
						}
					});
					return true;
				}
			});
	    	tonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					Log.i("WhamActivity", "Releasing " + mp);
					tonePlayer.release();
					tonePlayer = null;
					long totalTime = System.currentTimeMillis() - started;
					long difference = 5000 - totalTime;
			    	showController.playScore(controller.getDemoSongNumber(), difference / 1000.0);
				}
	    	});
	    	// prepare is synchronous and must come before start; an IOException from openFd or
	    	// prepare is logged and nothing plays.
	    	tonePlayer.prepare();
	    	tonePlayer.setVolume(0.9f, 0.9f);
	    	tonePlayer.start();
		} catch (IOException e) {
			Log.e("WhamActivity", "Error loading calibration tone", e);
		}			
	}

	public void showWhamInfoDialog() {
		// Posted so the dialog is built on the UI thread whatever thread calls this.
		handler.post(new Runnable(){
			@Override
			public void run() {
				moreInfoButtonClicked(null);
			}
		});
	}
	
	public void enableLED(boolean enabled) {
	    // Flash parameters are written only on a change; lastLedOn updates even without a camera,
	    // so repeating the same value does nothing.
	    if (lastLedOn != enabled) {
	        lastLedOn = enabled;
	        if (enabled) {
	            enableLED();
	        } else {
	            disableLED();
	        }
	    }
	}

	public void processCommand(String cmd) {
		showController.processCommand(cmd);
	}

	public ShowController getShowController() {
		return showController;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	/**
	 * The field is volatile, so a value set on one thread is seen by readers on any other.
	 */
	public void setPageLoaded(boolean pageLoaded) {
		this.pageLoaded = pageLoaded;
	}
	
	public boolean isPageLoaded() {
		return pageLoaded;
	}
}
