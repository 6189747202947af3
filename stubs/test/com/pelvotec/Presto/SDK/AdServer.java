package com.pelvotec.Presto.SDK;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Presto ad server, an ad service that is not rebuilt: an HTTP server on 127.0.0.1
 * that is given the ads to serve. ADController answers the JSON array of their rows, each image is
 * served at its row's ad_url, ADRedirectController answers a plain page, and every answer carries
 * Content-Length unless a caller sets one of the flags below. Each request is kept as
 * "METHOD /path?query body" for a caller to read.
 */
public class AdServer
{
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** ADController answers chunked, with no Content-Length. */
    public volatile boolean chunkedAdList;
    /** An image answer sends half its bytes, then stalls 3 s (past Ad's 2 s read timeout) and breaks off. */
    public volatile boolean stallImages;
    private final JSONArray rows = new JSONArray();
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer server;

    public AdServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String address()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves an ad: its image at /ads/fileName, and its row in ADController's answer. */
    public void addAd(String userId, String advertisingName, String imgVersion, String fileName, byte[] image) throws JSONException
    {
        images.put("/ads/" + fileName, image);
        rows.put(new JSONObject().put("user_id", userId).put("adversting_name", advertisingName)
                .put("ad_url", address() + "/ads/" + fileName).put("img_version", imgVersion));
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));

        int code = 200;
        byte[] reply;
        if (path.equals("/ADController")) {
            reply = rows.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/ADRedirectController")) {
            reply = "redirected".getBytes(StandardCharsets.UTF_8);
        } else if (images.containsKey(path)) {
            reply = images.get(path);
        } else {
            code = 404;
            reply = "no such ad".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, chunkedAdList && path.equals("/ADController") ? 0 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (stallImages && images.containsKey(path)) {
                out.write(reply, 0, reply.length / 2);
                out.flush();
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                throw new IOException("image cut short");
            }
            out.write(reply);
        }
    }
}
