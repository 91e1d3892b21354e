/*
 * A RecyclerView row holder exposing just the row's root view.
 */
package com.jaldedex.lostprices.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

class ReceiptItemViewHolder(val view: View): RecyclerView.ViewHolder(view)
