// Part of the LostPrices server stand-in: a minimal Pusher-protocol websocket (RFC 6455 text frames
// over a plain socket on 127.0.0.1) that delivers published channel events to subscribed clients.
package com.jaldedex.lostprices.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PusherSocket {
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Pattern KEY = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)");
    private final ServerSocket listener;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger socketIds = new AtomicInteger();

    PusherSocket() throws IOException {
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::accept);
    }

    int port() {
        return listener.getLocalPort();
    }

    void stop() {
        try {
            listener.close();
            for (Client client : clients) client.socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** Sends the event to every client subscribed to the channel; returns how many got it. */
    int publish(String channel, String event, String data) {
        int sent = 0;
        for (Client client : clients) {
            if (client.channels.contains(channel) && client.send(event, channel, data)) sent++;
        }
        return sent;
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "pusher-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Client client = null;
        try (Socket closed = socket) {
            client = new Client(socket);
            if (!client.handshake()) return;
            clients.add(client);
            client.send("pusher:connection_established", null,
                    "{\"socket_id\":\"" + socketIds.incrementAndGet() + ".1\",\"activity_timeout\":120}");
            for (String text; (text = client.read()) != null; ) {
                JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                String event = message.get("event").getAsString();
                if (event.equals("pusher:ping")) client.send("pusher:pong", null, "{}");
                // Any channel is subscribed to without the auth check that Pusher makes for
                // private- and presence- channels. pusher:unsubscribe is not handled, so a client
                // stays on every channel it joined until it disconnects.
                if (event.equals("pusher:subscribe")) {
                    String channel = message.getAsJsonObject("data").get("channel").getAsString();
                    client.channels.add(channel);
                    client.send("pusher_internal:subscription_succeeded", channel, "{}");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client is gone or spoke no Pusher protocol: drop it
        } finally {
            clients.remove(client);
        }
    }

    private static final class Client {
        final Socket socket;
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        private final DataInputStream in;
        private final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /** Reads the HTTP upgrade request and answers it with the key's accept value. */
        boolean handshake() throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return false;
                head.write(b);
            }
            Matcher key = KEY.matcher(head.toString("ISO-8859-1"));
            if (!key.find()) return false;
            String accept = Base64.getEncoder().encodeToString(sha1(key.group(1) + ACCEPT_GUID));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return true;
        }

        /** The next text message; answers pings; null once the client closes. */
        String read() throws IOException {
            while (true) {
                // The FIN bit is not read, so continuation frames (opcode 0) are dropped. A
                // fragmented message comes back as its first frame only, where RFC 6455 joins the
                // fragments.
                int opcode = in.readUnsignedByte() & 0x0f;
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                else if (length == 127) length = in.readLong();
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) in.readFully(mask);
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) payload[i] ^= mask[i % 4];
                // A close frame ends the connection without the close frame that RFC 6455 has the
                // server send back.
                if (opcode == 0x8) return null;
                if (opcode == 0x9) frame(0xA, payload);
                if (opcode == 0x1) return new String(payload, StandardCharsets.UTF_8);
            }
        }

        /** Sends {"event", "channel", "data"} with data a JSON string; false if the client is gone. */
        boolean send(String event, String channel, String data) {
            JsonObject message = new JsonObject();
            message.addProperty("event", event);
            if (channel != null) message.addProperty("channel", channel);
            message.addProperty("data", data);
            try {
                frame(0x1, message.toString().getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        private synchronized void frame(int opcode, byte[] payload) throws IOException {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            }
            out.write(payload);
            out.flush();
        }

        private static byte[] sha1(String text) {
            try {
                return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
