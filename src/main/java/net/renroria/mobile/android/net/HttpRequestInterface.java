/*
 * Sends an HTTP request and reports its result to a listener.
 */
package net.renroria.mobile.android.net;

import net.renroria.mobile.android.net.protocol.HttpRequest;

public interface HttpRequestInterface
{
    void sendHttpRequest(HttpRequestInterfaceListener listener, HttpRequest httpRequest);
}
