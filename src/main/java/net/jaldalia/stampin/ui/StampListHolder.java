/*
 * Holds one package-visible SquareImageView reference and no other state.
 */
package net.jaldalia.stampin.ui;

import net.jaldalia.stampin.widget.SquareImageView;

class StampListHolder {
	SquareImageView imageView;
}
