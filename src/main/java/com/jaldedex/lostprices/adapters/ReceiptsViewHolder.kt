/*
 * Binds one receipt row and, on a tap, fills a detail panel in parentView with that receipt's
 * image, status text, colours and action button, chosen by receipt.status. Three included layouts
 * act as panels (camera, image, receipt items) and each path toggles their visibility. For status
 * 2 the shared buttons let the user list the receipt's items and then save, which sends one update
 * request per edited item and then a close request. For status 5 the shared button stores the
 * receipt id in default preferences and shows the camera panel for a retake. Network calls run on
 * OkHttp threads and post all view work back through runOnUiThread.
 */
package com.jaldedex.lostprices.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.models.Receipt
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Lets setText take the literal status strings below without the lint warning.
 */
@SuppressLint("SetTextI18n")
class ReceiptsViewHolder(val view: View,var receipt: Receipt? = null,var parentView:View): RecyclerView.ViewHolder(view) {

    private var localSavedData: LocalSavedData? = null

    init {
        // One dialog per holder, shown for the save flow and dismissed on each outcome of the
        // close request.
        val progressDialog = ProgressDialog(view.context)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")
        // The context must be an Activity, or this cast throws ClassCastException; the Activity is
        // needed for runOnUiThread in the OkHttp callbacks.
        val currentActivity = view.context as Activity
        val authentication = UserAuthentication(view.context)
        // The user is read once here, so the close request sends the token stored when this holder
        // was built, while updateItem reads it again on each call.
        val currentUser = authentication.getUserFromSharedPreferences()
        view.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // A row tap always replaces the camera panel with the image panel; the items
                // panel's visibility is left as it was.
                parentView.findViewById<View>(R.id.includeCameraLayout).visibility = View.GONE
                parentView.findViewById<View>(R.id.includeImageLayout).visibility = View.VISIBLE
                val picasso = Picasso.get()
                picasso.load(receipt?.imageURL()).into(parentView.findViewById<ImageView>(R.id.capturedImage))
                // A null receipt or a status outside 1 to 5 matches no branch, so the status text,
                // colours and button keep whatever the last handled row set.
                when(receipt?.status){
                    1-> {
                        parentView.findViewById<TextView>(R.id.receiptStatus).text = "Receipt Status : Uploaded, Pending For Review"
                        // Status 1 shows a success badge and hides the action button because
                        // nothing can be done until review.
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).background = view.context.resources.getDrawable(R.drawable.image_status_success)
                        parentView.findViewById<ImageButton>(R.id.receiptStatusIcon).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_white_24dp))
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).visibility = View.VISIBLE
                        parentView.findViewById<Button>(R.id.addDetailsButton).visibility = View.GONE
                        parentView.findViewById<ConstraintLayout>(R.id.imageLayout).setBackgroundColor(view.context.resources.getColor(R.color.veryLightGreen))
                    }
                    // Both listeners below sit on views shared by every row, so each tap on a
                    // status 2 row replaces them and the last tapped row is the one that is saved
                    // and closed.
                    2-> {
                        parentView.findViewById<TextView>(R.id.receiptStatus).text = "Receipt Status : Uploaded, ${receipt?.totalPoints} Points Awarded"
                        parentView.findViewById<ConstraintLayout>(R.id.imageLayout).setBackgroundColor(view.context.resources.getColor(R.color.veryLightGreen))
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).visibility = View.GONE
                        parentView.findViewById<Button>(R.id.addDetailsButton).visibility = View.VISIBLE
                        // The shared button may still carry the status 5 label.
                        parentView.findViewById<Button>(R.id.addDetailsButton).setText("ADD ITEM DETAILS")
                        parentView.findViewById<Button>(R.id.addDetailsButton).setOnClickListener(object:View.OnClickListener{
                            override fun onClick(p0: View?) {

                                // Shows the items panel in place of both other panels.
                                parentView.findViewById<View>(R.id.includeReceiptItems).visibility = View.VISIBLE
                                parentView.findViewById<View>(R.id.includeCameraLayout).visibility = View.GONE
                                parentView.findViewById<View>(R.id.includeImageLayout).visibility = View.GONE

                                val picasso = Picasso.get()
                                picasso.load(receipt?.imageURL()).into(parentView.findViewById<ImageView>(R.id.capturedImage2))
                                parentView.findViewById<TextView>(R.id.receiptStatus2).text = "Receipt Status : Uploaded, ${receipt?.totalPoints} Points Awarded"
                                // With no items the recycler keeps the layout manager and adapter
                                // from whichever receipt filled it before.
                                if(receipt?.items != null){
                                    parentView.findViewById<RecyclerView>(R.id.receiptsItemsRecyclerView).layoutManager = LinearLayoutManager(parentView.context)
                                    // The adapter gets a mutable copy of the items together with
                                    // the receipt id; receipt.id must be non-null here or the !!
                                    // throws.
                                    parentView.findViewById<RecyclerView>(R.id.receiptsItemsRecyclerView).adapter = ReceiptItemsAdapter(receipt?.items!!.toMutableList(),receipt?.id!!)
                                }
                            }
                        })

                        parentView.findViewById<Button>(R.id.saveItems).setOnClickListener(object:View.OnClickListener{
                            override fun onClick(p0: View?) {
                                // The dialog stays up until the close request below answers,
                                // whatever happens to the item updates.
                                progressDialog.show()

                                val receiptItemsList = ReceiptItemsAdapter.receiptItems
                                if(!receiptItemsList.isNullOrEmpty()){
                                    // Each updateItem call only enqueues its request, so the item
                                    // updates and the close request run concurrently with no order
                                    // guaranteed between them.
                                    receiptItemsList.forEach { updateItem(it.id) }
                                }

                                // For a receipt id of 42 this is END_POINT followed by
                                // "receipt/42/close".
                                val receiptURL = Routes().END_POINT + "receipt/${receipt?.id}/close"
                                // A new client with 120-minute timeouts is built per save, so a
                                // stalled request can keep the dialog up for a long time.
                                val client = OkHttpClient.Builder()
                                    .connectTimeout(120,TimeUnit.MINUTES)
                                    .readTimeout(120,TimeUnit.MINUTES)
                                    .writeTimeout(120,TimeUnit.MINUTES)
                                    .build()
                                // The token goes both as the "auth" form field and as the
                                // Authorization header; a missing user or token throws at the !!
                                // before any request is sent.
                                val requestBody = MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("auth", currentUser?.token!!)
                                    .build()

                                val request = Request.Builder()
                                    .header("Authorization",currentUser.token)
                                    .url(receiptURL)
                                    .post(requestBody).build()
                                // The callbacks run off the main thread, so every dialog and view
                                // change inside them is posted to the UI thread.
                                client.newCall(request).enqueue(object:Callback{
                                    override fun onFailure(call: Call, e: IOException) {
                                        currentActivity.runOnUiThread {
                                            progressDialog.dismiss()
                                            Toast.makeText(view.context, e.message, Toast.LENGTH_LONG).show()
                                        }
                                    }

                                    override fun onResponse(call: Call, response: Response) {
                                        // string() reads the whole body at once and can be called
                                        // only once, so the same text is used for the JSON parse.
                                        val responseString = response.body()!!.string()
                                        val gson = Gson()
                                        try{
                                            // Parsing happens before the status check so that both
                                            // the success and the error toast show the server's
                                            // message; a body that fails to parse falls to the
                                            // generic error toast.
                                            val receiptResponse = gson.fromJson(responseString, ServerResponse::class.java)
                                            if(response.code() == 200){
                                                currentActivity.runOnUiThread {
                                                    progressDialog.dismiss()
                                                    // Setting status 4 locally makes the next tap on
                                                    // this row take the Closed branch without fetching
                                                    // the receipt again.
                                                    receipt?.status = 4
                                                    // The panel is set to the same state the status 4
                                                    // branch draws, after the items panel is hidden.
                                                    parentView.findViewById<View>(R.id.includeReceiptItems).visibility = View.GONE
                                                    parentView.findViewById<View>(R.id.includeCameraLayout).visibility = View.GONE
                                                    parentView.findViewById<View>(R.id.includeImageLayout).visibility = View.VISIBLE
                                                    parentView.findViewById<TextView>(R.id.receiptStatus).text = "Receipt Status : Closed"
                                                    parentView.findViewById<RelativeLayout>(R.id.imageStatus).background = view.context.resources.getDrawable(R.drawable.image_status_success)
                                                    parentView.findViewById<ImageButton>(R.id.receiptStatusIcon).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_white_24dp))
                                                    parentView.findViewById<RelativeLayout>(R.id.imageStatus).visibility = View.VISIBLE
                                                    parentView.findViewById<Button>(R.id.addDetailsButton).visibility = View.GONE
                                                    parentView.findViewById<ConstraintLayout>(R.id.imageLayout).setBackgroundColor(view.context.resources.getColor(R.color.veryLightGreen))
                                                    Toast.makeText(view.context, receiptResponse.message, Toast.LENGTH_LONG).show()
                                                }

                                            }else{
                                                currentActivity.runOnUiThread{
                                                    progressDialog.dismiss()
                                                    Toast.makeText(view.context, receiptResponse.message, Toast.LENGTH_LONG).show()
                                                }
                                            }

                                        }catch (ex:Exception){
                                            currentActivity.runOnUiThread {
                                                progressDialog.dismiss()
                                                Toast.makeText(view.context, "An Error Occurred", Toast.LENGTH_LONG).show()
                                            }
                                        }
                                    }
                                })
                            }

                        })
                    }
                    // Status 3 shows a failure badge on a red panel; the action button is hidden,
                    // so its label and listener from an earlier row do not matter.
                    3-> {
                        parentView.findViewById<ImageButton>(R.id.receiptStatusIcon).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_close_black_24dp))
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).background = view.context.resources.getDrawable(R.drawable.image_status_fail)
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).visibility = View.VISIBLE
                        parentView.findViewById<Button>(R.id.addDetailsButton).visibility = View.GONE
                        parentView.findViewById<TextView>(R.id.receiptStatus).text = "Receipt Status : Unsuccessful"
                        parentView.findViewById<ConstraintLayout>(R.id.imageLayout).setBackgroundColor(view.context.resources.getColor(R.color.veryLightRed))
                    }
                    // Status 4 draws the same success look as status 1 with a Closed label.
                    4->{
                        parentView.findViewById<TextView>(R.id.receiptStatus).text = "Receipt Status : Closed"
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).background = view.context.resources.getDrawable(R.drawable.image_status_success)
                        parentView.findViewById<ImageButton>(R.id.receiptStatusIcon).setImageDrawable(view.context.resources.getDrawable(R.drawable.ic_check_white_24dp))
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).visibility = View.VISIBLE
                        parentView.findViewById<Button>(R.id.addDetailsButton).visibility = View.GONE
                        parentView.findViewById<ConstraintLayout>(R.id.imageLayout).setBackgroundColor(view.context.resources.getColor(R.color.veryLightGreen))
                    }

                    // Status 5 sets the pending background on the badge but then hides the badge;
                    // only the grey panel and the re-upload button are shown.
                    5->{
                        parentView.findViewById<TextView>(R.id.receiptStatus).text = "Receipt Status : Awaiting for Re-upload"
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).background = view.context.resources.getDrawable(R.drawable.image_status_pending)
                        parentView.findViewById<ConstraintLayout>(R.id.imageLayout).setBackgroundColor(view.context.resources.getColor(R.color.grey))
                        parentView.findViewById<RelativeLayout>(R.id.imageStatus).visibility = View.GONE
                        parentView.findViewById<Button>(R.id.addDetailsButton).visibility = View.VISIBLE
                        // This relabels the shared button, which is why the status 2 branch sets
                        // its text back.
                        parentView.findViewById<Button>(R.id.addDetailsButton).setText("RE UPLOAD RECEIPT")
                        parentView.findViewById<Button>(R.id.addDetailsButton).setOnClickListener(object:View.OnClickListener{
                            override fun onClick(p0: View?) {
                                val preferences = PreferenceManager.getDefaultSharedPreferences(view.context)
                                val editor = preferences.edit()
                                // Stores the id of the receipt to replace; a null receipt or id
                                // throws here before any panel changes.
                                editor.putInt("re_upload_receipt_id", receipt?.id!!)
                                // apply schedules an asynchronous write, while commit writes
                                // synchronously and returns a result that is not used here.
                                editor.apply()
                                editor.commit()

                                parentView.findViewById<View>(R.id.includeReceiptItems).visibility = View.GONE
                                // Opens the camera panel with its notice changed to ask for a
                                // retake.
                                parentView.findViewById<View>(R.id.includeCameraLayout).visibility = View.VISIBLE
                                parentView.findViewById<View>(R.id.includeImageLayout).visibility = View.GONE
                                parentView.findViewById<View>(R.id.includeCameraLayout).findViewById<TextView>(R.id.cameraNoticeOne).text = "Retake the picture of the Receipt"
                                // Marks this row's own thumbnail (view, not parentView) as the one
                                // being replaced.
                                view.findViewById<ImageView>(R.id.image).background = view.context.resources.getDrawable(R.drawable.captured_image_selected)
                            }
                        })

                    }
                }
            }
        })


        // Every holder sets this listener on the same shared button, replacing the last one; all
        // of them do the same thing: return from the image panel to the camera panel.
        parentView.findViewById<ImageButton>(R.id.popLayoutBtn).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                parentView.findViewById<View>(R.id.includeCameraLayout).visibility =  View.VISIBLE
                parentView.findViewById<View>(R.id.includeImageLayout).visibility = View.GONE
                parentView.findViewById<View>(R.id.includeReceiptItems).visibility = View.GONE
            }

        })

        // Goes back from the items panel to the image panel for the receipt last shown there.
        parentView.findViewById<ImageButton>(R.id.popLayoutBtn2).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                parentView.findViewById<View>(R.id.includeReceiptItems).visibility =  View.GONE
                parentView.findViewById<View>(R.id.includeCameraLayout).visibility = View.GONE
                parentView.findViewById<View>(R.id.includeImageLayout).visibility = View.VISIBLE
            }

        })
    }

    /**
     * Posts one item's current name to the server; errors are toasted without touching the
     * progress dialog, which only the close request dismisses.
     */
    private fun updateItem(id:Int){
        val currentActivity = view.context as Activity
        val currentUser = UserAuthentication(view.context).getUserFromSharedPreferences()
        // The name as it is on screen, kept by ReceiptItemsAdapter's TextWatcher.
        val item = ReceiptItemsAdapter.receiptItems.first { it.id == id }
        // For receipt 42 and item 7 this is END_POINT followed by "receipt/42/item/7/update".
        val itemURL = Routes().END_POINT + "receipt/${receipt?.id}/item/${id}/update"
        val client = OkHttpClient.Builder()
            .connectTimeout(120,TimeUnit.MINUTES)
            .readTimeout(120,TimeUnit.MINUTES)
            .writeTimeout(120,TimeUnit.MINUTES)
            .build()
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("auth", currentUser?.token!!)
            .addFormDataPart("name", item.name)
            .build()

        val request = Request.Builder()
            .header("Authorization",currentUser.token)
            .url(itemURL)
            .post(requestBody).build()
        client.newCall(request).enqueue(object:Callback{
            // Each failed item update shows its own toast, so several failures give several toasts
            // in a row.
            override fun onFailure(call: Call, e: IOException) {
                currentActivity.runOnUiThread {
                    Toast.makeText(view.context, e.message, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read once and parsed after this, so a reply that fails to parse
                // shows the generic toast instead of a message.
                val responseString = response.body()!!.string()
                try{
                    val itemResponse = Gson().fromJson(responseString, ServerResponse::class.java)
                    // A success stays silent: the close request's reply is the one shown.
                    if(response.code() != 200){
                        currentActivity.runOnUiThread {
                            Toast.makeText(view.context, itemResponse.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }catch (ex:Exception){
                    currentActivity.runOnUiThread {
                        Toast.makeText(view.context, "An Error Occurred", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
