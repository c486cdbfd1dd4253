package net.renroria.mobile.android.util.http;

import net.renroria.mobile.android.net.HttpRequestInterface;

/**
 * Sends a request in the background and answers through the listener on another thread.
 */
public interface AsyncHttpInterface extends HttpRequestInterface {
}
