// Part of the LostPrices server stand-in: sends each request to the handler of its method and path.
package com.jaldedex.lostprices.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Router implements HttpHandler {
    interface Handler {
        Reply handle(Request request);
    }

    static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        static Reply ok(Object body) {
            return new Reply(200, body);
        }
    }

    /** Thrown by a handler to answer with a ServerResponse and its status. */
    static final class Refusal extends RuntimeException {
        final Json.ServerResponse response;

        Refusal(Json.ServerResponse response) {
            super(response.message);
            this.response = response;
        }

        static Refusal error(int status, String message) {
            return new Refusal(Json.ServerResponse.error(status, message));
        }
    }

    /**
     * One request: its exchange, the groups its path matched, its JSON, form or query fields and
     * the validation problems found in it so far.
     */
    static final class Request {
        final HttpExchange exchange;
        private final Matcher path;
        private JsonObject json;
        private Map<String, Multipart.Part> form;
        private final List<String> problems = new ArrayList<>();

        Request(HttpExchange exchange, Matcher path) {
            this.exchange = exchange;
            this.path = path;
        }

        /** The path's group number i, e.g. the id in "api/receipt/(\\d+)/close". */
        String path(int i) {
            return path.group(i);
        }

        /** A field as trimmed text; "" when missing, null or not a plain value. */
        String field(String name) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1).trim();
                }
                return "";
            }
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.Part part = form(type).get(name);
                return part == null ? "" : part.text().trim();
            }
            if (json == null) json = Json.object(exchange.getRequestBody());
            JsonElement value = json.get(name);
            return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
        }

        /** An uploaded file of a multipart form; null when there is none. */
        Multipart.Part file(String name) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Multipart.Part part = type != null && type.startsWith("multipart/form-data") ? form(type).get(name) : null;
            return part != null && part.filename != null && part.bytes.length > 0 ? part : null;
        }

        private Map<String, Multipart.Part> form(String type) {
            if (form == null) form = Multipart.parse(type, exchange.getRequestBody());
            return form;
        }

        String required(String name) {
            String value = field(name);
            if (value.isEmpty()) problem("The " + name.replace('_', ' ') + " field is required.");
            return value;
        }

        void problem(String text) {
            problems.add(text);
        }

        /** Refuses with 422 and every problem found, if there is any. */
        void check() {
            if (!problems.isEmpty()) {
                throw new Refusal(new Json.ServerResponse("error", "The given data was invalid.", 422, problems));
            }
        }
    }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /** path is a regular expression for the path without its leading "/", e.g. "api/register". */
    Router add(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (Refusal refusal) {
            reply = new Reply(refusal.response.status, refusal.response);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, Json.ServerResponse.error(500, "Server error: " + e));
        }
        boolean image = reply.body instanceof byte[];
        byte[] body = image ? (byte[]) reply.body : Json.bytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", image ? "image/jpeg" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (!matcher.matches()) continue;
            if (route.method.equals(exchange.getRequestMethod())) return route.handler.handle(new Request(exchange, matcher));
            pathKnown = true;
        }
        throw pathKnown ? Refusal.error(405, "Method not allowed.") : Refusal.error(404, "Not found.");
    }
}
