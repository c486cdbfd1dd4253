/*
 * Implements the same interface without opening anything: each URL request is only written to the
 * debug log.
 */
package net.renroria.mobile.android.common.util;

import net.renroria.mobile.android.log.Logger;

public class DummyAndroidUtilsImpl implements AndroidUtilsInterface {
	private Logger logger;

	public DummyAndroidUtilsImpl(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void openBrowserWithUrl(String url) {
		logger.d("openBrowserWithUrl called with : " + url);
	}
}
