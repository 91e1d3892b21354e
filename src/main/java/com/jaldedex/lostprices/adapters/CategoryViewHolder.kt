package com.jaldedex.lostprices.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Holds a category row's view; recycling is disabled, so each row keeps its own checkbox and
 * listener.
 */
class CategoryViewHolder(val view: View): RecyclerView.ViewHolder(view) {
    init {
        this.setIsRecyclable(false)
    }
}
