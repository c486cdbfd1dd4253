/*
 * Asks the platform side to open a browser on a URL.
 */
package net.renroria.mobile.android.common.util;

public interface AndroidUtilsInterface {
	void openBrowserWithUrl(String url);
}
