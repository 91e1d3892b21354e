/*
 * One line on a receipt, optionally linked to a ProductItem; price, quantity and weight are
 * strings, and details is never null.
 */
package com.jaldedex.lostprices.models

/**
 * Only distance has a default (0.0) and is mutable; because details follows it, callers who omit
 * distance must pass details by name.
 */
class ReceiptItem(
    val id: Int,
    val item: ProductItem?,
    var name: String,
    val quantity: String,
    val price: String?,
    val currency: String,
    val code: String?,
    val weight: String?,
    val weightMeasurement: String?,
    val brand: String?,
    val image: String,
    val points: Int,
    val description: String,
    val isApproved: String,
    val createdAt: String,
    val updatedAt: String,
    var distance: Double = 0.0,
    val details: ReceiptDetails,
)
