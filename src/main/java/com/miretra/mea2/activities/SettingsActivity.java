/*
 * Shows the settings screen: a language picker, a data reset button and the app version. onCreate
 * binds the views and asks AppState to load data; onAppDataLoad, also reached through
 * onAppDataChanged once onStart has registered the listener, rebuilds the radio buttons from the
 * festival's language list. Checking a button stores that language as the preferred one and
 * relabels the screen. Listeners are attached only after the initial button is checked, so
 * building the list never counts as a user choice.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.mea.adtran.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class SettingsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	private static final String TAG = "com.miretra.mea2.activities.SettingsActivity";

	public static final String LANGUAGE_DIALOG_TAG = "com.miretra.mea2.activities.languageDialog";

	/**
	 * Position of the chosen language in languages and in the radio group, whose buttons are added
	 * in the same order; -1 means none.
	 */
	private int selectedLanguageIndex = -1;

	private AppState appState;

	private String[] languages;
	private String[] languageLabels;
	private RadioGroup languageRadioButtonsGroup;
	private Button resetDataButton;
	private TextView languageSelectorTitle;
	private TextView versionValue;
	private TextView versionTitle;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Created per activity; loadData below reports back through onAppDataLoad because this
		// activity is the listener.
		this.appState = new AppState(this);

		setContentView(R.layout.activity_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.settings);

		languageSelectorTitle = (TextView) findViewById(R.id.settings_languages_radiogroup_title);
		languageRadioButtonsGroup = (RadioGroup) findViewById(R.id.settings_languages_radiogroup);
		resetDataButton = (Button) findViewById(R.id.setting_reset_data_button);
		versionValue = (TextView) findViewById(R.id.setting_version_value);
		versionTitle = (TextView) findViewById(R.id.setting_version_title);

		initResetDataButton();

		this.appState.loadData(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen rather than starting a parent activity.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * index comes from a radio button position, which matches the languages array because
	 * initLanguageSelectionRadioButtons adds one button per language in order.
	 */
	public void onLanguageSelected(int index) {
		selectedLanguageIndex = index;
		appState.setPreferredLanuage(languages[selectedLanguageIndex]);
		// The counter is keyed by language code, so each language keeps its own count of
		// selections.
		appState.getStats().getCounter(Counter.Type.LANGUAGE, languages[selectedLanguageIndex]).increment();

		// Refresh the visible texts in the newly selected language
		getSupportActionBar().setTitle(R.string.settings);
		languageSelectorTitle.setText(R.string.setting_language);
		resetDataButton.setText(R.string.setting_reset_data);
		versionTitle.setText(R.string.setting_version_number);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Language is set up on each start before listening, so text loaded afterwards follows the
		// preference.
		appState.initLanguage();
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering here stops data changes from rebuilding the views of a stopped screen.
		appState.removeListener(this);
	}

	@Override
	public void onAppDataChanged(AppData data) {
		// A change is handled like a fresh load, so it also bumps the SETTINGS counter and
		// rebuilds the whole radio group.
		onAppDataLoad(data);
	}

	@Override
	public void onAppDataLoad(AppData data) {
		appState.getStats().getCounter(Counter.Type.SETTINGS).increment();

		setVersionValue();

		initLanguageSelectionRadioButtons(data);
	}

	private void initLanguageSelectionRadioButtons(AppData data) {
		final String currentPreferred = appState.getPreferredLanguage();

		// For example languages {"en", "fi"} with preferred "fi" gives index 1 and the second
		// button checked; preferred "de" matches nothing and falls back to index 0.
		languages = data.getFestival().getLanguages();
		languageLabels = new String[languages.length];

		// Clearing first keeps repeated loads from stacking duplicate buttons.
		languageRadioButtonsGroup.removeAllViews();
		selectedLanguageIndex = -1;

		for (int i = 0; i < languages.length; i++) {
			try {
				languageLabels[i] = AppData.labelLanguage(languages[i]);
			} catch (IllegalArgumentException e) {
				// A code that cannot be labelled still gets a button, with blank text, so button
				// positions stay aligned with languages.
				languageLabels[i] = "";
			}

			if (languages[i].equals(currentPreferred)) {
				selectedLanguageIndex = i;
			}

			RadioButton button = getLanguageRadioButton(languageLabels[i]);
			languageRadioButtonsGroup.addView(button);
		}

		// With no match for the stored preference the first language is shown as selected; with an
		// empty list the index stays at -1 and no button is checked.
		if (selectedLanguageIndex < 0 && languages.length > 0 ) {
			selectedLanguageIndex = 0;
		}

		// The bounds check keeps an index outside the rebuilt list from making getChildAt return
		// null.
		if (selectedLanguageIndex >= 0 && selectedLanguageIndex <= languageRadioButtonsGroup.getChildCount() - 1) {
			RadioButton button = (RadioButton) languageRadioButtonsGroup.getChildAt(selectedLanguageIndex);
			button.setChecked(true);
		} else if (languageRadioButtonsGroup.getChildCount() > 0) {
			// Selected language is not available, use the first one
			RadioButton button = (RadioButton) languageRadioButtonsGroup.getChildAt(0);
			button.setChecked(true);
		}

		// Attached after setChecked above, so the initial check does not save a preference or bump
		// the LANGUAGE counter.
		setLanguageRadioButtonsClickListener();
	}

	private void setVersionValue() {
		try {
			final PackageManager manager = getPackageManager();
			final PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			// Shows name and code joined by a dash, e.g. name "1.2" and code 5 give "1.2-5".
			versionValue.setText(info.versionName + "-" + info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version text keeps its layout value.
			Log.w(TAG, "Could not find version information");
		}
	}

	private void initResetDataButton() {
		resetDataButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(SettingsActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.setting_reset_data)
				.setMessage(R.string.message_really_reset_data)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms; the cancel button has no listener and
						// just closes the dialog.
						appState.getUser().resetData();
						Toast.makeText(SettingsActivity.this,
								getString(R.string.message_data_reset_successful),
								Toast.LENGTH_SHORT).show();
					}

				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		});
	}

	private void setLanguageRadioButtonsClickListener() {
		for ( int i = 0; i < languageRadioButtonsGroup.getChildCount(); i++) {
			RadioButton button = (RadioButton) languageRadioButtonsGroup.getChildAt(i);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onLanguageRadioButtonCheckedChanged(buttonView, isChecked);
				}
			});
		}
	}

	private RadioButton getLanguageRadioButton(String title) {
		final RadioButton button = new RadioButton(this);
		button.setText(title);

		return button;
	}

	/**
	 * A checked change fires on both the button being unchecked and the one being checked, and the
	 * old one is still checked when the new one fires; only the button just checked is passed on,
	 * so each switch selects once, though the listener runs twice.
	 */
	private void onLanguageRadioButtonCheckedChanged(CompoundButton changed, boolean isChecked) {
		for ( int i = 0; i < languageRadioButtonsGroup.getChildCount(); i++) {
			RadioButton button = (RadioButton) languageRadioButtonsGroup.getChildAt(i);
			if (button == changed && isChecked) {
				onLanguageSelected(i);
			}
		}
	}

}
