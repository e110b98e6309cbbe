package kr.co.ellanix;

import android.os.Bundle;

import kr.co.ellanix.common.Constants;

/**
 * The event list page of tab 5: an XWebViewActivity on its page.
 */
public class EventActivity extends XWebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", Constants.EventListUrl).putExtra("title", "이벤트");
        super.onCreate(savedInstanceState);
    }
}
