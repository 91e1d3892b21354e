// Part of the LostPrices server stand-in: the GET of the receipt upload route, which says how to upload.
package com.jaldedex.lostprices.server;

import com.jaldedex.lostprices.server.Router.Reply;

import java.util.Collections;

final class UploadRouteInfo {
    private UploadRouteInfo() {
    }

    static void addTo(Router router) {
        router.add("GET", "api/receipt/upload", request -> Reply.ok(new Json.ServerResponse("info",
                "Receipts are uploaded by POST to this route with the receipt image and its data.", 200,
                Collections.<String>emptyList())));
    }
}
