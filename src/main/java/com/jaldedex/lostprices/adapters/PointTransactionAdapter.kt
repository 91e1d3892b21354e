/*
 * Renders point transactions as rows with a short date, a reference and signed points. The stored
 * timestamp is parsed with one fixed pattern and reformatted, and the sign alone picks the colour
 * of the points text.
 */
package com.jaldedex.lostprices.adapters

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.models.PointTransaction

import kotlinx.android.synthetic.main.transaction_row.view.*

import java.text.SimpleDateFormat

class PointTransactionAdapter(private val transactions: List<PointTransaction>): RecyclerView.Adapter<PointTransactionViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointTransactionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.transaction_row, parent, false)
        return PointTransactionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return transactions.count()
    }

    /**
     * The suppressions cover the concatenated points text and the default-locale date formats
     * below.
     */
    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onBindViewHolder(holder: PointTransactionViewHolder, position: Int) {

        val transaction = transactions[position]
        // The parse throws a ParseException when created_at does not match this pattern, so every
        // transaction needs a full date and time.
        val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(transaction.created_at)
        // In an English locale, "2019-03-05 14:30:00" becomes "05.Mar.19"; month names follow the
        // device locale.
        val outputFormat = SimpleDateFormat("dd.MMM.yy")
        val formattedDate = outputFormat.format(date)
        holder.view.transactionDate.text = formattedDate
        holder.view.transactionReference.text = transaction.reference
        // A sign of "+" with 50 points shows "+ 50 pts".
        holder.view.transactionPoints.text = transaction.sign + " " + transaction.points + " pts"
        // Only an exact "+" gets green; any other sign, including an empty one, gets the other
        // colour.
        if (transaction.sign == "+")
            holder.view.transactionPoints.setTextColor(holder.view.context.resources.getColor(R.color.darkGreen))
        else holder.view.transactionPoints.setTextColor(holder.view.context.resources.getColor(R.color.googleBtn2))
    }
}
