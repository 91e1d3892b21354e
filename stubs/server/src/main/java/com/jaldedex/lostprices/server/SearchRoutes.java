// Part of the LostPrices server stand-in: price search over the items of uploaded receipts.
package com.jaldedex.lostprices.server;

import com.jaldedex.lostprices.server.Router.Reply;
import com.jaldedex.lostprices.server.Router.Request;
import com.jaldedex.lostprices.server.Store.Product;
import com.jaldedex.lostprices.server.Store.Receipt;
import com.jaldedex.lostprices.server.Store.ReceiptItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchRoutes {
    /** The app's SearchResults model: one product and its items on receipts. */
    static final class Result {
        final Product item;
        final List<ReceiptItem> results = new ArrayList<>();

        Result(Product item) {
            this.item = item;
        }
    }

    private final Store store;

    SearchRoutes(Store store) {
        this.store = store;
    }

    void addTo(Router router) {
        router.add("POST", "api/search", this::search);
    }

    /** Items whose name holds the query (case and spaces aside), grouped by product. */
    private Reply search(Request request) {
        ReceiptRoutes.user(store, request);
        String query = words(request.required("query"));
        request.check();
        Map<Product, Result> found = new LinkedHashMap<>();
        synchronized (store) {
            for (Receipt receipt : store.receipts) {
                for (ReceiptItem item : receipt.items) {
                    if (words(item.name).contains(query)) found.computeIfAbsent(item.item, Result::new).results.add(item);
                }
            }
        }
        return Reply.ok(new ArrayList<>(found.values()));
    }

    private static String words(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
