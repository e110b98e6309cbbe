package kr.co.ellanix;

import android.os.Bundle;

import kr.co.ellanix.common.Constants;

/**
 * The "my classes" page of tab 1: an XWebViewActivity on its page.
 */
public class MyClassActivity extends XWebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate so the base screen starts on this page and title.
        getIntent().putExtra("url", Constants.MyClassUrl).putExtra("title", "내강의실");
        super.onCreate(savedInstanceState);
    }
}
