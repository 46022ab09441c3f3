/*
 * Runs the banner SDK against a local HttpServer bound to a free port, which the SDK reaches
 * through the system property banner.server. The /aff_ad handler records its query string and
 * answers with whatever the test has placed in mAdBody. /aff_c always answers with a JSON click
 * result holding a store link. setUp starts a fresh server before each test, and tearDown clears
 * the property and stops the server.
 */
package com.teltario.bannersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The banner SDK against an ad server on this machine ("banner.server"). */
@RunWith(RobolectricTestRunner.class)
public class AsusBannerUtilsTest {

    private HttpServer mServer;
    private String mBase;
    private String mAdQuery;
    private String mAdBody;

    /**
     * A length of -1 tells HttpServer there is no body, which the empty-answer case relies on; 0
     * would instead mean a chunked body.
     */
    private void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Before
    public void setUp() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
        mServer.createContext("/aff_ad", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The raw query stays percent-encoded, so the asserts see exactly what the SDK
                // sent.
                mAdQuery = exchange.getRequestURI().getRawQuery();
                reply(exchange, mAdBody);
            }
        });
        mServer.createContext("/aff_c", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reply(exchange, "{\"response\":{\"data\":{\"url\":\"market://details?id=com.example.game&referrer=utm_source%3Dbanner\"}}}");
            }
        });
        mServer.start();
        System.setProperty("banner.server", mBase);
    }

    @After
    public void tearDown() {
        System.clearProperty("banner.server");
        mServer.stop(0);
    }

    @Test
    public void aBannerIsAskedOfTheAdServerAndItsClickLeadsToTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        mAdBody = "<a href=\"" + mBase + "aff_c?offer_id=12&aff_id=34&aff_sub=x\">"
                + "<img src=\"" + mBase + "banner.png\" /></a>";

        assertNotNull(AsusBannerUtils.requestHasoffersBanner(app, "12", "34"));
        // The campaign and affiliate ids must come first, in that order, and format=iframe must
        // come last; the value of aff_sub1 is not checked.
        assertTrue(mAdQuery.startsWith("campaign_id=12&aff_id=34&aff_sub1="));
        assertTrue(mAdQuery.endsWith("&format=iframe"));

        // The click answers with the store link, which is told where the click came from.
        assertEquals("market://details?id=com.example.game&referrer=utm_source%3Dbanner%26utm_medium%3d"
                + app.getPackageName(), AsusBannerUtils.getFinalURL(app,
                mBase + "aff_c?offer_id=12&aff_id=34&aff_sub=x&format=json"));

        // No banner to show: an empty answer.
        mAdBody = "";
        // An empty body yields null, not an empty banner.
        assertNull(AsusBannerUtils.requestHasoffersBanner(app, "12", "34"));
    }
}
