package com.norvato.movies4u;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Google TV sign-in / account screen.
 * Sign out returns to this screen showing the sign-in form.
 */
public class TvAccountActivity extends Activity {

    private Api api;
    private EditText email, password;
    private TextView title, sub, error;
    private Button submit;
    private Api.Call call;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        api = ((MovieApp) getApplication()).api;
        setContentView(R.layout.activity_tv_account);

        email = findViewById(R.id.ta_email);
        password = findViewById(R.id.ta_password);
        title = findViewById(R.id.ta_title);
        sub = findViewById(R.id.ta_sub);
        error = findViewById(R.id.ta_error);
        submit = findViewById(R.id.ta_submit);

        TvUi.focusEffect(submit, 1.06f);
        TvUi.focusEffect(findViewById(R.id.ta_back), 1.06f);

        findViewById(R.id.ta_back).setOnClickListener(v -> finish());
        // Whether the button signs in or out is decided at click time, so it follows sign-out
        // without re-binding.
        submit.setOnClickListener(v -> { if (api.signedIn()) signOut(); else signIn(); });
        // IME "Done" submits from the password field, unless a sign-in is already in flight.
        password.setOnEditorActionListener((tv, actionId, event) -> {
            // Only the Done action is consumed; any other action returns false and keeps its
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) { if (submit.isEnabled()) signIn(); return true; }
            return false;
        });

        // Opens the GoldFlix bandwidth-sharing settings.
        findViewById(R.id.tv_cr_enable).setOnClickListener(
                v -> GoldFlixSettingsDialog.show(this, this::updateSharing));
        TvUi.focusEffect(findViewById(R.id.tv_cr_enable), 1.03f);

        render();
    }

    /** Mirror the live opt-in state (managed by the GoldFlix settings dialog) and the app version. */
    private void updateSharing() {
        TextView state = findViewById(R.id.tv_cr_state);
        if (state != null) {
            // Called from onResume and from the dialog callback, so the label tracks changes made
            // in either place.
            state.setText(GoldFlixSharing.accepted(this)
                    ? "Bandwidth sharing is ON  ·  Select to opt out"
                    : "Bandwidth sharing is OFF");
        }
        TextView ver = findViewById(R.id.ta_version);
        if (ver != null) ver.setText("Version 3.5.2-tv  ·  build 1012");
    }

    /** Re-check opt-in state whenever the screen resumes. */
    @Override protected void onResume() {
        super.onResume();
        updateSharing();
    }

    /** Show either the sign-in form (signed out) or the account summary + Sign out (signed in). */
    private void render() {
        boolean signedIn = api.signedIn();
        // optString gives an empty string for a missing key, so a partial user object shows blanks
        // rather than throwing.
        title.setText(signedIn ? api.user.optString("name") : "Sign in");
        sub.setText(signedIn
                ? "Signed in as " + api.user.optString("email") + ". Your list, likes and progress sync with your phone and the website."
                : "Use your GoldFlix account to keep My List and watch progress in sync.");
        findViewById(R.id.ta_form).setVisibility(signedIn ? View.GONE : View.VISIBLE);
        submit.setText(signedIn ? "Sign out" : "Sign in");
        ((TextView) findViewById(R.id.ta_profile_label)).setText(signedIn ? "Profile" : "Sign in");
        error.setVisibility(View.GONE);
        updateSharing();
        // Put D-pad focus on something sensible for the current state.
        (signedIn ? submit : email).requestFocus();
    }

    private void signIn() {
        // The email is trimmed but the password is not, so spaces in a password are kept.
        String em = email.getText().toString().trim();
        String pw = password.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
            fail("Enter a valid email address."); email.requestFocus(); return;
        }
        if (pw.isEmpty()) { fail("Enter your password."); password.requestFocus(); return; }

        Ui.hideKeyboard(password);
        submit.setEnabled(false); submit.setText("Signing in…");
        // The request is stored so onDestroy can cancel it; each new request replaces the previous
        // one.
        call = api.call("login", Api.params("email", em, "password", pw), true, (data, err) -> {
            // The callback may arrive after the activity is gone, so it must not touch views then.
            if (isDestroyed()) return;
            submit.setEnabled(true);
            if (err != null) { submit.setText("Sign in"); fail(err); return; }
            password.setText("");
            Ui.message(this, "Signed in as " + api.user.optString("name") + ".");
            finish();
        });
    }

    private void signOut() {
        submit.setEnabled(false);
        call = api.call("logout", Api.params(), true, (data, err) -> {
            if (isDestroyed()) return;
            submit.setEnabled(true);
            if (err != null) { fail(err); return; }   // keep user signed in on failure
            Ui.message(this, "Signed out.");
            render();  // stay on the account screen; now showing the sign-in form
        });
    }

    private void fail(String msg) { error.setText(msg); error.setVisibility(View.VISIBLE); }

    /**
     * Only the most recent request is cancelled.
     */
    @Override protected void onDestroy() { if (call != null) call.cancel(); super.onDestroy(); }
}
