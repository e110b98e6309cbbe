package kr.co.ellanix.model;

/**
 * A row of the certificate list: name, organisation and expiry, or one message that cannot be
 * selected.
 */
public class IconTextItem {
	private final String[] mData;
	private final boolean mSelectable;

	public IconTextItem(String msg) {
		// Fills the other two slots with "" so that every item has exactly three texts for
		// IconTextView.
		mData = new String[] { msg, "", "" };
		mSelectable = false;
	}

	public IconTextItem(String name, String org, String expiry) {
		mData = new String[] { name, org, expiry };
		mSelectable = true;
	}

	public boolean isSelectable() {
		return mSelectable;
	}

	/**
	 * index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public String getData(int index) {
		return mData[index];
	}
}
