/*
 * Adds client OS and app version parameters to outgoing libGDX HTTP requests and sends them
 * through Gdx.net. initialize builds the parameter string once and must run before sendHttpRequest
 * or addClientParameters, since both append additionalParamsString. Where the parameters go
 * depends on the request: after non-empty content, onto a URL that already has a query, or
 * otherwise as the whole content.
 */
package net.renroria.mobile.android.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;

import java.util.HashMap;
import java.util.Map;

import net.renroria.mobile.android.buildinfo.ApplicationBuildInterface;
import net.renroria.mobile.android.log.Logger;

public class HttpRequestHelper
{
    public static final String CLIENT_OS = "client_os";
    public static final String CLIENT_APP_VERSION = "client_app_version";
    public static final String HTTP_DELIMITER = "&";
    public static final String HTTP_PARAM_START = "?";

    private static final String NULL_STRING = "null";
    private static final String EMPTY_STRING = "";

    private ApplicationBuildInterface buildInfo;
    private String additionalParamsString;
    private Map<String, String> additionalParams;
    private Logger log;

    public HttpRequestHelper(final Logger log, final ApplicationBuildInterface buildInfo)
    {
        this.buildInfo = buildInfo;
        this.log = log;
    }

    public void initialize()
    {
        additionalParams = new HashMap<String, String>();

        // Amazon builds report client_os as amazon and all others as android.
        // convertHttpParameters joins the map into key=value pairs separated by &, in HashMap
        // iteration order, so pair order is not fixed.
        additionalParams.put(CLIENT_OS, buildInfo.isAmazon() ? "amazon" : "android");
        additionalParams.put(CLIENT_APP_VERSION, "" + buildInfo.getAppVersionCode());
        additionalParamsString = HttpParametersUtils.convertHttpParameters(additionalParams);
    }

    public void sendHttpRequest(final Net.HttpRequest request, final Net.HttpResponseListener httpResponseListener)
    {
        final StringBuilder content = new StringBuilder();
        // For example, content "a=1" becomes "a=1&" followed by the client pairs. With no content
        // and URL "/x?y=2", the pairs go onto the URL after &. With no content and URL "/x", the
        // pairs become the whole content.
        if (hasContent(request))
        {
            request.setContent(content.append(request.getContent())
                                      .append(HTTP_DELIMITER)
                                      .append(additionalParamsString)
                                      .toString());
        } else if (hasParametersInURL(request.getUrl()))
        {
            request.setUrl(addClientParameters(request.getUrl()));
        } else
        {
            request.setContent(content.append(additionalParamsString).toString());
        }
        // The log joins URL and content with ? whatever the method, so the logged text can differ
        // from what is actually sent.
        log.d("Sending http request : " + request.getUrl() + ((request.getContent() != null) ? ("?" + request.getContent()) : ""));
        Gdx.net.sendHttpRequest(request, httpResponseListener);
    }

    /**
     * Appends the client pairs to url, after & when url already contains ? or &, and after ?
     * otherwise. For example, "/x" becomes "/x?client_os=..." and "/x?y=2" becomes
     * "/x?y=2&client_os=...".
     */
    public String addClientParameters(final String url)
    {
        StringBuilder stringBuilder = new StringBuilder(url);
        if(hasParametersInURL(url))
        {
            stringBuilder.append(HttpRequestHelper.HTTP_DELIMITER);
        }
        else
        {
            stringBuilder.append(HttpRequestHelper.HTTP_PARAM_START);
        }

        String finalUrl = stringBuilder.append(additionalParamsString).toString();

        log.d("Sending http request final url : " + finalUrl);

        return finalUrl;
    }

    private boolean hasParametersInURL(final String url)
    {
        // A ? or & anywhere in the string counts as existing parameters.
        return (url.contains(HTTP_PARAM_START) || url.contains(HTTP_DELIMITER));
    }

    private boolean hasContent(final Net.HttpRequest request)
    {
        // A null reference, the literal text "null" and the empty string all count as no content.
        return (request.getContent() != null) && (!request.getContent().equals(NULL_STRING)) &&
                (!request.getContent().equals(EMPTY_STRING));
    }
}
