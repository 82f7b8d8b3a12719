/*
 * Stand-in for the key-check server behind .../zbo/GetCheckKey/?uin=...&key=..., which is a
 * licence server: this one always refuses. It listens on 127.0.0.1 and answers every key check
 * with JSON holding code, state and msg, never 200/OK; msg says what it refused. Point the
 * plug-in at it with the system property wehttp.host=http://127.0.0.1:<port>.
 */
package com.lorbera.stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class KeyCheckServer {

    /** Starts the server on the given loopback port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/zbo/GetCheckKey/", exchange -> {
            String uin = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("uin=")) {
                    uin = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
            }
            JSONObject reply = new JSONObject();
            reply.put("code", "403");
            reply.put("state", "REFUSED");
            reply.put("msg", "key for uin " + uin + " refused: this key-check stand-in accepts no key");
            byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
