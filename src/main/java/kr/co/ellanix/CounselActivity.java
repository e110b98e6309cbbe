package kr.co.ellanix;

import android.os.Bundle;

import kr.co.ellanix.common.Constants;

/**
 * The counsel board of the support tab: an XWebViewActivity on its page.
 */
public class CounselActivity extends XWebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Put into the intent before super.onCreate so the base screen finds url and title when it
        // starts.
        getIntent().putExtra("url", Constants.CounselUrl).putExtra("title", "1:1 상담");
        super.onCreate(savedInstanceState);
    }
}
