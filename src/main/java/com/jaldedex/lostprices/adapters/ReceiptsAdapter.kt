/*
 * Binds receipts to image tiles. Each row loads the receipt's image with Picasso and shows a
 * status icon and background chosen from receipt.status. Every holder is created with the
 * adapter's parentView, and its receipt is reassigned on each bind.
 */
package com.jaldedex.lostprices.adapters

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.squareup.picasso.Picasso
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.models.Receipt
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes

class ReceiptsAdapter(private val receipts: List<Receipt>, private val parentView: View) : RecyclerView.Adapter<ReceiptsViewHolder>() {
    private val routes = Routes()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptsViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.captured_image, parent, false)

        return ReceiptsViewHolder(inflatedView, null, parentView)
    }

    override fun getItemCount(): Int = receipts.size

    @SuppressLint("StaticFieldLeak")
    override fun onBindViewHolder(holder: ReceiptsViewHolder, position: Int) {
        val receipt = receipts[position]
        // Reassigned on every bind, so a recycled holder always refers to the receipt now shown in
        // its row.
        holder.receipt = receipt
        // Picasso loads asynchronously and cancels an earlier request into the same ImageView, so
        // a recycled row does not end up showing the previous receipt's image.
        Picasso.get().load(receipt.imageURL()).into(holder.view.findViewById<ImageView>(R.id.image))

        val userAuth = UserAuthentication(holder.view.context)
        userAuth.getUserFromSharedPreferences()

        // Maps status to an icon and background. Statuses 1, 2 and 4 show success, 3 shows fail
        // and 5 shows pending. Any other value clears both, so a recycled row shows no old status.
        when (receipt.status) {
            1, 2, 4 -> {
                holder.view.findViewById<ImageView>(R.id.statusImage)
                        .setImageDrawable(holder.view.context.resources.getDrawable(R.drawable.ic_check_white_24dp))
                holder.view.findViewById<LinearLayout>(R.id.statusLayout)
                        .background = holder.view.context.resources.getDrawable(R.drawable.image_status_success)
            }
            3 -> {
                holder.view.findViewById<ImageView>(R.id.statusImage)
                        .setImageDrawable(holder.view.context.resources.getDrawable(R.drawable.ic_close_black_24dp))
                holder.view.findViewById<LinearLayout>(R.id.statusLayout)
                        .background = holder.view.context.resources.getDrawable(R.drawable.image_status_fail)
            }
            5 -> {
                holder.view.findViewById<ImageView>(R.id.statusImage)
                        .setImageDrawable(holder.view.context.resources.getDrawable(R.drawable.ic_more_horiz_white_24dp))
                holder.view.findViewById<LinearLayout>(R.id.statusLayout)
                        .background = holder.view.context.resources.getDrawable(R.drawable.image_status_pending)
            }
            else -> {
                holder.view.findViewById<ImageView>(R.id.statusImage).setImageDrawable(null)
                holder.view.findViewById<LinearLayout>(R.id.statusLayout).background = null
            }
        }

    }


}
