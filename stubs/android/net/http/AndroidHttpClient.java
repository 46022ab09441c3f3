/*
 * Stand-in for android.net.http.AndroidHttpClient, the platform's Apache HTTP client that left
 * the SDK in API 23. Built on Apache httpclient 4.5.14: newInstance(userAgent) gives a client
 * that sends that user agent, follows no redirects and times out after 60 s, as the platform's
 * did; execute() and close() pass through to httpclient. Only the members that
 * contentmanager.ad.ADConfig calls.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class AndroidHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient mDelegate;

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    private AndroidHttpClient(String userAgent) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
                .setSocketTimeout(SOCKET_OPERATION_TIMEOUT)
                .setRedirectsEnabled(false)
                .build();
        mDelegate = HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setDefaultRequestConfig(config)
                .disableRedirectHandling()
                .build();
    }

    /** Releases the connections; the client can't be used afterwards. */
    public void close() {
        try {
            mDelegate.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }
}
