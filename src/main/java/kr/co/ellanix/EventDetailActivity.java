package kr.co.ellanix;

/**
 * An event banner's page (extra "url"), shown as a pop-up page.
 */
public class EventDetailActivity extends PopWebViewActivity {
}
