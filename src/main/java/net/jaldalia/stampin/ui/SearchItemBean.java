package net.jaldalia.stampin.ui;

/**
 * One cell of the search grid: a drawable resource and its label.
 */
public class SearchItemBean {
	/**
	 * Both fields are final, set once by the constructor and never changed.
	 */
	private final int resId;
	private final String text;

	public SearchItemBean(int resId, String text) {
		this.resId = resId;
		this.text = text;
	}

	public int getResId() {
		return resId;
	}

	public String getText() {
		return text;
	}
}
