package kr.co.ellanix;

import kr.co.ellanix.common.Constants;

/**
 * One notice's page, on its own or inside a tab as NoticeActivity is; extra "idx" is the notice.
 */
public class NoticeDetailActivity extends NoticeActivity {
    @Override
    public void initWebview() {
        // Set before the base initWebview runs so it opens this notice; idx becomes the brd_idx
        // value.
        _url = Constants.baseUrl + Constants.NoticeViewUrl + getIntent().getStringExtra("idx");
        super.initWebview();
    }
}
