package com.net.missingtricks.updateforwhatsapp;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the download page, a server that can't be had here: a small HTTP server on this
 * machine that answers every request with a page carrying the version it is given, in the shape
 * the app reads (one line with the version marker, whose download link holds the version from
 * the 43rd character on counted from "href=", up to the next "/"), or with any page given to
 * servePage. The app keeps its own WHATSAPP_URL and reaches this server through the JVM's standard
 * proxy setting, which serve() and servePage() point here.
 */
public class DownloadPage {
    private static final String LINK_PATH = "/download/android/releases/files/apk/";
    private final HttpServer server;

    private DownloadPage(String html) throws IOException {
        final byte[] page = html.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(page);
            }
        });
        server.start();
    }

    /** Starts a page serving version and points http.proxyHost/http.proxyPort at it. */
    public static DownloadPage serve(String version) throws IOException {
        return servePage("<html><body>\n"
                + MainActivity.PATTERN_LATEST_VERSION + " " + version + "</p>"
                + MainActivity.PATTERN_LATEST_VERSION_CDN + LINK_PATH + version + "/WhatsApp.apk\">Download</a>\n"
                + "</body></html>\n");
    }

    /** Starts a server answering every request with html and points the proxy setting at it. */
    public static DownloadPage servePage(String html) throws IOException {
        DownloadPage downloadPage = new DownloadPage(html);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(downloadPage.server.getAddress().getPort()));
        return downloadPage;
    }

    /** Stops the server; the proxy setting stays, so the page is then out of reach. */
    public void stop() {
        server.stop(0);
    }
}
