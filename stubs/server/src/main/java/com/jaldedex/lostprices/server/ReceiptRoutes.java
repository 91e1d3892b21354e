// Part of the LostPrices server stand-in: receipts, their items and images, and the user's points.
package com.jaldedex.lostprices.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldedex.lostprices.server.Json.ServerResponse;
import com.jaldedex.lostprices.server.Router.Refusal;
import com.jaldedex.lostprices.server.Router.Reply;
import com.jaldedex.lostprices.server.Router.Request;
import com.jaldedex.lostprices.server.Store.Details;
import com.jaldedex.lostprices.server.Store.Image;
import com.jaldedex.lostprices.server.Store.Receipt;
import com.jaldedex.lostprices.server.Store.ReceiptItem;
import com.jaldedex.lostprices.server.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ReceiptRoutes {
    static final int RECEIPT_POINTS = 10;
    static final int ITEM_POINTS = 2;
    private static final Pattern NUMBER = Pattern.compile("\\d[\\d,]*(\\.\\d+)?");
    private final Store store;
    private final PusherSocket pusher;

    ReceiptRoutes(Store store, PusherSocket pusher) {
        this.store = store;
        this.pusher = pusher;
    }

    void addTo(Router router) {
        router.add("POST", "api/receipt/upload", this::upload)
                .add("GET", "api/receipts", request -> Reply.ok(receiptsOf(user(store, request))))
                .add("POST", "api/receipt/(\\d+)/close", this::close)
                .add("POST", "api/receipt/(\\d+)/item/(\\d+)/image/upload", this::itemImage)
                .add("POST", "api/receipt/(\\d+)/item/(\\d+)/update", this::rename)
                .add("GET", "api/points", this::points)
                .add("GET", "(receipts|items)/([^/]+)", this::image);
    }

    /** The user whose token comes as the Authorization header, the "auth" field or "token" of a GET. */
    static User user(Store store, Request request) {
        String token = request.exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || token.isEmpty()) token = request.field("auth");
        if (token.isEmpty() && "GET".equals(request.exchange.getRequestMethod())) token = request.field("token");
        User user = token.isEmpty() ? null : store.byToken(token);
        if (user == null) throw Refusal.error(401, "Unauthenticated.");
        return user;
    }

    private Reply upload(Request request) {
        User user = user(store, request);
        Multipart.Part image = request.file("image");
        if (image == null) request.problem("The image field is required.");
        if (number(request.field("latitude")) == null || number(request.field("longitude")) == null) {
            request.problem("The location of the receipt is required.");
        }
        request.check();
        Receipt receipt;
        synchronized (store) {
            String reUpload = request.field("re_upload_receipt_id");
            if (!reUpload.isEmpty() && !reUpload.equals("0")) {
                receipt = receiptOf(user, reUpload);
                if (receipt.status != 5) throw Refusal.error(409, "Only a receipt awaiting re-upload can be uploaded again.");
            } else {
                receipt = new Receipt();
                receipt.id = store.receipts.size() + 1;
                receipt.userId = user.id;
                store.receipts.add(0, receipt);
            }
            receipt.token = request.field("token");
            receipt.image = "receipt_" + receipt.id + "_" + Store.randomText(8) + ".jpg";
            store.images.put(receipt.image, image.bytes);
            receipt.number = request.field("number");
            receipt.content = request.field("content");
            receipt.address = request.field("receipt_address");
            receipt.latitude = request.field("latitude");
            receipt.longitude = request.field("longitude");
            receipt.items = items(receipt, request);
            review(receipt, !request.field("total").isEmpty());
        }
        JsonObject event = new JsonObject();
        event.addProperty("token", user.channel);
        event.addProperty("title", receipt.status == 2 ? "You got " + receipt.totalPoints + " points" : "Receipt reviewed");
        event.addProperty("body", message(receipt));
        pusher.publish(user.channel, "receipt", event.toString());
        return Reply.ok(new ServerResponse("success", message(receipt), 200, Collections.<String>emptyList()));
    }

    /** The receipt's items as the app read them; lines without a name are left out. */
    private List<ReceiptItem> items(Receipt receipt, Request request) {
        List<ReceiptItem> items = new ArrayList<>();
        JsonElement read;
        try {
            read = JsonParser.parseString(request.field("items"));
        } catch (RuntimeException e) {
            return items;
        }
        if (!read.isJsonArray()) return items;
        String[] place = receipt.address.split(",");
        for (JsonElement element : read.getAsJsonArray()) {
            JsonObject line = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            String name = text(line, "name");
            if (name.isEmpty()) continue;
            ReceiptItem item = new ReceiptItem();
            item.id = store.nextItemId();
            item.item = store.product(name);
            item.name = name;
            String quantity = number(text(line, "quantity"));
            item.quantity = quantity == null ? "1" : quantity;
            item.price = number(text(line, "price"));
            item.weight = text(line, "weight");
            item.currency = request.field("currency");
            item.details = new Details();
            item.details.latitude = receipt.latitude;
            item.details.longitude = receipt.longitude;
            String shop = request.field("institution");
            item.details.serviceProvider = shop.isEmpty() ? "Unknown shop" : shop;
            item.details.address = request.field("address").isEmpty() ? receipt.address : request.field("address");
            item.details.region = place.length > 1 ? place[place.length - 2].trim() : place[0].trim();
            item.details.receiptDate = request.field("date");
            item.details.receiptTime = request.field("time");
            item.details.phone = request.field("phone");
            item.details.tin = request.field("tin");
            item.receipt = receipt;
            items.add(item);
        }
        return items;
    }

    /**
     * No text read: 3 (unsuccessful). Text but neither items nor a total: 5 (to be uploaded
     * again). A total but no items: 1 (pending review). Items: 2, with points for the receipt and
     * each item, added to the user's balance.
     */
    private void review(Receipt receipt, boolean hasTotal) {
        if (receipt.content.isEmpty()) {
            receipt.status = 3;
        } else if (receipt.items.isEmpty()) {
            receipt.status = hasTotal ? 1 : 5;
        } else {
            receipt.status = 2;
            receipt.isApproved = 1;
            receipt.receiptPoints = RECEIPT_POINTS;
            receipt.itemsPoints = ITEM_POINTS * receipt.items.size();
            receipt.totalPoints = receipt.receiptPoints + receipt.itemsPoints;
            for (ReceiptItem item : receipt.items) item.points = ITEM_POINTS;
            String reference = "Receipt " + (receipt.number.isEmpty() ? "#" + receipt.id : receipt.number);
            store.award(receipt.userId, receipt.totalPoints, "+", reference, receipt.id);
        }
    }

    private static String message(Receipt receipt) {
        switch (receipt.status) {
            case 2: return "Receipt uploaded: " + receipt.totalPoints + " points awarded.";
            case 1: return "Receipt uploaded: it waits for review.";
            case 3: return "Receipt uploaded, but no text could be read from it.";
            default: return "Receipt uploaded, but it is not clear enough: please upload it again.";
        }
    }

    private Reply close(Request request) {
        User user = user(store, request);
        synchronized (store) {
            Receipt receipt = receiptOf(user, request.path(1));
            if (receipt.status != 2) throw Refusal.error(409, "Only a receipt with points awarded can be closed.");
            receipt.status = 4;
        }
        return Reply.ok(new ServerResponse("success", "Receipt closed.", 200, Collections.<String>emptyList()));
    }

    private Reply itemImage(Request request) {
        User user = user(store, request);
        Multipart.Part image = request.file("image");
        if (image == null) request.problem("The image field is required.");
        request.check();
        synchronized (store) {
            ReceiptItem item = itemOf(user, request);
            item.image = "item_" + item.id + "_" + Store.randomText(8) + ".jpg";
            store.images.put(item.image, image.bytes);
            item.updatedAt = Store.now();
            item.item.images.add(new Image(item.image));
            if (item.item.defaultImage == null) item.item.defaultImage = new Image(item.image);
        }
        return Reply.ok(new ServerResponse("success", "Item image uploaded.", 200, Collections.<String>emptyList()));
    }

    private Reply rename(Request request) {
        User user = user(store, request);
        String name = request.required("name");
        request.check();
        synchronized (store) {
            ReceiptItem item = itemOf(user, request);
            item.name = name;
            item.item = store.product(name);
            item.updatedAt = Store.now();
        }
        return Reply.ok(new ServerResponse("success", "Item updated.", 200, Collections.<String>emptyList()));
    }

    /** The item of the path's receipt (path 1) and item id (path 2), on one of the user's receipts. */
    private ReceiptItem itemOf(User user, Request request) {
        for (ReceiptItem each : receiptOf(user, request.path(1)).items) {
            if (String.valueOf(each.id).equals(request.path(2))) return each;
        }
        throw Refusal.error(404, "The receipt has no such item.");
    }

    private Reply points(Request request) {
        User user = user(store, request);
        Map<String, Object> points = new LinkedHashMap<>();
        synchronized (store) {
            points.put("points", store.balance(user.id));
            points.put("transactions", store.points.getOrDefault(user.id, Collections.emptyList()));
        }
        return Reply.ok(points);
    }

    private Reply image(Request request) {
        byte[] image;
        synchronized (store) {
            image = store.images.get(request.path(2));
        }
        if (image == null) throw Refusal.error(404, "No such image.");
        return Reply.ok(image);
    }

    private List<Receipt> receiptsOf(User user) {
        List<Receipt> mine = new ArrayList<>();
        synchronized (store) {
            for (Receipt receipt : store.receipts) {
                if (receipt.userId == user.id) mine.add(receipt);
            }
        }
        return mine;
    }

    private Receipt receiptOf(User user, String id) {
        for (Receipt receipt : store.receipts) {
            if (receipt.userId == user.id && String.valueOf(receipt.id).equals(id)) return receipt;
        }
        throw Refusal.error(404, "The user has no such receipt.");
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    /** The first number in a text, without thousands separators; null when there is none. */
    private static String number(String text) {
        Matcher matcher = NUMBER.matcher(text);
        return matcher.find() ? matcher.group().replace(",", "") : null;
    }
}
