/*
 * Lets the user enter a server address, prefilling the field from the "server_url" entry of the
 * private preferences "embara_prefs". A button tap or the keyboard's Go action runs connect. It
 * rejects blank input with an error message and otherwise normalizes the text. It writes the
 * result back to the field, hides the keyboard and switches to the loading state. Then it launches
 * a ServerUrlSaver coroutine in the activity's lifecycle scope with the normalized URL.
 */
package io.telletor.embara;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import unnamed.ServerUrlSaver;

public final class SetupActivity extends AppCompatActivity {

    public TextInputEditText urlInput;
    public Button connectButton;
    public ProgressBar progressBar;
    public TextView errorText;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        urlInput = findViewById(R.id.url_input);
        TextInputLayout urlInputLayout = findViewById(R.id.url_input_layout);
        connectButton = findViewById(R.id.connect_button);
        progressBar = findViewById(R.id.setup_progress);
        errorText = findViewById(R.id.error_text);

        SharedPreferences prefs = getSharedPreferences("embara_prefs", MODE_PRIVATE);
        String savedUrl = prefs.getString("server_url", null);
        if (savedUrl != null) {
            urlInput.setText(savedUrl);
        }

        connectButton.setOnClickListener(v -> connect());

        // Only IME_ACTION_GO is consumed; returning false for other actions leaves them to the
        // default editor handling.
        urlInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                connect();
                return true;
            }
            return false;
        });
    }

    public final void connect() {
        Editable text = urlInput.getText();
        // A null Editable becomes empty text, so the blank check below reports it as an empty URL.
        String urlStr = text != null ? text.toString() : null;
        if (urlStr == null) {
            urlStr = "";
        }

        if (StringsKt.isBlank(urlStr)) {
            String message = getString(R.string.setup_error_empty_url);
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        // Trim whitespace from both ends
        int start = 0;
        int end = urlStr.length() - 1;
        boolean startFound = false;
        // The blank check above ensures a non-space character exists for the forward scan to stop
        // on. For "  a  ", start stops at 2 and end walks from 4 down to 2, giving "a".
        while (start <= end) {
            char c = urlStr.charAt(startFound ? end : start);
            boolean isSpace = Character.isWhitespace(c) || Character.isSpaceChar(c);
            if (!startFound) {
                if (!isSpace) {
                    startFound = true;
                } else {
                    start++;
                }
            } else {
                if (!isSpace) {
                    break;
                }
                end--;
            }
        }

        // Trailing slashes are stripped after trimming, so " example.com// " becomes "example.com"
        // before the scheme check.
        String urlText = StringsKt.trimEnd(urlStr.subSequence(start, end + 1).toString(), '/');
        // Silently add https:// if no protocol
        String urlLower = urlText.toLowerCase(Locale.ROOT);
        if (!urlLower.startsWith("https://") && !urlLower.startsWith("http://")) {
            urlText = "https://" + urlText;
        }
        // Reflect the normalized URL back in the input field
        urlInput.setText(urlText);

        // Hide keyboard
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The loading state disables the button and the field, so no further connect can start
        // another launch while it lasts. Clearing errorText hides any message from an earlier
        // attempt.
        setLoading(true);
        errorText.setText("");
        errorText.setVisibility(View.GONE);

        // Because the coroutine runs in the activity's lifecycle scope, it is cancelled when the
        // activity is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ServerUrlSaver(this, urlText, null));
    }

    public final void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        connectButton.setEnabled(!loading);
        urlInput.setEnabled(!loading);
    }

}
