/*
 * Holds the parts of one HTTP request: method, URL, content as name-value pairs, timeout and
 * whether to log it. All are fixed at construction and read back through getters.
 */
package net.renroria.mobile.android.net.protocol;

import java.util.Map;

public class HttpRequest
{
    private final String method;
    private final String url;
    private final Map<String, String> content;
    private final int requestTimeout;
    private final boolean loggingEnabled;

    public HttpRequest(String method, String url, Map<String, String> content, int requestTimeout, boolean loggingEnabled)
    {
        this.method = method;
        this.url = url;
        // The map is stored as passed, not copied, so later changes by the caller show through
        // getContent.
        this.content = content;
        this.requestTimeout = requestTimeout;
        this.loggingEnabled = loggingEnabled;
    }

    public String getMethod()
    {
        return method;
    }

    public String getUrl()
    {
        return url;
    }

    public Map<String, String> getContent()
    {
        return content;
    }

    public int getRequestTimeout()
    {
        return requestTimeout;
    }

    public boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }
}
