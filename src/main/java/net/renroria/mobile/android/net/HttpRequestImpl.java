/*
 * Turns a protocol-level HttpRequest into a libGDX Net.HttpRequest, sends it through
 * HttpRequestHelper (which adds client parameters), and routes the outcome back to the caller's
 * listener. Status code and body text go to onHttpResponseReceived, and failures go to
 * onHttpRequestException. Both calls are skipped when the listener is null. Request and response
 * are logged only when the request enables logging.
 */
package net.renroria.mobile.android.net;

import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;

import javax.inject.Inject;

import net.renroria.mobile.android.log.Logger;
import net.renroria.mobile.android.net.protocol.HttpRequest;

public class HttpRequestImpl implements HttpRequestInterface
{
    private Logger logger;
    private HttpRequestHelper httpRequestHelper;

    @Inject
    public HttpRequestImpl(final Logger log, final HttpRequestHelper helper)
    {
        this.logger = log;
        this.httpRequestHelper = helper;
    }

    @Override
    public void sendHttpRequest(final HttpRequestInterfaceListener listener, final HttpRequest httpRequest)
    {
        final Net.HttpRequest request = new Net.HttpRequest(httpRequest.getMethod());

        request.setUrl(httpRequest.getUrl());
        // The content map is flattened here into a string of key=value pairs joined by &.
        // HttpRequestHelper treats an empty result as no content and may then move the client
        // pairs onto the URL.
        request.setContent(HttpParametersUtils.convertHttpParameters(httpRequest.getContent()));
        request.setTimeOut(httpRequest.getRequestTimeout());

        if(httpRequest.isLoggingEnabled())
        {
            logger.d("HTTP " + request.getMethod() + " " + request.getUrl() + " " + request.getContent());
        }

        httpRequestHelper.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {

                // The body is read into a string once, so the same text is logged and passed to
                // the listener.
                String result = httpResponse.getResultAsString();
                if (httpRequest.isLoggingEnabled())
                {
                    logger.d("HTTP RESP: " + result);
                }
                if (listener != null) {
                    listener.onHttpResponseReceived(httpRequest, httpResponse.getStatus().getStatusCode(), result);
                }
            }

            @Override
            public void failed(Throwable t) {
                if (listener != null) {
                    listener.onHttpRequestException(httpRequest, t);
                }
            }

            // Cancellation is only logged, and the listener receives no callback.
            @Override
            public void cancelled() {
                logger.w("Request " + request.getUrl() + " canceled.");
            }
        });
    }
}
