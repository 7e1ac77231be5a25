/*
 * Shows one participant's fundraising progress for one event. It reads an event id and a button id
 * from the launching intent, looks the button up in locally loaded app data, and labels every
 * control from that button's Artez configuration or from the JsonArtezButtonConfig defaults. A
 * login (user and password) comes from shared preferences or from a login activity started for a
 * result, and is handed to FetchArtezDataTask. That task's result is kept in _artezData and drawn
 * by showArtezData. Three view modes, switched by the bottom buttons, decide which panels are
 * visible; the share and donate buttons call empty protected hooks, and a missing event id or
 * button, a failed fetch or a logout end the screen through finish().
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.Media;
import com.miretra.mea2.models.artez.ArtezMobileParticipantWithSourceData;
import com.miretra.mea2.models.artez.ArtezParticipant;
import com.miretra.mea2.models.artez.ArtezTeam;
import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.JsonArtezButtonConfig;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.tasks.ArtezGetDataTask;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.Formatter;
import java.util.List;

/**
 * The app-data listener method does nothing; data is instead read synchronously through
 * AppState.loadData, once in onCreate and again for each background image lookup.
 */
public class ArtezActivity extends Activity implements AppState.OnAppDataLoadedListener {

    /* Public */
    public static final String EXTRA_ARTEZ_EVENT_ID = "ArtezEventId";
    public static final String EXTRA_ARTEZ_BUTTON_ID = "ArtezButtonId";
    /**
     * Default passed to getLongExtra and compared after unboxing in findArtezButton, so an intent
     * with no button id, or with -1, finds no button and gets the missing-button dialog.
     */
    public static final Long EXTRA_INVALID_ARTEZ_BUTTON_ID = new Long(-1);
    /**
     * These four media tag names are matched exactly against MediaTag names by
     * getArtezBackgroundImage, each choosing the picture for one ImageView of the progress panel.
     */
    public static final String MEDIA_TAG_ARTEZ_BACKGROUND = "artez_background";
    public static final String MEDIA_TAG_ARTEZ_PROGRESS_BACKGROUND = "artez_progress_background";
    public static final String MEDIA_TAG_ARTEZ_THERMO_BACKGROUND = "artez_thermo_bgnd";
    public static final String MEDIA_TAG_ARTEZ_PROGRESS_BAND_BACKGROUND = "artez_progress_band_background";

    /**
     * Request code that onActivityResult checks to recognise the login screen's reply.
     */
    static final int GET_ARTEZ_LOGIN_REQUEST = 0;
    /**
     * Name of the private preferences file holding the remembered login; only user and password
     * are kept, so a rebuilt login always takes its event id from the current intent.
     */
    public static final String ARTEZ_PREFERENCES = "ArtezPreferences";
    public static final String ARTEZ_PREFERENCES_KEY_USER = "User";
    public static final String ARTEZ_PREFERENCES_KEY_PASSWORD = "Password";
    private AppState _appState;
    private AppData _appData;
    private String _eventId;
    private Button _artezButton;
    private ArtezButtonConfig _artezConfig;
    /**
     * Set only by FetchArtezDataTask on a non-null result; every setter reached from showArtezData
     * reads it.
     */
    private ArtezMobileParticipantWithSourceData _artezData;
    /**
     * Not written to the saved instance state, so a recreated screen starts again in MyProgress.
     */
    private ViewMode _viewMode = ViewMode.MyProgress;

    /**
     * MyProgress and TeamProgress share the data panel and differ only in the participant amount
     * widgets and in which percentage setRaisedText formats; GetSponsors swaps to the share and
     * donate panel.
     */
    private enum ViewMode {
        MyProgress,
        TeamProgress,
        GetSponsors
    }

    /**
     * Each failed check leads to a dialog whose OK button calls finish(), so a screen without a
     * usable event id or button is closed once the user acknowledges it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The event id is checked before setContentView, so the dialog for a missing id appears
        // over an activity that has no layout.
        _eventId = getIntent().getStringExtra(EXTRA_ARTEZ_EVENT_ID);
        if (_eventId == null) {
            showAlertDialog(R.string.message_artez_missing_eventid_dialog_title, R.string.message_artez_missing_eventid_dialog_message);
        }
        else {
            setContentView(R.layout.activity_artez);

            // App data must be loaded before findArtezButton, which returns null when _appData is
            // null.
            _appState = new AppState(this);
            _appData = _appState.loadData();
            _artezButton = findArtezButton(getIntent().getLongExtra(EXTRA_ARTEZ_BUTTON_ID, EXTRA_INVALID_ARTEZ_BUTTON_ID));
            if (_artezButton == null) {
                showAlertDialog(R.string.message_artez_missing_button_dialog_title, R.string.message_artez_missing_button_dialog_message);
            }
            else {
                // _artezConfig may be null; every label and template getter below then falls back
                // to the matching JsonArtezButtonConfig default.
                _artezConfig = _artezButton.getArtezConfig();

                String title = _artezButton.getTitle();
                if (title == null) {
                    title = getString(R.string.message_artez_activity_default_title);
                }
                setTitle(title);
                // Both initializers call findViewById and read _artezConfig, so they must run
                // after setContentView and the config lookup.
                initializeBottomButtons();
                initializeGetSponsorsButtons();

                // A recreated screen fetches the data again with the stored login; without one, the
                // login screen started before still returns its result.
                ArtezLogin login = getStoredLogin();
                // A fresh start without a remembered login opens the login screen; a stored login
                // skips it and fetches at once.
                if (login == null) {
                    if (savedInstanceState == null) {
                        showArtezLoginScreen();
                    }
                }
                else {
                    fetchArtezData(login);
                }
            }
        }
    }

    /**
     * Each label or button takes its text from the config when one exists, else from the matching
     * default; each button is wired to one protected hook, so a subclass supplies the actual share
     * or donate action.
     */
    private void initializeGetSponsorsButtons() {
        String text;

        TextView labelSpreadTheWord = (TextView)findViewById(R.id.artez_label_spread_the_word);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezShareLabel();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_SHARE_LABEL;
        }
        labelSpreadTheWord.setText(text);

        android.widget.Button btnSponsorMe = (android.widget.Button)findViewById(R.id.artez_button_sponsor_me);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezShareEmailForParticipantButton();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_SHARE_EMAIL_FOR_PARTICIPANT_BUTTON;
        }
        btnSponsorMe.setText(text);
        btnSponsorMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareEmailForParticipantButtonClicked();
            }
        });

        android.widget.Button btnJoinMyTeam = (android.widget.Button)findViewById(R.id.artez_button_join_my_team);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezShareEmailForTeamButton();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_SHARE_EMAIL_FOR_TEAM_BUTTON;
        }
        btnJoinMyTeam.setText(text);
        btnJoinMyTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareEmailForTeamButtonClicked();
            }
        });

        android.widget.Button btnFacebook = (android.widget.Button)findViewById(R.id.artez_button_facebook);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezShareFacebookButton();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_SHARE_FACEBOOK_BUTTON;
        }
        btnFacebook.setText(text);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareFacebookButtonClicked();
            }
        });

        android.widget.Button btnTwitter = (android.widget.Button)findViewById(R.id.artez_button_twitter);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezShareTwitterButton();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_SHARE_TWITTER_BUTTON;
        }
        btnTwitter.setText(text);
        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareTwitterButtonClicked();
            }
        });

        TextView labelDonate = (TextView)findViewById(R.id.artez_label_donate);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezDonateLabel();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_DONATE_LABEL;
        }
        labelDonate.setText(text);

        android.widget.Button btnPleaseDonate = (android.widget.Button)findViewById(R.id.artez_button_please_donate);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezDonateFromParticipant();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_DONATE_FROM_PARTICIPANT;
        }
        btnPleaseDonate.setText(text);
        btnPleaseDonate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPleaseDonateParticipantButtonClicked();
            }
        });

        android.widget.Button btnPleaseDonateTeam = (android.widget.Button)findViewById(R.id.artez_button_please_donate_team);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezDonateFromTeam();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_DONATE_FROM_TEAM;
        }
        btnPleaseDonateTeam.setText(text);
        btnPleaseDonateTeam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPleaseDonateTeamButtonClicked();
            }
        });
    }

    /**
     * Does nothing here, like the other five share and donate hooks; a subclass overrides it to
     * act on the click routed from initializeGetSponsorsButtons.
     */
    protected void onShareEmailForParticipantButtonClicked() {
        // for app usage
    }

    protected void onShareEmailForTeamButtonClicked() {
        // for app usage
    }

    protected void onShareFacebookButtonClicked() {
        // for app usage
    }

    protected void onShareTwitterButtonClicked() {
        // for app usage
    }

    protected void onPleaseDonateParticipantButtonClicked() {
        // for app usage
    }

    protected void onPleaseDonateTeamButtonClicked() {
        // for app usage
    }

    /**
     * Wires the three mode buttons; a click only changes _viewMode and panel visibility and does
     * not fetch the data again.
     */
    private void initializeBottomButtons() {
        String text;

        android.widget.Button btnMyProgress = (android.widget.Button)findViewById(R.id.artez_button_my_progress);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezMyProgressTitle();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_MY_PROGRESS_TITLE;
        }
        btnMyProgress.setText(text);
        btnMyProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyProgressButtonClicked();
            }
        });

        android.widget.Button btnMyTeamProgress = (android.widget.Button)findViewById(R.id.artez_button_my_team_progress);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezTeamProgressTitle();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_TEAM_PROGRESS_TITLE;
        }
        btnMyTeamProgress.setText(text);
        btnMyTeamProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTeamProgressButtonClicked();
            }
        });

        android.widget.Button btnGetSponsors = (android.widget.Button)findViewById(R.id.artez_button_get_sponsors);
        if (_artezConfig != null) {
            text = _artezConfig.getArtezGetSponsorsTitle();
        }
        else {
            text = JsonArtezButtonConfig.DEFAULT_ARTEZ_GET_SPONSORS_TITLE;
        }
        btnGetSponsors.setText(text);
        btnGetSponsors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetSponsorsButtonClicked();
            }
        });
    }

    /**
     * The mode is stored before the panels change so that a later showArtezData, via
     * setViewFromCurrentMode, restores the same view; setRaisedText runs only inside
     * showArtezData, so its text keeps the mode of the last fetch.
     */
    protected void onMyProgressButtonClicked() {
        _viewMode = ViewMode.MyProgress;
        setViewMyProgress();
    }

    protected void onTeamProgressButtonClicked() {
        _viewMode = ViewMode.TeamProgress;
        setViewTeamProgress();
    }

    protected void onGetSponsorsButtonClicked() {
        _viewMode = ViewMode.GetSponsors;
        setViewGetSponsors();
    }

    /**
     * Shows the data panel and the participant's amount with its label; setViewTeamProgress
     * differs only by hiding those two widgets.
     */
    private void setViewMyProgress() {
        findViewById(R.id.artez_data_view).setVisibility(View.VISIBLE);
        findViewById(R.id.artez_get_sponsors_view).setVisibility(View.GONE);

        findViewById(R.id.artez_amount_raised_aids_ottawa_366).setVisibility(View.VISIBLE);
        findViewById(R.id.artez_amount_raised_label_aids_ottawa_366).setVisibility(View.VISIBLE);
    }

    private void setViewTeamProgress() {
        findViewById(R.id.artez_data_view).setVisibility(View.VISIBLE);
        findViewById(R.id.artez_get_sponsors_view).setVisibility(View.GONE);

        findViewById(R.id.artez_amount_raised_aids_ottawa_366).setVisibility(View.GONE);
        findViewById(R.id.artez_amount_raised_label_aids_ottawa_366).setVisibility(View.GONE);
    }

    /**
     * The amount widgets keep whatever state the last progress mode gave them, which does not
     * matter while the whole data panel is hidden.
     */
    private void setViewGetSponsors() {
        findViewById(R.id.artez_data_view).setVisibility(View.GONE);
        findViewById(R.id.artez_get_sponsors_view).setVisibility(View.VISIBLE);
    }

    /**
     * Skips the lookup and returns null when the id equals the -1 sentinel or no app data was
     * loaded; for example an intent lacking the extra yields -1, so onCreate shows the
     * missing-button dialog.
     */
    private Button findArtezButton(long artezButtonId) {
        Button artezButton = null;

        if ((artezButtonId != EXTRA_INVALID_ARTEZ_BUTTON_ID) && (_appData != null)) {
            artezButton = _appData.findButton(artezButtonId);
        }

        return artezButton;
    }

    /**
     * Replaces the main panel with the progress indicator while the fetch runs; hideLoginProgress,
     * called from onPostExecute, reverses it.
     */
    private void showLoginProgress() {
        findViewById(R.id.artez_login_status).setVisibility(View.VISIBLE);
        findViewById(R.id.artez_view).setVisibility(View.GONE);
    }

    private void hideLoginProgress() {
        findViewById(R.id.artez_login_status).setVisibility(View.GONE);
        findViewById(R.id.artez_view).setVisibility(View.VISIBLE);
    }

    /**
     * The login activity answers through onActivityResult under GET_ARTEZ_LOGIN_REQUEST.
     */
    private void showArtezLoginScreen() {
        Intent intent = new Intent(getApplicationContext(), ArtezLoginActivity.class);
        startActivityForResult(intent, GET_ARTEZ_LOGIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A reply that is not RESULT_OK or carries no data calls finish(); a reply missing user or
        // password also finishes, while one carrying both is remembered in preferences and used to
        // fetch.
        if (requestCode == GET_ARTEZ_LOGIN_REQUEST) {
            if (resultCode != RESULT_OK || data == null) {
                finish();
            }

            ArtezLogin login = getLoginFromResult(data);
            if (login == null) {
                finish();
            }
            else {
                storeLogin(login);
                fetchArtezData(login);
            }
        }
    }

    /**
     * Both extras must be non-null, otherwise null is returned; the login is bound to this
     * screen's event id, so user "a" and password "b" for event "E" become ArtezLogin("E", "a",
     * "b").
     */
    private ArtezLogin getLoginFromResult(Intent data) {
        ArtezLogin login = null;

        if (data != null) {
            String user = data.getStringExtra(ArtezLoginActivity.RESULT_EXTRA_USER);
            String password = data.getStringExtra(ArtezLoginActivity.RESULT_EXTRA_PASSWORD);
            if (user != null && password != null) {
                login = new ArtezLogin(_eventId, user, password);
            }
        }

        return login;
    }

    /**
     * Reached only from onPostExecute with a non-null result, so _artezData is set. Panel
     * visibility is fixed first, then the four background images are requested, then the texts are
     * filled in.
     */
    private void showArtezData() {
        setViewFromCurrentMode();

        setButtonsVisibility();

        setArtezBackgroundImage();
        setArtezProgressBackgroundImage();
        setArtezThermoBackgroundImage();
        setArtezProgressBandBackground();

        setWelcomeText();
        setRaisedText(); // you... | your team... depending on mode
        setRaisedTotal();
        setRaisedTotalLabel(); // raised for event
        setAmountRaised_AIDSOttawa366();
    }

    /**
     * The team progress, join-my-team and donate-to-team buttons appear only when the fetched data
     * has a team; without one the user cannot reach TeamProgress.
     */
    private void setButtonsVisibility() {
        if (_artezData.getTeam() != null) {
            findViewById(R.id.artez_button_my_team_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.artez_button_join_my_team).setVisibility(View.VISIBLE);
            findViewById(R.id.artez_button_please_donate_team).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.artez_button_my_team_progress).setVisibility(View.GONE);
            findViewById(R.id.artez_button_join_my_team).setVisibility(View.GONE);
            findViewById(R.id.artez_button_please_donate_team).setVisibility(View.GONE);
        }
    }

    /**
     * Any mode other than the two progress modes falls through to GetSponsors.
     */
    private void setViewFromCurrentMode() {
        if (_viewMode == ViewMode.MyProgress) {
            setViewMyProgress();
        }
        else if (_viewMode == ViewMode.TeamProgress) {
            setViewTeamProgress();
        }
        else {
            setViewGetSponsors();
        }
    }

    /**
     * Uses a fixed template rather than the config: an amount of 1234.5 and a percentage of 61.7
     * give "$1234.50 (62%)", where %% writes a literal percent sign. Nothing changes when there is
     * no data or no participant.
     */
    private void setAmountRaised_AIDSOttawa366() {
        if (_artezData != null) {
            ArtezParticipant participant = _artezData.getParticipant();
            if (participant != null) {
                Double amount = participant.getThermometerAmount();
                Double thermoPercentage = participant.getThermometerPercentage();
                String textTemplate = "$%.02f (%.0f%%)";

                String text;
                TextView tv = (TextView)findViewById(R.id.artez_amount_raised_aids_ottawa_366);
                // A new Formatter is built and closed for each text, here and in setRaisedText and
                // setRaisedTotal.
                Formatter formatter = new Formatter();
                text = formatter.format(textTemplate, amount, thermoPercentage).toString();
                formatter.close();
                tv.setText(text);
            }
        }
    }

    private void setRaisedText() {
        if (_artezData != null) {
            TextView tv = (TextView)findViewById(R.id.artez_so_far_raised);
            tv.setVisibility(View.GONE); // the text is still filled in, but the view stays hidden
            Double percentage;
            String textTemplate;
            // The percentage comes from the participant in MyProgress or from the team in
            // TeamProgress. In GetSponsors, or when that participant or team is missing, the
            // method returns and leaves the earlier text in place.
            if (_viewMode == ViewMode.MyProgress) {
                ArtezParticipant participant = _artezData.getParticipant();
                if (participant == null) {
                    return;
                }
                percentage = participant.getThermometerPercentage();
                textTemplate = getArtezProgressYouRaised();
            }
            else if (_viewMode == ViewMode.TeamProgress) {
                ArtezTeam team = _artezData.getTeam();
                if (team == null) {
                    return;
                }
                percentage = team.getTeamThermometerPercentage();
                textTemplate = getArtezProgressTeamRaised();
            }
            else {
                return;
            }

            String text;
            Formatter formatter = new Formatter();
            // The config template is a Formatter pattern that receives a single argument, the
            // percentage; with a template like "%.0f%%", a value of 45.6 prints as "46%".
            text = formatter.format(textTemplate, percentage).toString();
            formatter.close();
            tv.setText(text);
        }
    }

    /**
     * Like the other template getters below, it returns the config's value whenever a config
     * exists and the JsonArtezButtonConfig default only when the config is null.
     */
    private String getArtezProgressTeamRaised() {
        String textTemplate;
        if (_artezConfig != null) {
            textTemplate = _artezConfig.getArtezProgressTeamRaised();
        }
        else {
            textTemplate = JsonArtezButtonConfig.DEFAULT_ARTEZ_PROGRESS_TEAM_RAISED;
        }
        return textTemplate;
    }

    private String getArtezProgressYouRaised() {
        String textTemplate;
        if (_artezConfig != null) {
            textTemplate = _artezConfig.getArtezProgressYouRaised();
        }
        else {
            textTemplate = JsonArtezButtonConfig.DEFAULT_ARTEZ_PROGRESS_YOU_RAISED;
        }
        return textTemplate;
    }

    /**
     * Leaves the welcome text untouched when there is no participant or no first name; otherwise
     * every occurrence of TAG_PARTICIPANT_FIRST_NAME is replaced literally, since String.replace
     * does not use regular expressions.
     */
    private void setWelcomeText() {
        String labelText;
        ArtezParticipant participant = _artezData.getParticipant();
        if (participant == null || participant.getFirstName() == null) {
            return;
        }
        String participantName = participant.getFirstName();
        String textTemplate = getArtezProgressWelcome();
        labelText = textTemplate.replace(JsonArtezButtonConfig.TAG_PARTICIPANT_FIRST_NAME, participantName);
        TextView tv = (TextView)findViewById(R.id.artez_welcome);
        tv.setText(labelText);

    }

    private String getArtezProgressWelcome() {
        String textTemplate;
        if (_artezConfig != null) {
            textTemplate = _artezConfig.getArtezProgressWelcome();
        }
        else {
            textTemplate = JsonArtezButtonConfig.DEFAULT_ARTEZ_PROGRESS_WELCOME;
        }
        return textTemplate;
    }

    /**
     * Assumes the fetched data carries an event. The event total is formatted with the
     * money-format template, which receives one argument.
     */
    private void setRaisedTotal() {
        String textTemplate;
        String labelText;

        Double eventAmountRaised = _artezData.getEvent().getEventAmountRaised();
        textTemplate = getArtezProgressMoneyFormat();
        TextView tv = (TextView)findViewById(R.id.artez_raised_total);

        Formatter formatter = new Formatter();
        labelText = formatter.format(textTemplate, eventAmountRaised).toString();
        formatter.close();
        tv.setText(labelText);
    }

    private String getArtezProgressMoneyFormat() {
        String textTemplate;
        if (_artezConfig != null) {
            textTemplate = _artezConfig.getArtezProgressMoneyFormat();
        }
        else {
            textTemplate = JsonArtezButtonConfig.DEFAULT_ARTEZ_PROGRESS_MONEY_FORMAT;
        }
        return textTemplate;
    }

    /**
     * Every occurrence of TAG_EVENT_NAME in the template is replaced literally with the event's
     * name.
     */
    private void setRaisedTotalLabel() {
        String labelText;

        String eventName = _artezData.getEvent().getEventName();
        String textTemplate = getArtezProgressEventRaised();
        labelText = textTemplate.replace(JsonArtezButtonConfig.TAG_EVENT_NAME, eventName);
        TextView tv = (TextView)findViewById(R.id.artez_raised_total_label);
        tv.setText(labelText);
    }

    private String getArtezProgressEventRaised() {
        String textTemplate;
        if (_artezConfig != null) {
            textTemplate = _artezConfig.getArtezProgressEventRaised();
        }
        else {
            textTemplate = JsonArtezButtonConfig.DEFAULT_ARTEZ_PROGRESS_EVENT_RAISED;
        }
        return textTemplate;
    }

    /**
     * Like the other three background setters, it finds the image by tag and starts a load only
     * when one was found; otherwise the ImageView keeps whatever the layout gave it. The listener
     * looks the view up again when the bitmap arrives.
     */
    private void setArtezThermoBackgroundImage() {
        Image image = getArtezBackgroundImage(MEDIA_TAG_ARTEZ_THERMO_BACKGROUND);

        ImageLoader artezThermoBackgroundLoader = new ImageLoader(this, true);
        ImageLoader.LoadListener artezThermoBackgroundListener =
                new ImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(URL url, Bitmap bmp) {
                        ImageView artezBackground = (ImageView)findViewById(R.id.artez_thermo_background);
                        artezBackground.setImageBitmap(bmp);
                    }
                };
        if (image != null) {
            artezThermoBackgroundLoader.load(image.getSafeURL(), artezThermoBackgroundListener);
        }
    }

    private void setArtezProgressBandBackground() {
        Image image = getArtezBackgroundImage(MEDIA_TAG_ARTEZ_PROGRESS_BAND_BACKGROUND);

        ImageLoader artezThermoProgressBandBackgroundLoader = new ImageLoader(this, true);
        ImageLoader.LoadListener artezThermoProgressBandBackgroundListener =
                new ImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(URL url, Bitmap bmp) {
                        ImageView artezBackground = (ImageView)findViewById(R.id.artez_progress_band_background);
                        artezBackground.setImageBitmap(bmp);
                    }
                };
        if (image != null) {
            artezThermoProgressBandBackgroundLoader.load(image.getSafeURL(), artezThermoProgressBandBackgroundListener);
        }
    }

    private void setArtezProgressBackgroundImage() {
        Image image = getArtezBackgroundImage(MEDIA_TAG_ARTEZ_PROGRESS_BACKGROUND);

        ImageLoader artezProgressBackgroundLoader = new ImageLoader(this, true);
        ImageLoader.LoadListener artezProgressBackgroundListener =
                new ImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(URL url, Bitmap bmp) {
                        ImageView artezBackground = (ImageView)findViewById(R.id.artez_progress_background);
                        artezBackground.setImageBitmap(bmp);
                    }
                };
        if (image != null) {
            artezProgressBackgroundLoader.load(image.getSafeURL(), artezProgressBackgroundListener);
        }
    }

    private void setArtezBackgroundImage() {
        Image image = getArtezBackgroundImage(MEDIA_TAG_ARTEZ_BACKGROUND);

        ImageLoader artezBackgroundLoader = new ImageLoader(this, true);
        ImageLoader.LoadListener artezBackgroundListener =
                new ImageLoader.LoadListener() {
                    @Override
                    public void onLoaded(URL url, Bitmap bmp) {
                        ImageView artezBackground = (ImageView)findViewById(R.id.artez_background);
                        artezBackground.setImageBitmap(bmp);
                    }
                };
        if (image != null) {
            artezBackgroundLoader.load(image.getSafeURL(), artezBackgroundListener);
        }
    }

    /**
     * Three steps: find the MediaTag with this exact name, find the first Media listing that tag's
     * id, then take that media's first image. A miss at any step returns null. For example, a tag
     * named artez_background with id 7 selects the first media whose tag list holds id 7.
     */
    private Image getArtezBackgroundImage(final String imageTagName) {
        Image artezBkgndImage = null;

        // App data is reloaded from AppState on each call rather than reusing _appData.
        AppData appData = _appState.loadData();
        MediaTag artezBackgroundTag = appData.findMediaTag(new Criteria<MediaTag>() {
            @Override
            public boolean matches(MediaTag item) {
                // compareTo returning 0 means the two strings are equal, so the match is exact and
                // case-sensitive.
                return item.getName().compareTo(imageTagName) == 0;
            }
        });

        if (artezBackgroundTag != null) {
            final long tagId = artezBackgroundTag.getId();
            Media artezBackgroundImageMedia = appData.findMedia(new Criteria<Media>() {
                @Override
                public boolean matches(Media item) {
                    // Becomes true as soon as any non-null tag on the media has the wanted id;
                    // media with no tag list never match.
                    boolean done = false;
                    List<MediaTag> mediaTags = item.getTags();
                    if (mediaTags != null) {
                        for (MediaTag mediaTag : mediaTags) {
                            if (mediaTag != null && mediaTag.getId() == tagId) {
                                done = true;
                                break;
                            }
                        }
                    }
                    return done;
                }
            });

            if (artezBackgroundImageMedia != null) {
                List<Image> ImageList = artezBackgroundImageMedia.getImageList();
                if (ImageList != null && !ImageList.isEmpty()) {
                    // Only the first image of the matched media is used; the rest of the list is
                    // ignored.
                    artezBkgndImage = ImageList.get(0);
                }
            }
        }

        return artezBkgndImage;
    }

    /**
     * A null login does nothing. Otherwise the progress view is shown before execute, so the
     * hideLoginProgress call in onPostExecute always has something to undo.
     */
    private void fetchArtezData(ArtezLogin login) {
        if (login != null) {
            FetchArtezDataTask task = new FetchArtezDataTask(login);
            showLoginProgress();
            task.execute();
        }
    }

    /**
     * Both keys must be present. If either is missing it returns null, and a fresh onCreate then
     * opens the login screen.
     */
    private ArtezLogin getStoredLogin() {
        SharedPreferences prefs = getArtezSharedPreferences();

        String user = prefs.getString(ARTEZ_PREFERENCES_KEY_USER, null);
        String password = prefs.getString(ARTEZ_PREFERENCES_KEY_PASSWORD, null);
        ArtezLogin login;
        if (user == null || password == null) {
            login = null;
        }
        else {
            login = new ArtezLogin(_eventId, user, password);
        }
        return login;
    }

    /**
     * commit() writes synchronously, and the boolean it returns is not checked.
     */
    private void storeLogin(ArtezLogin login) {
        if (login != null) {
            SharedPreferences prefs = getArtezSharedPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(ARTEZ_PREFERENCES_KEY_USER, login.getUser());
            editor.putString(ARTEZ_PREFERENCES_KEY_PASSWORD, login.getPassword());
            editor.commit();
        }
    }

    /**
     * Called on logout and after a failed fetch, so the next opening of this screen starts with
     * the login screen.
     */
    private void removeStoredLogin() {
        SharedPreferences prefs = getArtezSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(ARTEZ_PREFERENCES_KEY_USER);
        editor.remove(ARTEZ_PREFERENCES_KEY_PASSWORD);
        editor.commit();
    }

    /**
     * Every read, write and removal of the login goes through this one private preferences file.
     */
    private SharedPreferences getArtezSharedPreferences() {
        return getSharedPreferences(ARTEZ_PREFERENCES, MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_artez, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Logout clears the remembered login before closing, so a relaunch cannot reuse it.
        switch (item.getItemId()) {
            case R.id.action_logout:
                removeStoredLogin();
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Shown from onPostExecute when the fetch returns null; its OK button finishes the activity.
     */
    public void showLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_artez_login_failed_dialog_message)
               .setTitle(R.string.message_artez_login_failed_dialog_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both parameters are string resource ids, for the title and the message; OK finishes the
     * activity. Used for a missing event id or a missing button.
     */
    private void showAlertDialog(int artezMissingDialogTitle, int artezMessageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(artezMessageId)
               .setTitle(artezMissingDialogTitle);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Empty: receiving app data through this listener changes no state.
     */
    @Override
    public void onAppDataLoad(AppData appData) {
    }

    /**
     * Builds the base task from the three parts of the login. onPostExecute treats a null result
     * as a failed login.
     */
    public class FetchArtezDataTask extends ArtezGetDataTask {

        public FetchArtezDataTask(ArtezLogin login) {
            super(login.getEventId(), login.getUser(), login.getPassword());
        }

        @Override
        protected void onPostExecute(ArtezMobileParticipantWithSourceData result) {
            hideLoginProgress();
            // The failure dialog is shown first and the stored login is removed right after, while
            // the dialog waits for OK to finish the screen.
            if (result == null) {
                showLoginFailedDialog();
                removeStoredLogin();
            }
            else {
                _artezData = result;
                showArtezData();
            }
        }
    }

    /**
     * Holds the event id from the intent together with the user and password from the login screen
     * or from preferences; FetchArtezDataTask reads all three.
     */
    public class ArtezLogin {
        private String _eventId;
        private String _user;
        private String _password;

        public ArtezLogin(String eventId, String user, String password) {
            _eventId = eventId;
            _user = user;
            _password = password;
        }

        public String getEventId() {
            return _eventId;
        }

        public void setEventId(String _eventId) {
            this._eventId = _eventId;
        }

        public String getUser() {
            return _user;
        }

        public void setUser(String _user) {
            this._user = _user;
        }

        public String getPassword() {
            return _password;
        }

        public void setPassword(String _password) {
            this._password = _password;
        }
    }
}
