/*
 * Holds a single regex check on url text.
 */
package com.torvatia.flashalert.util;

public class StringUtils {

	/** Whether the text is a web address (http or https). */
	public static boolean validateUrl(String url) {
		return url != null && url.matches("(?i)https?://[^\\s/]+\\S*");
	}
}
