/*
 * Holds an item image view and a movie-mark view together.
 */
package net.jaldalia.stampin.ui;

import android.widget.ImageView;

class ViewHolder {
	ImageView itemImageView;
	ImageView movieMark;
}
