/*
 * Pairs two image strings with the ReceiptItem they belong to, under one id.
 */
package com.jaldedex.lostprices.models

class ReceiptItemImageConfirmation(val id: Int, val imageOne: String, val imageTwo: String, val item: ReceiptItem)
