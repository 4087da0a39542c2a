package net.jaldalia.stampin.ui;

/**
 * One row of an item list (itemId, imageUrl, width, text) or of a user list (userId, userName,
 * userUrl, flg).
 */
public class ItemBean {
	/**
	 * Fields stay at 0, false or null until set, and a bean fills only the fields of its own kind
	 * of list.
	 */
	private int itemId;
	private String imageUrl;
	// MainList stores the item's item_flg here; 1 marks a movie.
	private int width;
	// A title or a colour.
	private String text;
	/**
	 * User rows leave the item fields unset, and item rows leave the user fields unset.
	 */
	private String userId;
	private String userName;
	private String userUrl;
	// FollowList's follow_flg: whether the signed-in user follows this user.
	private boolean flg;

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public boolean getFlg() {
		return flg;
	}

	public void setFlg(boolean flg) {
		this.flg = flg;
	}
}
