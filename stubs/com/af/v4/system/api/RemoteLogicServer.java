// Stand-in for a remote service: answers POST /logic/{logicName} by running the logic on a LogicService.
package com.af.v4.system.api;

import com.af.v4.system.common.logic.service.LogicService;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 远程Logic服务端
 */
public class RemoteLogicServer {

    public static HttpServer start(LogicService logicService, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/logic/", exchange -> {
            String logicName = exchange.getRequestURI().getPath().substring("/logic/".length());
            String params = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject result = new JSONObject();
            try {
                result.put("code", 200).put("data", logicService.run(logicName, params));
            } catch (RuntimeException e) {
                result.put("code", 500).put("msg", e.getMessage());
            }
            byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
