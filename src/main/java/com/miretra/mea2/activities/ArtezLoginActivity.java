/*
 * Collects a username and password in a small form and hands them back to the calling activity as
 * its result. The caller can prefill the username through EXTRA_USER_DEFAULT. Both the password
 * field's editor action and the login button lead to processLogin. processLogin checks that
 * neither field is empty, then either marks the empty fields with errors and stays open, or sets
 * RESULT_OK with the values under RESULT_EXTRA_USER and RESULT_EXTRA_PASSWORD and finishes.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.miretra.mea.adtran.R;

public class ArtezLoginActivity extends Activity {
  public static final String EXTRA_USER_DEFAULT = "ArtezLoginActivity.extra.USER_DEFAULT";
  public static final String RESULT_EXTRA_USER = "User";
  public static final String RESULT_EXTRA_PASSWORD = "Password";
  
    /**
     * The default username passed to the activity through the intent.
     */
    private String _user;

    /**
     * Holds the password typed at the last login attempt; only processLogin fills it in.
     */
    private String _password;
    
    // UI references.
    private EditText _passwordView;
    private EditText _usernameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artez_login);

        Intent intent = getIntent();
        // getStringExtra gives null when the caller passed no default username.
        _user = intent.getStringExtra(EXTRA_USER_DEFAULT);
        
        _usernameView = (EditText) findViewById(R.id.artez_login_username);
        _usernameView.setText(_user);
        
        _passwordView = (EditText) findViewById(R.id.artez_login_password);
        _passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers a plain Enter key as well as the custom login action id;
                // returning true consumes the event so the keyboard does not act on it too.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    processLogin();
                    return true;
                }
                return false;
            }
        });

        View loginButton = findViewById(R.id.artez_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            processLogin();
          }
        });
    }

    public void processLogin() {
      // Reset errors.
      _usernameView.setError(null);
      _passwordView.setError(null);

      // Store values at the time of the login attempt.
      _user = _usernameView.getText().toString();
      _password = _passwordView.getText().toString();

      boolean cancel = false;
      View focusView = null;

      // Check for a valid password.
      if (TextUtils.isEmpty(_password)) {
        _passwordView.setError(getString(R.string.artez_login_error_field_required));
        focusView = _passwordView;
        cancel = true;
      } 

      // Check for a valid username.
      if (TextUtils.isEmpty(_user)) {
        _usernameView.setError(getString(R.string.artez_login_error_field_required));
        focusView = _usernameView;
        cancel = true;
      }

      if (cancel) {
        // There was an error; don't attempt to login and focus the first
        // form field with an error.
        focusView.requestFocus();
      } else {
        // Return to caller with credentials.
        {
          Intent intent = new Intent();
          intent.putExtra(RESULT_EXTRA_USER, _user);
          intent.putExtra(RESULT_EXTRA_PASSWORD, _password);

          // The caller receives both values as extras in its activity result; on the error path no
          // result is set and the activity stays open.
          setResult(RESULT_OK, intent);
        }
        finish();
      }
    }
}
