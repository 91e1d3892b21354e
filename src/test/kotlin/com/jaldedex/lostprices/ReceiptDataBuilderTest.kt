/*
 * Feeds hand-built recognizer output to ReceiptDataBuilder and checks the JSON it returns. There
 * are ten header fields, read by name, and each item is flattened into one string. The inputs are
 * two receipt layouts, a kiosk slip with a dotted date and time, and no text at all.
 */
package com.jaldedex.lostprices

import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.jaldedex.lostprices.utils.ReceiptDataBuilder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Receipts as the text recognizer reads them: blocks of lines. */
@RunWith(RobolectricTestRunner::class)
class ReceiptDataBuilderTest {
    /**
     * The assertions read these fields in this order, and each is expected to be present, as an
     * empty string when nothing was found.
     */
    private val fields = listOf("institution", "phone", "tin", "number", "date", "time", "total", "cash", "balance", "cashier")

    @Test
    fun readsTheDetailsAmountsAndItemsOfEachLayout() {
        val shop = build("SUPER SHOP LTD\nPlot 12 Kampala Road\nTel: 0414 123456", "TIN: 1000234567\nReceipt No: 4521",
                "Date: 2024-03-15 14:32", "ITEM QTY PRICE", "Sugar 1kg 4,500\nMilk 500ml 2,000", "TOTAL 6,500\nCASH 10,000\nCHANGE 3,500")
        val pharmacy = build("City Pharmacy Limited", "Phone: +256 772 555000\nTIN 1000998877\nInvoice No 00871",
                "Date & Time: 15/03/2024 14:32:10", "Description Qty Amount", "Panadol 2pcs 3,000\nSoap 1,500",
                "TOTAL 4,500\nTendered 5,000\nBALANCE 500", "Served by: Grace")

        assertEquals(listOf("SUPER SHOP LTD", "0414, 123456", "1000234567", "4521", "2024-03-15", "14:32", "6,500", "10,000", "3,500", ""),
                fields.map { shop.getString(it) })
        // items() prints name, "x" with the quantity, the weight, then "@" with the price. So
        // "Sugar 1kg x1 1 @4,500" is name "Sugar 1kg", quantity 1, weight 1 and price 4,500.
        assertEquals(listOf("Sugar 1kg x1 1 @4,500", "Milk x1 500ml @2,000"), items(shop))
        assertEquals(listOf("City Pharmacy Limited", "+256, 772, 555000", "1000998877", "00871", "15/03/2024", "14:32:10", "4,500", "5,000", "500", "Grace"),
                fields.map { pharmacy.getString(it) })
        // The double space marks an empty weight: "Panadol 2pcs x2  @3,000" has quantity 2 and no
        // weight.
        assertEquals(listOf("Panadol 2pcs x2  @3,000", "Soap x1  @1,500"), items(pharmacy))
    }

    @Test
    fun labelledDateAndTimeInOtherFormsAreKeptAndACashiersNumberIsNoCash() {
        val kiosk = build("MINI MART", "Date: 15.03.2024\nTime: 14.32", "Cashier: 1023")
        assertEquals(listOf("15.03.2024", "14.32", "", "1023"), listOf("date", "time", "cash", "cashier").map { kiosk.getString(it) })
    }

    @Test
    fun nothingReadGivesEmptyFields() {
        val nothing = build()
        assertEquals(fields.map { "" }, fields.map { nothing.getString(it) })
        assertEquals(emptyList<String>(), items(nothing))
    }

    /**
     * The items value is read with get and parsed again from its string form, so the check holds
     * whether the builder stored an array or its JSON text.
     */
    private fun items(built: JSONObject) = JSONArray(built.get("items").toString()).let { items ->
        (0 until items.length()).map { items.getJSONObject(it).run { "${getString("name")} x${getString("quantity")} ${getString("weight")} @${getString("price")}" } }
    }

    private fun build(vararg blocks: String): JSONObject {
        val lines = blocks.map { it.split("\n") }
        // Each block becomes a TextBlock of Line objects in the same grouping as the input. The
        // builder also receives every line flattened and the whole text joined by newlines.
        val made = lines.map { block -> create(FirebaseVisionText.TextBlock::class.java, block.map { create(FirebaseVisionText.Line::class.java, it) }) }
        return ReceiptDataBuilder(ArrayList(lines.flatten()), blocks.joinToString("\n"), made.toMutableList()).build()
    }

    /** The recognizer's own constructors are not public. */
    private fun <T> create(type: Class<T>, argument: Any): T =
            type.declaredConstructors.single().apply { isAccessible = true }.newInstance(argument) as T
}
