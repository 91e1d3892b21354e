// Part of the LostPrices server stand-in: items a user is asked to verify, and the user's answers.
package com.jaldedex.lostprices.server;

import com.jaldedex.lostprices.server.Json.ServerResponse;
import com.jaldedex.lostprices.server.Router.Refusal;
import com.jaldedex.lostprices.server.Router.Reply;
import com.jaldedex.lostprices.server.Router.Request;
import com.jaldedex.lostprices.server.Store.Image;
import com.jaldedex.lostprices.server.Store.Receipt;
import com.jaldedex.lostprices.server.Store.ReceiptItem;
import com.jaldedex.lostprices.server.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VerifyRoutes {
    /** The app's ReceiptItemImageConfirmation model; its id is the item's. */
    static final class Confirmation {
        final int id;
        final String imageOne;
        final String imageTwo;
        final ReceiptItem item;

        Confirmation(ReceiptItem item) {
            this.id = item.id;
            this.imageOne = item.item.images.get(0).image;
            this.imageTwo = item.item.images.get(1).image;
            this.item = item;
        }
    }

    private static final int CHOICE_POINTS = 1;
    private static final int PHOTO_POINTS = 3;
    private final Store store;
    /** Per user: the answered item ids and the image chosen or uploaded for each. */
    private final Map<Integer, Map<Integer, String>> answers = new HashMap<>();

    VerifyRoutes(Store store) {
        this.store = store;
    }

    void addTo(Router router) {
        router.add("GET", "api/verify-items", request -> Reply.ok(offers(ReceiptRoutes.user(store, request))))
                .add("POST", "api/verify-item/(\\d+)", this::choose)
                .add("POST", "api/verify-item-upload/(\\d+)", this::upload);
    }

    /** Items of other users' receipts whose product has two photos or more, not yet answered. */
    private List<Confirmation> offers(User user) {
        List<Confirmation> offers = new ArrayList<>();
        synchronized (store) {
            Map<Integer, String> answered = answers.computeIfAbsent(user.id, id -> new HashMap<>());
            for (Receipt receipt : store.receipts) {
                if (receipt.userId == user.id) continue;
                for (ReceiptItem item : receipt.items) {
                    if (item.item.images.size() >= 2 && !answered.containsKey(item.id)) offers.add(new Confirmation(item));
                }
            }
        }
        return offers;
    }

    private Reply choose(Request request) {
        User user = ReceiptRoutes.user(store, request);
        String image = request.field("image");
        if (!image.equals("1") && !image.equals("2")) request.problem("The image must be 1 or 2.");
        request.check();
        synchronized (store) {
            Confirmation offer = offered(user, request.path(1));
            answers.get(user.id).put(offer.id, image.equals("1") ? offer.imageOne : offer.imageTwo);
            store.award(user.id, CHOICE_POINTS, "+", "Verified " + offer.item.name, offer.id);
        }
        return Reply.ok(new ServerResponse("success", "Thank you: " + CHOICE_POINTS + " point awarded.", 200,
                Collections.<String>emptyList()));
    }

    private Reply upload(Request request) {
        User user = ReceiptRoutes.user(store, request);
        Multipart.Part image = request.file("image");
        if (image == null) request.problem("The image field is required.");
        request.check();
        synchronized (store) {
            Confirmation offer = offered(user, request.path(1));
            String name = "item_" + offer.id + "_" + Store.randomText(8) + ".jpg";
            store.images.put(name, image.bytes);
            offer.item.item.images.add(new Image(name));
            answers.get(user.id).put(offer.id, name);
            store.award(user.id, PHOTO_POINTS, "+", "Photo of " + offer.item.name, offer.id);
        }
        return Reply.ok(new ServerResponse("success", "Photo uploaded: " + PHOTO_POINTS + " points awarded.", 200,
                Collections.<String>emptyList()));
    }

    private Confirmation offered(User user, String id) {
        for (Confirmation offer : offers(user)) {
            if (String.valueOf(offer.id).equals(id)) return offer;
        }
        throw Refusal.error(404, "There is no such item to verify.");
    }
}
