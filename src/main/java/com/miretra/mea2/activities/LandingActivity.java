/*
 * Shows the home screen for the selected festival: a splash while data loads, an optional password
 * gate, then a grid of function buttons with banners and a row of bottom buttons. Control runs
 * from onCreate through tryDisplaySplash and AppState.loadData into onAppDataLoad, then
 * checkPassword, tryDisplayLanding, onLandingLoaded and displayLandingPortrait, and each step
 * replaces the content view. A button press reloads data through AppState and maps the button's
 * function string to the screen it opens. The banners, lastLocale, hasSlideshow and whamController
 * fields are shared between the build steps, the lifecycle callbacks and the press handler, so
 * banners and slideshow are started and stopped in pairs around them.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.InformationItem;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.HardwareUtils;
import com.miretra.util.ImageLoader;
import com.sellelor.lib.WhamController;
import com.sellelor.lib.activity.WhamActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LandingActivity extends FragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	/**
	 * Request code for the child festival picker; onActivityResult pairs it with the picker's
	 * RESULT_CHANGE and RESULT_NO_CHANGE codes.
	 */
	public static final int REQUEST_PICK_CHILD = 1;
	/**
	 * Request code for the more-info screen; any result for it reloads data and re-evaluates the
	 * more button.
	 */
	public static final int REQUEST_MORE_INFO = 2;
	
	/*
	 * The number of columns to display for each given number of buttons.
	 */
	private static final int[] COLUMN_COUNTS = { 0, 1, 2, 2, 2, 3, 3, 4, 4, 4, 4, 4, 4, 4 };
	/**
	 * Function strings this screen can show, in a fixed order: displayLandingPortrait and
	 * processButtonPress look entries up by index (4 is souvenir-cam, 11 checkin, 12
	 * wham-city-lights, 13 artez), so inserting or reordering entries changes which branch handles
	 * which function.
	 */
	private static final ArrayList<String> SUPPORTED_BUTTONS = new ArrayList<String>();
	static {
	    SUPPORTED_BUTTONS.add("calendar");
	    SUPPORTED_BUTTONS.add("page");
	    SUPPORTED_BUTTONS.add("page-list");
	    SUPPORTED_BUTTONS.add("news");
	    SUPPORTED_BUTTONS.add("souvenir-cam");
	    SUPPORTED_BUTTONS.add("map");
	    SUPPORTED_BUTTONS.add("link");
	    SUPPORTED_BUTTONS.add("admission");
	    SUPPORTED_BUTTONS.add("sponsors");
	    SUPPORTED_BUTTONS.add("sponsor");
	    SUPPORTED_BUTTONS.add("info");
	    SUPPORTED_BUTTONS.add("checkin");
	    SUPPORTED_BUTTONS.add("wham-city-lights");
	    SUPPORTED_BUTTONS.add("artez");
	}

	/**
	 * Log tag shared by every log call in this class.
	 */
	private static final String TAG = LandingActivity.class.getCanonicalName();
	/**
	 * Intent extra holding the splash image as a Serializable URL; tryDisplaySplash reads it back
	 * with a cast to URL.
	 */
	public static final String BUNDLE_KEY_SPLASH_IMAGE = LandingActivity.class.getCanonicalName() + ".splashImageUrl";

	/**
	 * Banner view of the current landing layout; null before the landing is built, after
	 * onDestroy, and after the children button is pressed, so every use checks for null first.
	 */
	private BannerView banners = null;
	/**
	 * Language code the landing was last built with; onStart compares against it to decide whether
	 * data must be reloaded for a new language.
	 */
	private String lastLocale;
	/**
	 * Created only when displayLandingPortrait sees a wham-city-lights button; processButtonPress
	 * treats null as "not available".
	 */
	private WhamController whamController = null;
	/**
	 * True when the slideshow feature is on and at least one media item carries the slideshow tag;
	 * it unlocks rotation and is passed to every screen launched from a button.
	 */
	private boolean hasSlideshow;

	private AppState appState;
	private ImageLoader imageLoader;
	
	/**
	 * Festival button title colour as RGB without alpha; null means the label keeps its layout
	 * colour.
	 */
	private Integer buttonTitleColor;
	
    /**
     * Convenience overload that opens the landing screen with no splash image.
     */
    public final static void startActivity(Activity parent) {
        startActivity(parent, null);
    }

    /**
     * Opens the landing screen and, when a URL is given, stores it so the new instance can show
     * that splash before data loads. FLAG_ACTIVITY_CLEAR_TOP removes any activities stacked above
     * an existing LandingActivity in the task.
     */
    public static void startActivity(Activity parent, URL splashScreenUrl) {
        Intent intent = new Intent(parent, LandingActivity.class);
        if (splashScreenUrl != null) {
            intent.putExtra(BUNDLE_KEY_SPLASH_IMAGE, splashScreenUrl);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        parent.startActivity(intent);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppState is created before the app id check because both branches and every later
		// callback depend on it.
		appState = new AppState(this);

		// With no app id stored there is nothing to show, so control moves to MyEventAppActivity
		// and this activity finishes; finishing inside onCreate skips onStart and onStop.
		if (appState.getAppId() == AppState.APP_ID_NOT_FOUND)
		{
			 MyEventAppActivity.startActivity(this);
			 finish();
		}
		else
		{
			setContentView(R.layout.activity_splash);
			// Records the language now so the first onStart does not trigger a second data load
			// only because lastLocale was unset.
			lastLocale = getResources().getConfiguration().locale.getLanguage();
			imageLoader = new ImageLoader(this, true);
	        // Starts the load chain; the landing itself is built later from onAppDataLoad.
	        tryDisplaySplash(getIntent());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The language is applied before the comparison below so the check sees the language
		// AppState has just set.
		appState.initLanguage();

		Locale currentLocale = getResources().getConfiguration().locale;
		if (!currentLocale.getLanguage().equals(lastLocale)) {
			// Reload only on a language change; the result arrives in onAppDataLoad and rebuilds
			// the screen in the new language.
			appState.loadData(this);
		}

		// Registers for onAppDataChanged; removed again in onStop so no updates arrive while the
		// screen is hidden.
		appState.addListener(this);

		// The synchronizer service is started on every start of this screen.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		
		if(banners != null)
		{
			Log.d(TAG, "Starting banners on the landing screen");
			// Reload before start so banners returning from the background show current content.
			banners.reload();
			banners.start();
		}
		
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
		    slideshow.startUpdates();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		
		appState.removeListener(this);
		// Stops any version check begun at the end of displayLandingPortrait.
		appState.cancelAppVersionUpdate();
		
		if(banners != null)
		{
			Log.d(TAG, "Stopping banners on the landing screen");
			banners.stop();
		}
		
		SlideshowLayout slideshow = (SlideshowLayout) findViewById(R.id.layout_slideshow);
		if (slideshow != null) {
		    slideshow.stopUpdates();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Drops the view reference so a later callback cannot act on a view from a destroyed
		// screen.
		banners = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Switching orientation on the landing screen: " + newConfig.orientation);
		// The landing layout is re-inflated for the new orientation, so views built earlier are
		// gone; in portrait the data reload rebuilds buttons through onAppDataLoad.
		setContentView(R.layout.activity_landing);
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (banners != null)
			{
				Log.d(TAG, "Starting banners on the landing screen");
				banners.start();
			}
			// Goes through onAppDataLoad and checkPassword again, so a password gate is honoured
			// after rotation too.
			appState.loadData(this);
		} else {
			if (banners != null) {
				Log.d(TAG, "Stopping banners on the landing screen");
				banners.stop();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CHANGE from the child picker means a different festival was chosen: show its
		// splash and reload. RESULT_NO_CHANGE keeps the current festival and only restarts banners.
		if (requestCode == REQUEST_PICK_CHILD && resultCode == ChildSelectionActivity.RESULT_CHANGE) {
			setContentView(R.layout.activity_splash);
			tryDisplaySplash(data);
		} else if (requestCode == REQUEST_PICK_CHILD && resultCode == ChildSelectionActivity.RESULT_NO_CHANGE) {
			// The layout was not replaced, but banners was set to null when the picker opened, so
			// the view is looked up again before restarting it.
			banners = (BannerView)findViewById(R.id.banners);
			if (banners != null) {
				Log.d(TAG, "Starting banners on the landing screen");
				banners.start();
			}
		} else if (requestCode == REQUEST_MORE_INFO) {
			// A one-off listener is used so only the more button is refreshed, not the whole
			// landing.
			appState.loadData(new AppState.OnAppDataLoadedListener() {
				@Override
				public void onAppDataLoad(AppData appData) {
					configureMoreButton(appData);
				}
			});
		}
	}

	/**
	 * Receives every loadData(this) result; the password check decides between the gate and the
	 * landing.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {
		checkPassword(appData);
	}
	
	/**
	 * When the intent carries a splash URL and the splash views exist, data is loaded only after
	 * the image has been shown; otherwise data loads at once. A null intent, for example a picker
	 * result with no data, takes the immediate path.
	 */
	private void tryDisplaySplash(Intent intent) {
	    final ImageView splashImage = (ImageView) findViewById(R.id.splash_img);
	    final ProgressBar progressIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
        if (intent != null &&
            intent.hasExtra(BUNDLE_KEY_SPLASH_IMAGE) &&
            splashImage != null &&
            progressIndicator != null) {

            Log.d(TAG, "In LandingActivity display splash: " + intent.getSerializableExtra(BUNDLE_KEY_SPLASH_IMAGE));

            URL splashImageUrl = (URL) intent.getSerializableExtra(BUNDLE_KEY_SPLASH_IMAGE);
            imageLoader.load(splashImageUrl, new ImageLoader.LoadListener() {
                @Override
                public void onLoaded(URL url, Bitmap bmp) {
                	splashImage.setImageDrawable(new BitmapDrawable(getResources(), bmp));
                	splashImage.setVisibility(View.VISIBLE);
                	appState.loadData(LandingActivity.this);
                }
            });
        } else {
            appState.loadData(this);
        }
	}
	
	/**
	 * With no festival the splash layout stays up. A null or empty festival password skips the
	 * gate. Otherwise the password saved for this app id must equal the festival password exactly,
	 * or the password layout is shown and the landing waits for onPasswordSubmit.
	 */
	private void checkPassword(final AppData appData) {
		final Festival festival = appData.getFestival();
		if (festival == null) {
			setContentView(R.layout.activity_splash);
		} else {
			final String correctPassword = festival.getPassword();
			boolean waitForPassword = false;
			if (correctPassword != null && !correctPassword.isEmpty()) {
				String previouslyEnteredPassword = appState.getPassword(appData.getAppId());
				if (previouslyEnteredPassword == null || !previouslyEnteredPassword.equals(correctPassword)) {
					waitForPassword = true;
					setContentView(R.layout.activity_password);
					// The password layout must contain password_text, password_submit and
					// childrenButton, since each is used without a null check.
					final EditText passwordText = (EditText)findViewById(R.id.password_text);
					passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
				        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					        boolean handled = true;
				            // The event is null for soft-keyboard actions, so hardware Enter and
				            // the IME Done action are tested separately; any other action returns
				            // false so the system handles it.
				            boolean enterPressed = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				            boolean actionDonePressed = actionId == EditorInfo.IME_ACTION_DONE;
			                if (enterPressed || actionDonePressed) {
			                    onPasswordSubmit(appData, festival, correctPassword, passwordText);
			    		    } else {
			    		        handled = false;
			    		    }
				    		return handled;
						}
		            });
					Button passwordSubmit = (Button)findViewById(R.id.password_submit);
		            passwordSubmit.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View view) {
		                    onPasswordSubmit(appData, festival, correctPassword, passwordText);
		                }
		            });
		            
		            // Lets the user switch to another festival without knowing this one's
		            // password.
		            configureChildrenButton(festival);
				}
			} 
			if (!waitForPassword) {
				// change the look before we display the activity
				tryDisplayLanding(appData, festival);
			}
		}
	}
	
	/**
	 * Comparison is exact and case-sensitive. On a match the keyboard is hidden, the password is
	 * saved under the app id so later checkPassword calls skip the gate, and the landing is built;
	 * on a mismatch only the prompt text changes and the form stays up.
	 */
	private void onPasswordSubmit(AppData appData, Festival festival, String correctPassword, EditText passwordText) {
		String enteredPassword = passwordText.getText().toString();
		if (correctPassword.equals(enteredPassword)) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm != null)
			{
			    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			}
			appState.setPassword(appData.getAppId(), enteredPassword);
			tryDisplayLanding(appData, festival);
		} else {
			((TextView)findViewById(R.id.password_prompt)).setText(R.string.password_incorrect);
		}
	}

	/**
	 * Picks the best-fit background image and builds the landing after it loads; with no suitable
	 * image the landing is built at once with a null bitmap, which displayLandingPortrait then
	 * ignores.
	 */
	private void tryDisplayLanding(final AppData appData, final Festival festival) {
	    Image landingBackground = findBestBackground(appData);
	    if (landingBackground != null) {
    		imageLoader.load(landingBackground.getSafeURL(), new ImageLoader.LoadListener() {
    		    @Override
    		    public void onLoaded(URL url, Bitmap bmp) {
    		    	onLandingLoaded(appData, festival, bmp);
    		    }
    		});
	    } else {
	        onLandingLoaded(appData, festival, null);
	    }
	}

	/**
	 * Assumes the festival is non-null; checkPassword only reaches this path with a festival.
	 */
	private Image findBestBackground(AppData appData) {
		return ImageLoader.findBestFit(appData.getFestival().getLandingScreenBackgrounds(), this);
	}

	private void onLandingLoaded(AppData appData, Festival festival, Bitmap landingBackgroundBitmap)
	{
		// The theme is set before setContentView below, because a theme only affects views
		// inflated after it is applied.
		configureTheme(festival);

		hasSlideshow = false;
        if (festival.featureEnabled("slideshow-rotation")) {
            final MediaTag slideshowTag = appData.getMediaTag("slideshow");
            if (slideshowTag != null) {
                final List<Media> slideshowImages = appData.findMedias(new Criteria<Media>() {

                    @Override
                    public boolean matches(Media media) {
                        return (media.getTags().contains(slideshowTag));
                    }
                });

                if (slideshowImages != null && !slideshowImages.isEmpty()) {
                    hasSlideshow = true;
                }
            }
        }

        // With a slideshow the screen may rotate; without one it is locked to portrait.
        if (hasSlideshow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
		buttonTitleColor = festival.getButtonTitleColour();

		setContentView(R.layout.activity_landing);
		int orientation = getResources().getConfiguration().orientation;

		// Only portrait gets buttons and banners; in landscape the freshly inflated landing layout
		// is left as is.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			displayLandingPortrait(appData, festival, landingBackgroundBitmap);
		}
	}

	/**
	 * Builds the portrait landing: background, banners, bottom buttons, then the button grid, and
	 * last records the language and starts a version check.
	 */
	private void displayLandingPortrait(AppData appData, Festival festival, Bitmap landingBackgroundBitmap) {
		if (landingBackgroundBitmap != null) {
    		ImageView landingBackground = (ImageView) findViewById(R.id.landing_image);
    		landingBackground.setImageBitmap(landingBackgroundBitmap);
		}

		Display display = getWindowManager().getDefaultDisplay();
		final int displayWidth = display.getWidth();

		// setContentView has just created a new banner view, so the old one is stopped before the
		// field is pointed at the new one; otherwise it would keep running unseen.
		if (banners != null)
		{
			Log.d(TAG, "Stopping banners on the landing screen");
			banners.stop();
		}
		
		// The landing layout must contain R.id.banners, since the result is used without a null
		// check.
		banners = (BannerView) findViewById(R.id.banners);

		Log.d(TAG, "Starting banners on the landing screen");
		banners.start();

		
		configureChildrenButton(festival);
		configureSettingsButton();
		configureMoreButton(appData);
		configureResetDataButton(appData);
		
		
		TableLayout layout = (TableLayout) findViewById(R.id.landing_buttons);
		TableRow currentRow = new TableRow(this);

		List<com.miretra.mea2.models.Button> allButtons = appData.getButtons();
		List<com.miretra.mea2.models.Button> buttonsToDisplay = new ArrayList<com.miretra.mea2.models.Button>();
		PackageManager pm = getPackageManager();
		// A button is shown when its function is supported, souvenir-cam only with a camera and
		// checkin only with location support; functions not in SUPPORTED_BUTTONS are dropped
		// silently.
		for (com.miretra.mea2.models.Button eachButton : allButtons) {
			if (SUPPORTED_BUTTONS.contains(eachButton.getFunction())) {
				if (!SUPPORTED_BUTTONS.get(4).equals(eachButton.getFunction()) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					if (!SUPPORTED_BUTTONS.get(11).equals(eachButton.getFunction()) || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
						buttonsToDisplay.add(eachButton);
					}
				}
			}
			
			// Every wham-city-lights button creates the controller and checks for updates;
			// processButtonPress later relies on the controller being non-null.
			if (SUPPORTED_BUTTONS.get(12).equals(eachButton.getFunction()))
			{
				whamController = WhamController.getInstance(this);
		        whamController.checkForUpdates();
			}
		}
		if(buttonsToDisplay.size() > 0) {
            // Example: 6 buttons look up COLUMN_COUNTS[6] = 3 columns; more buttons than the table
            // covers take its last count.
            final int columnCount = COLUMN_COUNTS[Math.min(buttonsToDisplay.size(), COLUMN_COUNTS.length - 1)];
            int rowCount = 0;
            final int buttonMaxSize = getResources().getDimensionPixelSize(R.dimen.landing_button_max_size);
            final int buttonMargin = getResources().getDimensionPixelSize(R.dimen.landing_button_margin_horizontal) * 2;
            // Width left after margins is split evenly and capped by the maximum size. Example:
            // width 1080, margin 8 on each side (16 per button), 3 columns gives (1080 - 48) / 3 =
            // 344, then the smaller of 344 and the maximum.
            final int buttonSize = Math.min(buttonMaxSize, (displayWidth - buttonMargin * columnCount) / columnCount);
            for (com.miretra.mea2.models.Button eachButton : buttonsToDisplay) {
                if (eachButton != null) {
                    // A row is added to the table when it gets its first button, so a row created
                    // after a full one is never left empty. Example: 5 buttons in 3 columns gives
                    // rows of 3 and 2 and rowCount 2.
                    if (currentRow.getParent() == null) {
                        layout.addView(currentRow);
                        rowCount++;
                    }
                    currentRow.addView(
                            buildButtonView(
                                    eachButton,
                                    festival.shouldDisplayButtonLabels(),
                                    buttonSize,
                                    currentRow));
                    if (currentRow.getChildCount() == columnCount) {
                        currentRow = new TableRow(this);
                    }
                }
            }
            // Beyond two rows the scroll view is laid out above the bottom buttons so they stay
            // visible. Example: 9 buttons use COLUMN_COUNTS[9] = 4 columns, which makes 3 rows.
            if (rowCount > 2) {
                ScrollView landingButtonsScrollview = (ScrollView)findViewById(R.id.landing_buttons_scrollview);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)landingButtonsScrollview.getLayoutParams();
                params.addRule(RelativeLayout.ABOVE, R.id.bottom_buttons);
            }
        }

		// Saved after a full build so onStart reloads only when the language changes later.
		lastLocale = getResources().getConfiguration().locale.getLanguage();
		
		// Cancelled again in onStop.
		appState.checkAppVersionUpdate(this);
	}
	
	/**
	 * Maps the festival theme name to a style; null or unknown names leave the current theme, and
	 * the equals calls are written constant-first so a null theme does not throw.
	 */
	private void configureTheme(Festival festival) {
		String theme = festival.getTheme();
		if ("black".equals(theme)) {
			setTheme(R.style.LandingActivityTheme_Black);
		} else if ("white".equals(theme)) {
			setTheme(R.style.LandingActivityTheme_White);
		} else if ("grey".equals(theme)) {
			setTheme(R.style.LandingActivityTheme_Grey);
		} else if ("winterlude".equals(theme)) {
			setTheme(R.style.LandingActivityTheme_Winterlude);
		}
	}
	
	/**
	 * The click handler stops and clears banners before opening the picker; a RESULT_NO_CHANGE
	 * result looks the view up again. The button is shown with the parent's heading for a child
	 * festival, or its own heading when it has children; otherwise its visibility is left as the
	 * layout sets it. getChildren() must not return null.
	 */
	private void configureChildrenButton(Festival festival) {
        TextView childrenButton = (TextView) findViewById(R.id.childrenButton);
        childrenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(LandingActivity.this.banners != null) {
                    Log.d(TAG, "Stopping banners on the landing screen");
                    LandingActivity.this.banners.stop();
                    LandingActivity.this.banners = null;
                }
                ChildSelectionActivity.startActivity(LandingActivity.this);
            }
        });
        Festival parent = festival.getParent();
        if (parent != null) {
            childrenButton.setText(parent.getChildSelectionHeading());
            childrenButton.setVisibility(View.VISIBLE);
        } else if (!festival.getChildren().isEmpty()) {
            childrenButton.setText(festival.getChildSelectionHeading());
            childrenButton.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Hidden when the current user has no alerts and there are no information items. This method
	 * only ever sets GONE; otherwise the view keeps whatever visibility it already has.
	 */
	private void configureMoreButton(AppData appData) {
	    TextView moreButton = (TextView) findViewById(R.id.moreButton);
	    List<Alert> alerts = appData.getAlerts(appState.getUser());
        List<InformationItem> infoItems = appData.getInformationItems();
        if (alerts.isEmpty() && infoItems.isEmpty()) {
            moreButton.setVisibility(View.GONE);
        } else {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MoreInfoActivity.startActivity(LandingActivity.this);
                }
            });
        }
	}
	
	private void configureResetDataButton(AppData appData) {
		TextView resetDataButton = (TextView) findViewById(R.id.resetDataButton);
		resetDataButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				// Clears the current user's data, confirms with a toast, then reloads the banners.
				appState.getUser().resetData();
				Toast.makeText(LandingActivity.this, getString(R.string.message_data_reset_successful), Toast.LENGTH_SHORT).show();
				banners.reload();
			}
		});
	}
	
	private void configureSettingsButton() {
		TextView settingsButton = (TextView) findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Inflated with the row as parent but not attached, so the view gets TableRow layout params
	 * and the caller adds it.
	 */
	private View buildButtonView(
	        final com.miretra.mea2.models.Button button,
	        boolean displayLabel,
	        int buttonSize,
	        ViewGroup parent) 
	{
		View buttonView = getLayoutInflater().inflate(R.layout.landing_button, parent, false);

		ImageView buttonIcon = (ImageView) buttonView.findViewById(R.id.landing_button_icon);
		buttonIcon.getLayoutParams().width = buttonSize;
		buttonIcon.getLayoutParams().height = buttonSize;
		// With labels, the icon is padded and loaded smaller by twice the horizontal padding.
		// Example: size 200 and padding 10 load the image at 180 by 180.
		int iconSize = buttonSize;
        if (displayLabel) {
            int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.landing_button_icon_padding_horizontal);
            int verticalPadding = getResources().getDimensionPixelSize(R.dimen.landing_button_icon_padding_vertical);
            buttonIcon.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            iconSize -= horizontalPadding * 2;
        }
		// Every inflated button shares the layout's id, so the copy in the grid has its id
		// cleared.
		buttonIcon.setId(View.NO_ID);
		// The model rides on the view tag, so the click listener reads it back instead of
		// capturing it.
		buttonIcon.setTag(button);
		buttonIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				processButtonPress((com.miretra.mea2.models.Button)view.getTag());
			}
		});
		// Without an icon URL the launcher icon is shown instead.
		URL url = button.getIcon() != null ? button.getIcon().getURL() : null;
		if(url != null)
		{
			imageLoader.loadResizedInto(button.getIcon().getURL(), iconSize, iconSize, buttonIcon);
		}
		else
		{
			buttonIcon.setImageResource(R.drawable.ic_launcher);
		}

		TextView buttonLabel = (TextView) buttonView.findViewById(R.id.landing_button_label);
		// Keeps the label no wider than its icon column.
		buttonLabel.setMaxWidth(buttonSize);
		if (displayLabel) {
            buttonLabel.setClickable(true);
    		buttonLabel.setText(button.getTitle());
    		// Example: colour 0x3366CC becomes 0xFF3366CC, because 255 << 24 is 0xFF000000 as an
    		// int.
    		if (buttonTitleColor != null) {
    			// Ensure colour has alpha component 
    			buttonLabel.setTextColor(255 << 24 | buttonTitleColor);
    		}
    		buttonLabel.setTag(button);
    		buttonLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processButtonPress((com.miretra.mea2.models.Button)view.getTag());
                }
    		});
        } else {
               buttonLabel.setVisibility(View.GONE);
        }

		return buttonView;
	}

	/**
	 * Data is reloaded first so the handler sees current festival and page data. Each branch may
	 * build an intent; a branch that leaves it null starts nothing from the final block, either
	 * because a requirement failed or because it launched its screen itself.
	 */
	private void processButtonPress(final com.miretra.mea2.models.Button button)
	{
		appState.loadData(new AppState.OnAppDataLoadedListener() {
            @Override
            public void onAppDataLoad(AppData appData) {
                Intent intent = null;
                String buttonFunction = button.getFunction();
                if (SUPPORTED_BUTTONS.get(0).equals(buttonFunction)) {
                    intent = new Intent(getApplicationContext(), CalendarActivity.class);
                    intent.putExtra("ordering", button.getCalendarConfig().getOrdering());
                    intent.putExtra("filterTagIds", button.getCalendarConfig().getFilterTagIds());
                    intent.putExtra("buttonId", button.getId());
                    CalendarButtonConfig config = button.getCalendarConfig();
                    if (config != null) {
                        intent.putExtra(CalendarActivity.EXTRA_FEATURED_TAG_ID, config.getFeaturedTagId());
                    }
                } else if (SUPPORTED_BUTTONS.get(1).equals(buttonFunction)) {
                    intent = new Intent(getApplicationContext(), PageDetailsActivity.class);
                    intent.putExtra(PageDetailsActivity.EXTRA_PAGE_ID, button.getPageConfig().getPageId());
                } else if (SUPPORTED_BUTTONS.get(2).equals(buttonFunction)) {
                    PageListButtonConfig.Ordering ordering =
                            button.getPageListConfig().getOrdering();
                    if (ordering == PageListButtonConfig.Ordering.Sequential) {
                        Criteria<Page> criteria = appData.buildPageCriteriaFromFilterTags(
                                button.getPageListConfig().getTagIds());
                        // Sorts null pages before others, then pages with null tag lists, then by
                        // the concatenated tag names compared as strings. Example: tags B and A
                        // give "BA", tag Ab gives "Ab", and "Ab" sorts first because 'A' comes
                        // before 'B'.
                        Comparator<Page> comparator = new Comparator<Page>() {

                            @Override
                            public int compare(Page lhs, Page rhs) {
                                int returnValue = 0;
                                if (lhs != null || rhs != null) {
                                    if (lhs == null) {
                                        returnValue = -1;
                                    } else if (rhs == null) {
                                        returnValue = 1;
                                    } else {
                                        List<PageTag> lhsTags = lhs.getTags();
                                        List<PageTag> rhsTags = rhs.getTags();
                                        if (lhsTags != null || rhsTags != null) {
                                            if (lhsTags == null) {
                                                returnValue = -1;
                                            } else if (rhsTags == null) {
                                                returnValue = 1;
                                            } else {
                                                String lhsTagNames = "";
                                                for (PageTag tag : lhsTags) {
                                                    if (tag != null) {
                                                        lhsTagNames += tag.getName();
                                                    }
                                                }
                                                String rhsTagNames = "";
                                                for (PageTag tag : rhsTags) {
                                                    if (tag != null) {
                                                        rhsTagNames += tag.getName();
                                                    }
                                                }
                                                returnValue = lhsTagNames.compareTo(rhsTagNames);
                                            }
                                        }
                                    }
                                }
                                return returnValue;
                            }
                        };
                        List<Page> pages = appData.findPages(
                                criteria,
                                comparator);
                        // The ordered ids go to the details screen, which opens on the first page
                        // and can step through the whole list; with no matching pages no intent is
                        // built.
                        long[] pageIds = new long[pages.size()];
                        for (int i = 0, l = pages.size(); i < l; i++) {
                            pageIds[i] = pages.get(i).getId();
                        }
                        if (!pages.isEmpty()) {
                            intent = new Intent(getApplicationContext(), PageDetailsActivity.class);
                            intent.putExtra(PageDetailsActivity.EXTRA_SEQUENCE_TITLE, button.getTitle());
                            intent.putExtra(PageDetailsActivity.EXTRA_PAGE_ID, pageIds[0]);
                            intent.putExtra(PageDetailsActivity.EXTRA_PAGE_ID_LIST, pageIds);
                            Festival festival = appData.getFestival();
                            // The configured name must match a NavigationButtonGroupLocation
                            // constant exactly, because Enum.valueOf throws
                            // IllegalArgumentException for any other string.
                            String controllsPosition = festival.getAndroidSequentialPageControlsPosition();
                            if (controllsPosition != null) {
                                intent.putExtra(
                                        PageDetailsActivity.EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION,
                                        PageDetailsActivity.NavigationButtonGroupLocation.valueOf(controllsPosition));
                            }
                        }
                    } else {
                        intent = new Intent(getApplicationContext(), PageListActivity.class);
                        intent.putExtra("ordering", ordering);
                        intent.putExtra("tagIds", button.getPageListConfig().getTagIds());
                        intent.putExtra("buttonId", button.getId());
                    }
                } else if (SUPPORTED_BUTTONS.get(3).equals(buttonFunction)) {
                    intent = new Intent(getApplicationContext(), NewsItemListActivity.class);
                } else if (SUPPORTED_BUTTONS.get(4).equals(buttonFunction)) {
                    PackageManager pm = getPackageManager();
                    // Camera support is checked again at press time; the photo counter counts only
                    // screens actually opened.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        intent = new Intent(getApplicationContext(), SouvenirCamActivity.class);
                        appState.getStats().getCounter(Counter.Type.PHOTO).increment();
                    }
                } else if (SUPPORTED_BUTTONS.get(5).equals(buttonFunction)) {
                    Festival festival = appData.getFestival();

                    String directions = festival.getDirections();
                    // With neither directions nor a map, the map display screen is opened directly
                    // with the button title and this intent stays null; the map counter is
                    // incremented on both paths.
                    if ((directions == null || directions.isEmpty()) && festival.getMap() == null) {
                        MapDisplayActivity.startActivity(LandingActivity.this, button.getTitle());
                    } else {
                        intent = new Intent(getApplicationContext(), MapLandingActivity.class);
                    }
                    appState.getStats().getCounter(Counter.Type.MAP).increment();
                } else if (SUPPORTED_BUTTONS.get(6).equals(buttonFunction)) {
                    LinkButtonConfig config = button.getLinkConfig();
                    URL url = config.getUrl();
                    if(url == null)
                    {
                    	Log.w(TAG, "Invalid URL provided for link button");
                    	// A link button with no URL does nothing apart from the warning.
                    	return;
                    }
                    String originalUrl = url.toExternalForm();
                    String modifiedUrl = originalUrl;
                    if (originalUrl.contains("m.flickr.com") &&
                            originalUrl.contains("lightbox") && 
                            HardwareUtils.isDeviceSamsungS3()) {
                        // On the device HardwareUtils reports, URLs containing both substrings
                        // have "lightbox" and an optional following slash removed. Example:
                        // ".../lightbox/abc" becomes ".../abc".
                        modifiedUrl = originalUrl.replaceAll("lightbox/?", "");
                        Log.d(TAG, "Detected a Samsung S3. Open link \"" + modifiedUrl +
                                "\" instead of \"" + originalUrl + "\"");
                    }
                    if (config.openInternally()) {
                        intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
                        intent.putExtra(WebBrowserActivity.URL_KEY, modifiedUrl);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(modifiedUrl));
                    }
                } else if (SUPPORTED_BUTTONS.get(7).equals(buttonFunction)) {
                    Festival festival = appData.getFestival();
                    intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
                    // Admission HTML is always passed; the phone and URL extras are added only
                    // when the festival has them.
                    intent.putExtra(WebBrowserActivity.HTML_KEY, festival.getAdmission());

                    String ticketPhoneNumber = festival.getTicketPhoneNumber();
                    if (ticketPhoneNumber != null && !"".equals(ticketPhoneNumber)) {
                        intent.putExtra(WebBrowserActivity.TICKET_PHONE_KEY, ticketPhoneNumber);
                    }
                    URL ticketUrl = festival.getTicketURL();
                    if (ticketUrl != null) {
                        intent.putExtra(WebBrowserActivity.TICKET_URL_KEY, ticketUrl.toExternalForm());
                    }
                    appState.getStats().getCounter(Counter.Type.ADMISSION).increment();
                } else if (SUPPORTED_BUTTONS.get(8).equals(buttonFunction) ||
                        SUPPORTED_BUTTONS.get(9).equals(buttonFunction)) {
                	intent = new Intent(getApplicationContext(), SponsorListActivity.class);
                } else if (SUPPORTED_BUTTONS.get(10).equals(buttonFunction)) {
                    Festival festival = appData.getFestival();
                    intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
                    intent.putExtra(WebBrowserActivity.HTML_KEY, festival.getDescription());
                    appState.getStats().getCounter(Counter.Type.INFO).increment();

                } else if (SUPPORTED_BUTTONS.get(11).equals(buttonFunction)) {
                    PackageManager pm = getPackageManager();
                    // Location support is checked again at press time.
                    if (pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                        intent = new Intent(getApplicationContext(), CheckinActivity.class);
                    }
                } else if (SUPPORTED_BUTTONS.get(12).equals(buttonFunction)) {
                    Festival festival = appData.getFestival();
                    Date start = festival.getSelleLorStart();
                    Date end = festival.getSelleLorEnd();
                    Date now = Calendar.getInstance(getResources().getConfiguration().locale).getTime();
                    // The screen opens only when the controller exists and the current time lies
                    // strictly between the start and end dates; otherwise the unavailable message
                    // is shown.
                    if (whamController != null &&
                            start != null && end != null &&
                            start.before(now) && end.after(now)) {
                        whamController.addSong(1, WhamController.SongLocation.ASSETS, "scores/songs/trueThrushRadio.js");
                        whamController.setDemoSongNumber(1);

                        intent = new Intent(getApplicationContext(), WhamActivity.class);
                    } else {
                        // Only English and French messages exist; any language but French gets
                        // the English one.
                        if (!"fr".equals(lastLocale)) {
                            intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
                            intent.putExtra(
                                    WebBrowserActivity.HTML_KEY,
                                    festival.getSelleLorUnavailableMessageEnglish());
                        } else {
                            intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
                            intent.putExtra(
                                    WebBrowserActivity.HTML_KEY,
                                    festival.getSelleLorUnavailableMessageFrench());
                        }
                    }
                } else if (SUPPORTED_BUTTONS.get(13).equals(buttonFunction)) {
                    intent = new Intent(getApplicationContext(), ArtezActivity.class);
                    Festival festival = appData.getFestival();
                    String eventId = festival.getArtezEventId();
                    intent.putExtra(ArtezActivity.EXTRA_ARTEZ_EVENT_ID, eventId);
                    intent.putExtra(ArtezActivity.EXTRA_ARTEZ_BUTTON_ID, button.getId());
                }

                // Every launched intent carries the button title and whether this landing has a
                // slideshow.
                if (intent != null) {
                    intent.putExtra("title", button.getTitle());
                    intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, hasSlideshow);
                    startActivity(intent);
                }
            }
		});
	}

    /**
     * Called for data updates while registered between onStart and onStop; only the banners are
     * refreshed, not the button grid.
     */
    @Override
    public void onAppDataChanged(AppData appData) {
        if(banners != null)
        {
        	banners.onAppDataLoad(appData);
        }
    }
	
}
