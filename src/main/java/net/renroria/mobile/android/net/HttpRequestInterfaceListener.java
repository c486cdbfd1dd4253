/*
 * One request's outcome: status and body, or the thrown error.
 */
package net.renroria.mobile.android.net;

import net.renroria.mobile.android.net.protocol.HttpRequest;

public interface HttpRequestInterfaceListener
{
    void onHttpResponseReceived(HttpRequest request, int statusCode, String response);

    void onHttpRequestException(HttpRequest request, Throwable t);
}
