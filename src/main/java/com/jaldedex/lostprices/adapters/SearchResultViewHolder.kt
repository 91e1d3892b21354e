/*
 * A RecyclerView row holder that also carries an optional ReceiptItem and a parent view.
 */
package com.jaldedex.lostprices.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import com.jaldedex.lostprices.models.ReceiptItem

class SearchResultViewHolder(val view: View, var item: ReceiptItem? = null, var parentView: View): RecyclerView.ViewHolder(view)
