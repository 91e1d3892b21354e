package com.jaldedex.lostprices.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the LostPrices server, for local runs and tests: an HTTP server on 127.0.0.1
 * that answers the app's routes with JSON in the shapes of the app's models.
 * Its rules:
 * - The port is the first argument, else the system property lostprices.port; 0 picks a free one.
 * - State lives in memory only and comes from what the app sends, plus the categories data file.
 * - A success is the asked-for object with status 200 (201 for a user made by a social sign-in).
 * - A refusal is a ServerResponse {type, message, status, args} with that status: 422 lists each
 *   validation problem in args; any other refusal has type "error" and no args.
 * - Registering needs a name and a new, valid email; known category ids only. The user gets a
 *   random token, channel "user-<id>" and a 6-digit confirmation code printed on the console
 *   (e-mail stand-in).
 * - Authenticating needs the token, its email and that code; setting a password needs a confirmed
 *   user and 6 characters at least; logging in needs the email and that password (else 401).
 * - Finishing registration needs the token, an address and numeric longitude and latitude.
 * - A social sign-in vouches for its email: a known email gets its user (200), a new one a new,
 *   confirmed user (201), whose profile the social register route then fills in.
 * - A password reset is answered for a known email only.
 * - Receipts, receipt lists, closing, item photos and points need the user's token (Authorization
 *   header, "auth" field, or "token" of a GET); an upload needs the image and a numeric location.
 * - An upload is reviewed at once from what the app read: no text gives status 3 (unsuccessful);
 *   text with neither items nor a total gives 5 (to be uploaded again, which keeps its id); a
 *   total without items gives 1 (pending review); items give 2, with 10 points for the receipt and
 *   2 for each item, added to the user's points as one "+" transaction.
 * - Items are grouped into products by name (case and spaces aside); a price is the first number
 *   of the price read. Only a receipt at status 2 can be closed (status 4).
 * - The owner of a receipt can rename its items (a name is required; an unknown item or another
 *   user's is refused with 404); the item then joins the product of its new name, so the
 *   receipt's items, search and verification use that name.
 * - An item photo becomes the item's image and one of its product's images (the first is the
 *   product's default). Images are served under receipts/ and items/.
 * - A GET of the receipt upload route answers a ServerResponse of type "info" on how to upload.
 * - Pusher channel events go out on a minimal Pusher-protocol websocket on its own port
 *   (pusherPort()) to the clients subscribed to the channel, when publish is called; each upload's
 *   review is published as a "receipt" event on the user's channel, titled "You got N points" for
 *   status 2, else "Receipt reviewed", with the review's message as its body.
 * - A search needs the token and a query; it answers the receipts' items whose name holds the
 *   query (case and spaces aside), grouped by product, each with its shop and location; no match
 *   is an empty list.
 * - Items to verify: an item of another user's receipt whose product has two photos or more is
 *   offered with the product's first two photos until the user answers it; choosing photo 1 or 2
 *   earns 1 point, an own photo earns 3 and becomes one of the product's photos ("+" transactions).
 */
public final class LostPricesServer {
    private final HttpServer server;
    private final Store store = new Store();
    private final PusherSocket pusher = new PusherSocket();

    private LostPricesServer(int port) throws IOException {
        Router router = new Router();
        new UserRoutes(store).addTo(router);
        new ReceiptRoutes(store, pusher).addTo(router);
        UploadRouteInfo.addTo(router);
        new SearchRoutes(store).addTo(router);
        new VerifyRoutes(store).addTo(router);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", router);
        server.start();
    }

    public static LostPricesServer start(int port) throws IOException {
        return new LostPricesServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The port of the Pusher-protocol websocket (ws://127.0.0.1:port/app/KEY). */
    public int pusherPort() {
        return pusher.port();
    }

    /** Sends a Pusher event (data a JSON text) to the channel's subscribers; returns how many got it. */
    public int publish(String channel, String event, String dataJson) {
        return pusher.publish(channel, event, dataJson);
    }

    public void stop() {
        server.stop(0);
        pusher.stop();
    }

    /** The code last sent to this email, or null; tests read it instead of the console. */
    public String confirmationCode(String email) {
        return store.confirmationCode(email);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("lostprices.port", 0);
        LostPricesServer server = start(port);
        System.out.println("LostPrices server stand-in at http://127.0.0.1:" + server.port()
                + "/, its Pusher websocket at port " + server.pusherPort());
    }
}
