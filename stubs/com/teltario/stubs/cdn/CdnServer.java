/*
 * Stand-in for the content CDN that lib.cv's ContentVendor downloads from, and for the country
 * look-up of CVUtils.getIpGeoLocation. A small HTTP server on 127.0.0.1 that serves the files under
 * a folder (stubs/cdn): index.json, each set's default.json and locale JSON, thumbnails and banners.
 * A request for <name>.zip that has no such file but a folder <name> zips that folder on the fly,
 * as one top folder <name>. "{{base}}" in a JSON file reads as the server's own address. /country
 * answers the look-up the way CVUtils reads it: a redirect whose fifth path segment is the country.
 * Start it, then point the app at it with the system properties that ContentVendor and CVUtils
 * read: cv.cdn = getCdnUrl(), cv.geo = getGeoUrl().
 */
package com.teltario.stubs.cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CdnServer {
    /** The country that the look-up answers. */
    public static final String COUNTRY = "us";

    private final File mRoot;
    private final HttpServer mServer;

    private CdnServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/country", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Location", getBaseUrl() + "/lookup/ip/country/code/" + COUNTRY);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            }
        });
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Serves the files under root on a free port of 127.0.0.1. */
    public static CdnServer start(File root) throws IOException {
        return new CdnServer(root);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The value for cv.cdn: the topic's folder is a folder of root. */
    public String getCdnUrl() {
        return getBaseUrl() + "/";
    }

    /** The value for cv.geo. */
    public String getGeoUrl() {
        return getBaseUrl() + "/country";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(mRoot, path);
        byte[] body = null;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            if (path.endsWith(".json")) {
                body = new String(body, StandardCharsets.UTF_8).replace("{{base}}", getBaseUrl())
                        .getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.endsWith(".zip")) {
            File folder = new File(file.getParentFile(), file.getName().substring(0, file.getName().length() - 4));
            if (folder.isDirectory()) {
                body = zip(folder);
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

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        add(zos, folder, folder.getName() + "/");
        zos.close();
        return bytes.toByteArray();
    }

    private static void add(ZipOutputStream zos, File folder, String prefix) throws IOException {
        zos.putNextEntry(new ZipEntry(prefix));
        zos.closeEntry();
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                add(zos, f, prefix + f.getName() + "/");
            } else {
                zos.putNextEntry(new ZipEntry(prefix + f.getName()));
                zos.write(Files.readAllBytes(f.toPath()));
                zos.closeEntry();
            }
        }
    }
}
