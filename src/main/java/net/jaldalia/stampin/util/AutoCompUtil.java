package net.jaldalia.stampin.util;

/**
 * Tag suggestions for the autocomplete fields: the tags that the app itself names.
 */
public class AutoCompUtil {
	/**
	 * Entries that differ only in case, as "Kawaii" and "kawaii", are separate entries.
	 */
	public static final String[] TAG_COMP_LIST = {
		"fashion", "Kawaii", "Nails", "pink", "tutorial", "makeup", "hair", "summer",
		"character", "today's style", "today's hair", "kawaii"
	};
}
