package net.jaldalia.stampin.ui;

/**
 * One of the signed-in user's albums; thumnail_url is "" when the album has no item yet.
 */
public class AlbumData {
	public final String id;
	public final String name;
	public final String thumnail_url;

	public AlbumData(String id, String name, String thumnail_url) {
		this.id = id;
		this.name = name;
		this.thumnail_url = thumnail_url;
	}
}
