package net.jaldalia.stampin.ui;

/**
 * One of the signed-in user's albums; thumbnail_url is "" when the album has no item yet.
 */
public class AlbumData {
	/**
	 * Also the key under which MainActivity.albumNameMap holds this album's name.
	 */
	public final String id;
	public final String name;
	public final String thumbnail_url;

	public AlbumData(String id, String name, String thumbnail_url) {
		this.id = id;
		this.name = name;
		this.thumbnail_url = thumbnail_url;
	}
}
