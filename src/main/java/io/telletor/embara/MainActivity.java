/*
 * Runs the main screen, which loads the saved server URL from the embara_prefs preferences into
 * its WebView and then launches a CancellableAwait body as a coroutine in the activity's lifecycle
 * scope.
 */
package io.telletor.embara;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import unnamed.CancellableAwait;

public final class MainActivity extends AppCompatActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.web_view);
        // The tests write server_url only after a check answered 2xx; when the key is absent the
        // empty default is loaded.
        webView.loadUrl(getSharedPreferences("embara_prefs", MODE_PRIVATE).getString("server_url", ""));

        // The loop lives in the lifecycle scope, so it ends with this screen.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new CancellableAwait(null));
    }
}
