/*
 * Binds a receipt's items to editable rows and lets the user attach an image to each item,
 * uploading it to the server. The constructor publishes the same list through the companion. Edits
 * typed into a row's name field are written straight into the shared ReceiptItem objects, so any
 * code reading receiptItems sees them. Tapping a row's image opens UploadItemImageDialogFragment,
 * and its listener shows the picked file, builds a multipart POST carrying the user's token and
 * enqueues it on OkHttp. The network callbacks run off the main thread, so each result goes back
 * through runOnUiThread to dismiss the progress dialog and show a toast.
 */
package com.jaldedex.lostprices.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.google.gson.Gson
import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.UploadItemImageDialogFragment
import com.jaldedex.lostprices.interfaces.UploadImageListener
import com.jaldedex.lostprices.models.ReceiptItem
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes
import com.jaldedex.lostprices.utils.UtilData
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * receiptId is used only to build the upload URL. items is the very list object later exposed as
 * receiptItems, not a copy.
 */
class ReceiptItemsAdapter(private val items: List<ReceiptItem>, val receiptId: Int) : RecyclerView.Adapter<ReceiptItemViewHolder>() {
    init {
        receiptItems = items
    }

    companion object {
        /**
         * Holds the list of whichever adapter was constructed last; creating another adapter
         * replaces it for every reader.
         */
        lateinit var receiptItems: List<ReceiptItem>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiptItemViewHolder {

        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.receipt_item_row, parent, false)

        return ReceiptItemViewHolder(inflatedView)
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onBindViewHolder(holder: ReceiptItemViewHolder, position: Int) {
        val item = items[position]
        val itemName = holder.view.findViewById<EditText>(R.id.itemName)
        // A rebound holder drops the watcher of its previous binding first.
        (itemName.tag as? TextWatcher)?.let { itemName.removeTextChangedListener(it) }
        itemName.setText(item.name)
        itemName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Looks the item up by the holder's current position rather than the captured one,
                // so the edit lands on the right item after rows shift or the holder is reused.
                val item = items[holder.adapterPosition]
                val itemNameRef = holder.view.findViewById<EditText>(R.id.itemName)
                item.name = itemNameRef.text.toString()
            }
        }.also { itemName.tag = it })
        // The row's context must be an Activity or this cast throws. The activity supplies
        // runOnUiThread and the fragmentManager used below.
        val activity = holder.view.context as Activity
        val userAuth = UserAuthentication(holder.view.context)
        val user = userAuth.getUserFromSharedPreferences()
        // A new progress dialog is made on every bind, and only this binding's upload shows and
        // dismisses it.
        val progress = ProgressDialog(holder.view.context)
        progress.setCanceledOnTouchOutside(false)
        progress.setMessage("Please Wait...")
        // Local to this binding and captured by the click listener, so it remembers the last image
        // picked since the row was bound and is handed to the dialog as path on the next tap; a
        // rebind starts again from null.
        var itemImagePath: String? = null
        holder.view.findViewById<ImageView>(R.id.itemImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val uploadItemImageDialog = UploadItemImageDialogFragment()
                val bundle = Bundle()
                // The dialog receives the item as JSON, the last local path and the item's current
                // image URL.
                bundle.putString("item", Gson().toJson(item))
                bundle.putString("path", itemImagePath)
                bundle.putString("url", item.image)
                uploadItemImageDialog.arguments = bundle
                uploadItemImageDialog.onUploadImage(object : UploadImageListener {
                    override fun onUploadImageListener(path: String?) {
                        // A null path stops here with a toast. In both cases the dialog is
                        // dismissed further down.
                        if (path != null) {
                            // Decoding the bitmap, compressing the file and building the request
                            // all run on the UI thread; only the network call itself is
                            // asynchronous.
                            activity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    itemImagePath = path
                                    val file = File(path)
                                    val bitmap = BitmapFactory.decodeFile(path)
                                    holder.view.findViewById<ImageView>(R.id.itemImage).setImageBitmap(bitmap)

                                    // For receiptId 7 and item.id 3 this gives END_POINT followed
                                    // by receipt/7/item/3/image/upload.
                                    val uploadImageURL = "${Routes().END_POINT}receipt" +
                                            "/${receiptId}/item/${item.id}/image/upload"
                                    // A new client is built for each upload, with connect, read
                                    // and write timeouts of 120 minutes each.
                                    val client: OkHttpClient = OkHttpClient.Builder()
                                            .connectTimeout(120, TimeUnit.MINUTES)
                                            .readTimeout(120, TimeUnit.MINUTES)
                                            .writeTimeout(120, TimeUnit.MINUTES)
                                            .build()

                                    // The type follows the original path's ending,
                                    // case-sensitively: a.png gives image/png, while a.PNG or
                                    // a.jpg gives image/jpeg.
                                    val mediaType = if (file.absolutePath.endsWith("png")) {
                                        MediaType.parse("image/png")
                                    } else {
                                        MediaType.parse("image/jpeg")
                                    }
                                    // The compressed result, not the original file, becomes the
                                    // body of the image part, while the part keeps the original
                                    // file name.
                                    val compressedFile = UtilData().compressSaveBitmapToFile(file)
                                    // The token goes both into the auth form field and into the
                                    // Authorization header. If there is no stored user or token,
                                    // the elvis throws NullPointerException before any request is
                                    // built.
                                    val requestBody: RequestBody = MultipartBody.Builder()
                                            .setType(MultipartBody.FORM)
                                            .addFormDataPart("auth", user?.token ?: throw
                                            NullPointerException())
                                            .addFormDataPart("image", file.name, RequestBody
                                                    .create(mediaType, compressedFile))
                                            .build()

                                    val request: Request = Request.Builder()
                                            .header("Authorization", user.token)
                                            .url(uploadImageURL)
                                            .post(requestBody)
                                            .build()

                                    // Shown just before enqueueing, so every callback path below
                                    // has to dismiss it.
                                    progress.show()
                                    client.newCall(request).enqueue(object : Callback {
                                        override fun onFailure(call: Call, e: IOException) {
                                            activity.runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    progress.dismiss()
                                                    Toast.makeText(holder.view.context, e.message, Toast.LENGTH_LONG).show()
                                                }
                                            })
                                        }

                                        override fun onResponse(call: Call, response: Response) {
                                            // Runs on an OkHttp worker thread, and the whole body
                                            // is read here before any view is touched.
                                            val responseString = response.body()!!.string()
                                            val gson = Gson()
                                            try {
                                                // Parsing comes before the status check, so a body
                                                // that is not valid JSON, whatever its status, ends
                                                // in the generic error toast.
                                                val serverResponse: ServerResponse = gson.fromJson(responseString, ServerResponse::class.java)
                                                // Both branches dismiss the dialog and show the
                                                // server's message; the status code only picks which
                                                // branch runs.
                                                if (response.code() == 200) {
                                                    activity.runOnUiThread(object : Runnable {
                                                        override fun run() {
                                                            progress.dismiss()
                                                            Toast.makeText(holder.view.context, serverResponse.message, Toast.LENGTH_LONG).show()
                                                        }
                                                    })

                                                } else {
                                                    activity.runOnUiThread(object : Runnable {
                                                        override fun run() {
                                                            progress.dismiss()
                                                            Toast.makeText(holder.view.context, serverResponse.message, Toast.LENGTH_LONG).show()
                                                        }
                                                    })
                                                }
                                            } catch (e: Exception) {
                                                activity.runOnUiThread(object : Runnable {
                                                    override fun run() {
                                                        progress.dismiss()
                                                        Toast.makeText(holder.view.context, "An Error Occurred", Toast.LENGTH_LONG).show()
                                                    }
                                                })
                                            }
                                        }
                                    })
                                }
                            })
                        } else {
                            Toast.makeText(holder.view.context, "Image Cannot Be NULL", Toast.LENGTH_LONG).show()
                        }

                        // Dismissed as soon as the listener has handled the path, without waiting
                        // for the upload to finish.
                        uploadItemImageDialog.dismiss()
                    }

                })
                uploadItemImageDialog.show(activity.fragmentManager, uploadItemImageDialog.tag)
            }
        })

    }
}
