/*
 * Receipt origin data: location strings, an optional provider record, and a nullable date, time,
 * phone and email.
 */
package com.jaldedex.lostprices.models

class ReceiptDetails(val provider: ServiceProvider?, val latitude: String, val longitude: String, val serviceProvider: String, val address: String, val region: String, val receiptDate: String?, val receiptTime: String?, val phone: String?, val email: String?, val tin: String)
