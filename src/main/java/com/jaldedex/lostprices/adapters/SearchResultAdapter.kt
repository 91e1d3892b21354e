/*
 * Binds search results, which are ReceiptItem objects, to rows that show price, service provider
 * with region, time since the last update, and distance. Each holder is built with parentView and
 * receives its item on every bind.
 */
package com.jaldedex.lostprices.adapters

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.models.ReceiptItem
import com.jaldedex.lostprices.utils.UtilData
import java.text.NumberFormat

class SearchResultAdapter(private val items: List<ReceiptItem>, private val parentView: View) : RecyclerView.Adapter<SearchResultViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.search_result_row, parent, false)

        return SearchResultViewHolder(inflatedView, null, parentView)
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        val item = items[position]
        holder.item = item
        // NumberFormat uses the default locale, so a price of 1234.5 with currency USD shows as
        // USD 1,234.5 in an English locale. A null price shows the currency followed by 00.0.
        holder.view.findViewById<TextView>(R.id.itemPrice).text = if (item.price != null) {
            item.currency + " " + NumberFormat.getNumberInstance().format(item.price!!.toDouble())
        } else "${item.currency} 00.0"
        holder.view.findViewById<TextView>(R.id.itemServiceProvider).text = "${item.details
                .serviceProvider}, ${item.details.region}"

        holder.view.findViewById<TextView>(R.id.itemDate)
                .text = "Updated: ${UtilData().timeAgo(item.updatedAt)}"
        // distance is printed exactly as stored, followed by KM, with no rounding or formatting.
        holder.view.findViewById<TextView>(R.id.itemDistance)
                .text = "${item.distance} KM"
    }

}
