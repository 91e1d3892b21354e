/*
 * Receipt record with points totals, status flags and its item list; the image name is private and
 * reachable only through imageURL().
 */
package com.jaldedex.lostprices.models

import com.jaldedex.lostprices.utils.Routes

class Receipt (val id: Int, val userId: Int, val token: String, val number: String, private val image: String, var content: String, var status: Int, var isApproved: Int, val address: String, val latitude: String, val longitude: String, val receiptPoints: Int, val itemsPoints: Int, val totalPoints: Int, val isRemoved: Int,val items: List<ReceiptItem>){
    /**
     * Builds the link by concatenating HOST_END_POINT from a new Routes instance, "receipts/" and
     * the image name; for example, image "a.jpg" gives HOST_END_POINT + "receipts/a.jpg".
     */
    fun imageURL(): String {
        return Routes().HOST_END_POINT + "receipts/" + image
    }
}
