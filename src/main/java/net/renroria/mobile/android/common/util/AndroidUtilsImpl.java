/*
 * Opens a URL in an external viewer through an Android Context that must be set with setContext
 * after construction. Until a context is set, each call is dropped and logged as an error.
 */
package net.renroria.mobile.android.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.renroria.mobile.android.log.Logger;

public class AndroidUtilsImpl implements AndroidUtilsInterface {
	private Logger logger;
	private Context context;

	public AndroidUtilsImpl(Logger logger) {
		this.logger = logger;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void openBrowserWithUrl(String url) {
		if (!isContextNull()) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Returns true and logs an error when setContext has not supplied a context yet.
	 */
	private boolean isContextNull() {
		boolean isNull = false;
		if (context == null) {
			isNull = true;
			logger.e(getClass().getSimpleName() + " : Context is NULL!");
		}
		return isNull;
	}
}
