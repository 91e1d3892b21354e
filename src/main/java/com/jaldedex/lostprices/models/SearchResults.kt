/*
 * Groups one ProductItem with a mutable list of ReceiptItem entries that can be changed in place.
 */
package com.jaldedex.lostprices.models

class SearchResults(var item: ProductItem, var results: MutableList<ReceiptItem>)
