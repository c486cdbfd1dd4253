/*
 * Sends an HttpRequest through libGDX's Gdx.net and reports the outcome to an
 * HttpRequestInterfaceListener. sendHttpRequest copies the method, URL, content and timeout into a
 * Net.HttpRequest. The response callback passes the status code and body string to
 * onHttpResponseReceived. Failure and cancellation both go to onHttpRequestException. Every
 * callback hands back the original httpRequest, so the listener can tell which call it is
 * answering.
 */
package net.renroria.mobile.android.util.http;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;

import net.renroria.mobile.android.net.HttpRequestInterfaceListener;
import net.renroria.mobile.android.net.protocol.HttpRequest;

/**
 * Sends requests as they are through Gdx.net, without the client parameters that
 * HttpRequestHelper adds.
 */
public class GdxHttpInterface implements AsyncHttpInterface {
    @Override
    public void sendHttpRequest(final HttpRequestInterfaceListener listener, final HttpRequest httpRequest) {
        Net.HttpRequest request = new Net.HttpRequest(httpRequest.getMethod());
        request.setUrl(httpRequest.getUrl());
        // The content parameter map is turned into one key=value&… form-encoded string, the body
        // format libGDX sends.
        request.setContent(HttpParametersUtils.convertHttpParameters(httpRequest.getContent()));
        request.setTimeOut(httpRequest.getRequestTimeout());
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                listener.onHttpResponseReceived(httpRequest, httpResponse.getStatus().getStatusCode(), httpResponse.getResultAsString());
            }

            @Override
            public void failed(Throwable t) {
                listener.onHttpRequestException(httpRequest, t);
            }

            @Override
            public void cancelled() {
                // Cancellation has no Throwable of its own, so one is made here and the listener
                // sees it as any other failure.
                listener.onHttpRequestException(httpRequest, new Exception("Request cancelled."));
            }
        });
    }
}
