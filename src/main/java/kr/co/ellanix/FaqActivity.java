package kr.co.ellanix;

import android.os.Bundle;

import kr.co.ellanix.common.Constants;

/**
 * The FAQ page of the support tab: an XWebViewActivity on its page.
 */
public class FaqActivity extends XWebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate so the base screen starts on the FAQ page.
        getIntent().putExtra("url", Constants.FaqUrl).putExtra("title", "FAQ");
        super.onCreate(savedInstanceState);
    }
}
