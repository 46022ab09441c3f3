package com.teltario.microfilm.youtube.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.teltario.microfilm.R;
import com.teltario.microfilm.youtube.data.YouTubeVideoData;
import com.teltario.stubs.cdn.CdnServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Inspiration tab against a YouTube Data API on this machine ("youtube.api"). */
@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoListFragmentTest {

    private HttpServer mYouTube;
    private CdnServer mCdn;
    private String mBase;

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String video(String id, String channel, String views, String privacy) {
        return "{\"id\":\"" + id + "\",\"snippet\":{\"title\":\"Made with Life\",\"channelTitle\":\"" + channel + "\","
                + "\"publishedAt\":\"2016-03-01T08:00:00.000Z\"},\"status\":{\"privacyStatus\":\"" + privacy + "\"},"
                + "\"statistics\":{\"viewCount\":\"" + views + "\",\"likeCount\":\"3\",\"dislikeCount\":\"0\"}}";
    }

    @Before
    public void setUp() throws IOException {
        mCdn = CdnServer.start(new File("stubs/cdn"));
        System.setProperty("cv.cdn", mCdn.getCdnUrl());
        System.setProperty("cv.geo", mCdn.getGeoUrl());

        mYouTube = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mBase = "http://127.0.0.1:" + mYouTube.getAddress().getPort() + "/";
        mYouTube.createContext("/youtube/v3/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (path.endsWith("/channels")) {
                    reply(exchange, "{\"items\":[{\"id\":\"UC-official\"}]}");
                } else if (path.endsWith("/playlists")) {
                    reply(exchange, "{\"items\":[{\"id\":\"PL-formal\",\"snippet\":{\"title\":\"Inspiration\"}}]}");
                } else if (path.endsWith("/playlistItems")) {
                    reply(exchange, "{\"items\":["
                            + "{\"snippet\":{\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"vid1\"}},"
                            + "\"contentDetails\":{\"videoId\":\"vid1\",\"note\":\"#type:Theme;#name:Life;#version:1;\"}},"
                            + "{\"snippet\":{\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"vid2\"}},"
                            + "\"contentDetails\":{\"videoId\":\"vid2\",\"note\":\"#type:Slideshow;#name:Jazz;#version:1;\"}},"
                            + "{\"snippet\":{\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"vid3\"}},"
                            + "\"contentDetails\":{\"videoId\":\"vid3\",\"note\":\"\"}}]}");
                } else {
                    reply(exchange, "{\"items\":[" + video("vid1", "Kate's birthday", "1234567", "public") + ","
                            + video("vid2", "Road trip", "0", "public") + ","
                            + video("vid3", "Not yet out", "0", "private") + "]}");
                }
            }
        });
        mYouTube.start();
        System.setProperty("youtube.api", mBase);
    }

    @After
    public void tearDown() {
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("youtube.api");
        System.clearProperty("cv.cdn");
        System.clearProperty("cv.geo");
        mYouTube.stop(0);
        mCdn.stop();
    }

    @Test
    public void thePlaylistsVideosBecomeCardsAndACardOpensItsDetail() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        YouTubeVideoListFragment fragment = new YouTubeVideoListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // What the launcher does when the tab is chosen.
        fragment.loadVideos(true);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < 200 && (list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        // One card per row; the private video isn't shown.
        assertEquals(2, list.getAdapter().getItemCount());
        YouTubeVideoCardViewObject first = (YouTubeVideoCardViewObject)
                ((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.group_cardview_layout)).getChildAt(0);
        assertEquals("Kate's birthday", ((TextView) first.findViewById(R.id.video_title)).getText().toString());
        assertEquals(true, ((TextView) first.findViewById(R.id.video_time_and_view_count)).getText().toString()
                .endsWith("1,234,567 views"));

        first.findViewById(R.id.cardview_layout).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertNotNull(detail);
        assertEquals(YouTubeVideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        YouTubeVideoData data = detail.getParcelableExtra("intent_extra_video_data");
        assertEquals("vid1", data.getId());
        assertEquals("#type:Theme;#name:Life;#version:1;", data.getNote());
    }
}
