// Part of the LostPrices server stand-in: JSON reading and writing with Gson.
package com.jaldedex.lostprices.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

final class Json {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Json() {
    }

    /** The app's ServerResponse model: every answer that is not the asked-for object. */
    static final class ServerResponse {
        final String type;
        final String message;
        final int status;
        final List<String> args;

        ServerResponse(String type, String message, int status, List<String> args) {
            this.type = type;
            this.message = message;
            this.status = status;
            this.args = args;
        }

        static ServerResponse error(int status, String message) {
            return new ServerResponse("error", message, status, Collections.<String>emptyList());
        }
    }

    /** A request body as a JSON object; an empty body is an empty object. */
    static JsonObject object(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (element.isJsonNull()) return new JsonObject();
            if (element.isJsonObject()) return element.getAsJsonObject();
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // answered below
        }
        throw new Router.Refusal(ServerResponse.error(400, "The request body is not a JSON object."));
    }

    static byte[] bytes(Object value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    /** A data file on the class path, e.g. "/categories.json". */
    static <T> T resource(String name, Type type) {
        try (Reader reader = new InputStreamReader(Json.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + name, e);
        }
    }
}
