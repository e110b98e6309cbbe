package kr.co.ellanix;

import android.os.Bundle;

/**
 * A pop-up web page over the running app, with a close button: PushWebViewActivity on the
 * absolute URL of extra "url".
 */
public class PopWebViewActivity extends PushWebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which starts the push screen on send_url as a running-app
        // pop-up.
        getIntent().putExtra("send_url", getIntent().getStringExtra("url")).putExtra("isAppRunning", true);
        super.onCreate(savedInstanceState);
    }
}
