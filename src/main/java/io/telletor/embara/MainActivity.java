package io.telletor.embara;

import android.os.Bundle;
import android.webkit.WebView;

import unnamed.BaseActivity;
import unnamed.CancellableAwait;
import unnamed.CoroutineLauncher;

public final class MainActivity extends BaseActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(getSharedPreferences("embara_prefs", MODE_PRIVATE).getString("server_url", ""));

        // The loop lives in the lifecycle scope, so it ends with this screen.
        CoroutineLauncher.launch(CoroutineLauncher.lifecycleScope(this), null, new CancellableAwait(null), 3);
    }
}
