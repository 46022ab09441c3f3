/*
 * Stand-in for the YouTube Data API v3 that the Inspiration screens read (youtube.ui's
 * YouTubeVideoListFragment and YouTubeVideoDetailActivity). A small HTTP server on 127.0.0.1 that
 * answers GET /youtube/v3/<resource> (channels, playlists, playlistItems, videos) from the file
 * <resource>.json of a folder (stubs/youtube): of its "items" it answers those whose "id" is one
 * of the request's comma-separated "id", or whose snippet.playlistId is the request's
 * "playlistId". Other paths serve the folder's files (thumbnails). "{{base}}" in a JSON file reads
 * as the server's own address. What needs a Google sign-in (ratings, uploads) is not rebuilt and
 * answers 404. Start it, then point the app at it with the system property youtube.api =
 * getRootUrl().
 */
package com.teltario.stubs.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouTubeServer {
    private final File mRoot;
    private final HttpServer mServer;

    private YouTubeServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Answers from the files under root on a free port of 127.0.0.1. */
    public static YouTubeServer start(File root) throws IOException {
        return new YouTubeServer(root);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The value for youtube.api: the API's root, under which the client adds youtube/v3/. */
    public String getRootUrl() {
        return getBaseUrl() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith("/youtube/v3/")) {
            File file = new File(mRoot, path.substring("/youtube/v3/".length()) + ".json");
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
                body = list(read(file), query(exchange.getRequestURI().getRawQuery()));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        } else {
            File file = new File(mRoot, path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
        exchange.close();
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl());
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /** The file's list with only the items the request names. */
    private static byte[] list(String json, Map<String, String> params) {
        JsonObject list = new JsonParser().parse(json).getAsJsonObject();
        List<String> ids = params.containsKey("id") ? Arrays.asList(params.get("id").split(",")) : null;
        String playlistId = params.get("playlistId");
        JsonArray items = new JsonArray();
        for (JsonElement element : list.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (ids != null && !ids.contains(item.get("id").getAsString())) {
                continue;
            }
            if (playlistId != null
                    && !playlistId.equals(item.getAsJsonObject("snippet").get("playlistId").getAsString())) {
                continue;
            }
            items.add(item);
        }
        list.add("items", items);
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }
}
