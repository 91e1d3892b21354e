/*
 * Shows receipt items awaiting confirmation in a carousel and lets the signed-in user confirm one
 * of two photos per item or upload a new photo from the camera or gallery. onCreate reads the
 * stored user, whose token goes out as the Authorization header on each OkHttp request.
 * loadItemsToVerify then fetches the list, and inflateItemToVerifyView builds one page per item.
 * Tapping a photo posts the choice through verifyItemImage, while the camera and gallery buttons
 * record the item id in selectedItem and launch an activity for a result; onActivityResult then
 * passes the file to uploadItemImage. Network callbacks run off the main thread, so each view
 * change made from them is posted back with runOnUiThread.
 */
package com.jaldedex.lostprices

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.synnapps.carouselview.ViewListener
import com.jaldedex.lostprices.models.ReceiptItemImageConfirmation
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes
import com.jaldedex.lostprices.utils.UtilData

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_verify_items.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.TlsVersion

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the pending upload in two fields, filePath and selectedItem, between a button tap and the
 * later activity or permission result, so only one upload can be pending at a time.
 */
class VerifyItems : AppCompatActivity() {

    /**
     * Used only for the runtime permission request, which onRequestPermissionsResult matches;
     * activity results use the literal codes 0 for the camera and 1 for the gallery.
     */
    private val CAMERA_REQUEST_CODE = 1
    private val routes = Routes()
    private lateinit var user: User
    private lateinit var userAuthentication: UserAuthentication
    /**
     * Path of the photo to upload. It is set by createImageFile before the camera starts or by the
     * gallery branch of onActivityResult, read back for request code 0, and cleared to null once
     * an upload ends in any way.
     */
    var filePath: String? = null
    /**
     * Id of the item whose camera or gallery button was tapped last, as a string. The empty string
     * means none, and uploadItemImage refuses to send while it is empty; it is reset after each
     * upload attempt.
     */
    var selectedItem = ""

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_items)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.elevation = 0f
        supportActionBar!!.title = "Verify Items Purchased"
        userAuthentication = UserAuthentication(this)
        // A stored user is required: if getUserFromSharedPreferences returns null, the !! throws
        // and the screen does not open.
        user = userAuthentication.getUserFromSharedPreferences()!!
        // Tints the support library back arrow white; any failure is swallowed, so the default up
        // indicator stays.
        try {
            val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
            upArrow!!.setColorFilter(
                ContextCompat.getColor(this, R.color.white),
                PorterDuff.Mode.SRC_ATOP
            )
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        } catch (e: Exception) {
        }
        // Starts the asynchronous fetch; its callbacks hide progress_bar and choose between the
        // carousel and the error layout.
        loadItemsToVerify()
    }

    @SuppressLint("SetTextI18n")
    private fun loadItemsToVerify() {
        val url = routes.getUserItemsToVerify()

        val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(
                TlsVersion.TLS_1_2,
                TlsVersion.TLS_1_1,
                TlsVersion.TLS_1_0)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
            .build()

        // Uses 30-second connect, read and write timeouts; the request below is a plain GET with
        // the token as the Authorization header.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()


        val data = MultipartBody.Builder().setType(MultipartBody.FORM)
        data.addFormDataPart(
            "token",
            user.token
        ).build()

        val buildNewRequest = Request.Builder().url(url)
            .get()
        val request = buildNewRequest.header(
            "Authorization",
            user.token
        ).build()
        val call = client.newCall(request)
        // OkHttp calls these methods on a background thread, hence every view change inside them
        // is wrapped in runOnUiThread.
        call.enqueue(object : Callback {
            // On a network failure the error layout replaces the progress bar and carousel and
            // shows the exception message.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progress_bar.visibility = View.GONE
                    errorLayout.visibility = View.VISIBLE
                    carouselView.visibility = View.GONE
                    errorDescription.text = e.message
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val resBody = response.body()!!.string()
                val gson = Gson()
                // Only status 200 counts as success; any other code goes to the error branch,
                // whatever the body holds.
                if (response.code() == 200) {
                    runOnUiThread {
                        // The body is parsed as a JSON array, and the TypeToken lets Gson know the
                        // element type of the List.
                        val itemsList = gson.fromJson<List<ReceiptItemImageConfirmation>>(resBody, object : TypeToken<List<ReceiptItemImageConfirmation>>() {}.type)
                        progress_bar.visibility = View.GONE
                        errorLayout.visibility = View.GONE
                        if (itemsList.size > 0) {
                            carouselView.visibility = View.VISIBLE
                            // The carousel calls this listener with a page index. Each call
                            // inflates a fresh page for itemsList[position] and passes position
                            // on, so a confirmation can advance from that page.
                            val viewListener = object: ViewListener {
                                override fun setViewForPosition(position: Int): View {
                                    //return view that needs to be displayed
                                    return inflateItemToVerifyView(itemsList[position], position)
                                }
                            }

                            carouselView.setViewListener(viewListener)
                            // pageCount sets how many positions the listener is asked for; for
                            // example, 3 items give positions 0, 1 and 2.
                            carouselView.pageCount = itemsList.size
                        }else {
                            progress_bar.visibility = View.GONE
                            errorLayout.visibility = View.VISIBLE
                            carouselView.visibility = View.GONE
                            errorText.text = "Empty"
                            errorDescription.text = "No Verify Item Image Request"
                        }

                    }
                }else {
                    runOnUiThread {
                        progress_bar.visibility = View.GONE
                        errorLayout.visibility = View.VISIBLE
                        carouselView.visibility = View.GONE
                        // If the body is not ServerResponse JSON, the exception is ignored and
                        // errorDescription keeps its earlier text.
                        try {
                            val serverResponse =
                                gson.fromJson(resBody, ServerResponse::class.java)
                            errorDescription.text = serverResponse.message
                        }catch (exception: Exception) {}
                    }
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    fun inflateItemToVerifyView(item: ReceiptItemImageConfirmation, position: Int): View {
        // Each page gets its own inflated view, so the findViewById calls below resolve within
        // that page only.
        val verifyItemView: View = layoutInflater.inflate(R.layout.verify_item_view, null, false)
        verifyItemView.findViewById<TextView>(R.id.item_name).text = item.item.name
        verifyItemView.findViewById<TextView>(R.id.item_service_provider).text =
            "Purchased " + UtilData().timeAgo(item.item.createdAt) + " from " + item.item.details.serviceProvider

        verifyItemView.findViewById<TextView>(R.id.item_service_provider_address).text =
            "(" + item.item.details.region + " - " + item.item.details.address + ")"

        // Image URLs are the host endpoint plus "items/" plus the stored file name; an imageOne of
        // "a.jpg" loads the host followed by "items/a.jpg".
        Picasso.get().load(Routes().getHOST_END_POINT()+ "items/" + item.imageOne).into(verifyItemView.findViewById<ImageView>(
            R.id.item_image_one))
        Picasso.get().load(Routes().getHOST_END_POINT()+ "items/" + item.imageTwo).into(verifyItemView.findViewById<ImageView>(
            R.id.item_image_two))

        // Both photos become unclickable before the request, so a second tap cannot send another
        // confirmation. verifyItemImage makes them clickable again only when the request fails.
        verifyItemView.findViewById<ImageView>(R.id.item_image_one).setOnClickListener {
            verifyItemView.findViewById<ImageView>(R.id.item_image_two).isClickable = false
            verifyItemView.findViewById<ImageView>(R.id.item_image_one).isClickable = false
            verifyItemImage(item.id, 1, verifyItemView, position)
        }

        verifyItemView.findViewById<ImageView>(R.id.item_image_two).setOnClickListener {
            verifyItemView.findViewById<ImageView>(R.id.item_image_two).isClickable = false
            verifyItemView.findViewById<ImageView>(R.id.item_image_one).isClickable = false
            verifyItemImage(item.id, 2, verifyItemView, position)
        }

        // selectedItem must be set before leaving the screen, because the picked image comes back
        // in onActivityResult, which has no other link to this page's item. Request code 1 selects
        // the gallery branch there.
        verifyItemView.findViewById<ImageButton>(R.id.galleryButton).setOnClickListener {
            selectedItem = item.id.toString()
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, 1);
        }
        verifyItemView.findViewById<ImageButton>(R.id.cameraButton).setOnClickListener {
            selectedItem = item.id.toString()
            // The camera starts only when the device has one and both CAMERA and
            // READ_EXTERNAL_STORAGE are granted. Otherwise three permissions are requested, and
            // onRequestPermissionsResult continues the flow.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (intent.resolveActivity(packageManager) != null) {
                    var file: File? = null
                    try {
                        // createImageFile also stores the path in filePath, which the code-0
                        // result handler reads. If it throws, the message is shown and the camera
                        // is not launched.
                        file = createImageFile()
                    } catch (e: IOException) {
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }

                    if (file != null) {
                        // FileProvider turns the file into a content URI the camera app may write
                        // to; the authority must match a provider declared in the manifest.
                        // EXTRA_OUTPUT makes the camera save the image there, and code 0 routes
                        // the result.
                        val imageUri = FileProvider.getUriForFile(this, "com.example.android.fileprovider", file)
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                        startActivityForResult(intent, 0)
                    }
                }
            } else {
                ActivityCompat.requestPermissions(this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), CAMERA_REQUEST_CODE)
            }
        }
        return verifyItemView
    }

    /**
     * itemId is the receipt item id. image is 1 or 2 and picks which of the two photos is confirmed.
     * It is sent as {"image": n}.
     */
    private fun verifyItemImage(itemId: Int, image: Int, view: View, position: Int) {
        // The item id is appended to the verify route string, so itemId 42 gives the
        // getVerifyItem() value followed by 42.
        val url = routes.getVerifyItem() + itemId

        val json = JSONObject()
        val mediaType = MediaType.parse("application/json")
        // A client with default settings, unlike the list and upload calls, which set their own
        // timeouts.
        val client = OkHttpClient()
        try {
            json.put("image", image)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val requestBody: RequestBody = RequestBody.create(mediaType, json.toString())
        val buildNewRequest =
            Request.Builder().url(url).post(requestBody).addHeader("Content-Type", "application/json")
        val request = buildNewRequest.header(
            "Authorization",
            user.token
        ).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@VerifyItems, e.message, Toast.LENGTH_LONG).show()
                    view.findViewById<ImageView>(R.id.item_image_two).isClickable = true
                    view.findViewById<ImageView>(R.id.item_image_one).isClickable = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val resBody = response.body()!!.string()
                val gson = Gson()
                val maxLogSize = 1000
                // Logs the body in 1000-character pieces so that each log line stays bounded. A
                // 2500-character body gives i = 0..2 and logs the ranges 0–1000, 1000–2000 and
                // 2000–2500.
                for (i in 0..resBody.length / maxLogSize) {
                    val start = i * maxLogSize
                    var end = (i + 1) * maxLogSize
                    end = if (end > resBody.length) resBody.length else end
                    Log.i("RESULT_ERROR", resBody.substring(start, end))
                }
                if (response.code() == 200) {
                    runOnUiThread {
                        if (image == 1) {
                            // Shows the check overlay on whichever photo was confirmed; both
                            // photos stay unclickable after a success.
                            view.findViewById<RelativeLayout>(R.id.item_image_one_check).visibility = View.VISIBLE
                        }else {
                            view.findViewById<RelativeLayout>(R.id.item_image_two_check).visibility = View.VISIBLE
                        }
                        // After 2 seconds the carousel moves to the next page, or wraps from the
                        // last page to the first. With 3 pages, position 1 goes to 2, and position
                        // 2 goes back to 0 because 3 > 3 is false.
                        val handler = Handler()
                        handler.postDelayed({
                            if (carouselView.pageCount > (position + 1)) {
                                carouselView.setCurrentItem(position + 1, true)
                            }else {
                                carouselView.setCurrentItem(0, true)
                            }
                        }, 2000)
                    }
                } else {
                    // Every error path makes both photos clickable again; a body that does not
                    // parse as ServerResponse gets the generic message instead.
                    try {
                        val serverResponse =
                            gson.fromJson(resBody, ServerResponse::class.java)
                        runOnUiThread {
                            Toast.makeText(this@VerifyItems, serverResponse.message, Toast.LENGTH_LONG).show()
                            view.findViewById<ImageView>(R.id.item_image_two).isClickable = true
                            view.findViewById<ImageView>(R.id.item_image_one).isClickable = true
                        }
                    }catch (exception: Exception) {
                        runOnUiThread {
                            Toast.makeText(this@VerifyItems, "An Error Occurred", Toast.LENGTH_LONG).show()
                            view.findViewById<ImageView>(R.id.item_image_two).isClickable = true
                            view.findViewById<ImageView>(R.id.item_image_one).isClickable = true
                        }
                    }
                }
            }

        })
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The yyyyMMdd_HHmmss timestamp plus the part createTempFile generates between prefix and
        // suffix keeps names distinct. The file lives in the app's external Pictures directory.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir)
        // Saved here because the camera result handler reads the path from this field, not from
        // the returned intent.
        filePath = image.absolutePath
        return image
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // A cancelled camera or picker returns without uploading, leaving filePath and
        // selectedItem as they were.
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        when (requestCode) {
            // Code 0 is the camera launch; the photo was written to the file whose path
            // createImageFile stored.
            0 -> if (resultCode == Activity.RESULT_OK) {
                val file: File =
                    File(filePath)
                uploadItemImage(file)
            }
            // Code 1 is the gallery pick, and data.data holds the content URI of the chosen image.
            1 -> if (resultCode == Activity.RESULT_OK && data != null) {

                val selectedImage = data.data
                val filePathColumn =
                    arrayOf(MediaStore.Images.Media.DATA)

                if (selectedImage != null) {
                    val cursor =
                        contentResolver.query(selectedImage, filePathColumn, null, null, null)
                    if (cursor != null) {
                        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                        // The file-system path comes from the MediaStore DATA column. It is also
                        // stored in filePath before the upload starts. No row, no column or no
                        // path gives no file, which uploadItemImage refuses.
                        val picturePath = if (cursor.moveToFirst() && columnIndex != -1) cursor.getString(columnIndex) else null
                        filePath = picturePath
                        cursor.close()

                        //UPLOAD IMAGE
                        uploadItemImage(if (picturePath.isNullOrEmpty()) null else File(picturePath))
                    }
                }
            }
        }
    }

    private fun uploadItemImage(image: File?) {
        // Both a file and a selected item are needed; otherwise only a toast is shown and no
        // dialog or request is made.
        if (image != null && selectedItem != "") {
            val url = routes.getVerifyItemUpload() + selectedItem

            // Connect, read and write timeouts of 120 minutes each leave room for slow uploads of
            // large photos.
            val client = OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.MINUTES)
                .readTimeout(120, TimeUnit.MINUTES)
                .writeTimeout(120, TimeUnit.MINUTES)
                .build()

            // The content type follows the original path: one ending in "png" is sent as
            // image/png, and anything else, such as ".jpg", as image/jpeg.
            val mediaType: MediaType? = if (image.absolutePath.endsWith("png")) {
                MediaType.parse("image/png")
            } else {
                MediaType.parse("image/jpeg")
            }

            // The compressed copy is what gets sent, under the original file's name and the type
            // chosen above. The token travels both as the "auth" form field and as the header.
            val compressedFile = UtilData().compressSaveBitmapToFile(image)
            val data = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(
                    "auth",
                    user.token
                )
                .addFormDataPart("image", image.name, RequestBody.create(mediaType, compressedFile))

            val buildNewRequest = Request.Builder()
            val request =
                buildNewRequest.header(
                    "Authorization",
                    user.token
                )
                    .url(url).post(data.build()).build()

            // The modal dialog stays up until a callback dismisses it; each path below dismisses
            // it once.
            val dialog = ProgressDialog(this)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setMessage("Please Wait...")
            dialog.show()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        // filePath and selectedItem are cleared on failure here, and on every
                        // response below, so the next upload needs a new button tap.
                        filePath = null
                        selectedItem = ""
                        dialog.dismiss()
                        Toast.makeText(this@VerifyItems, e.message, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val resBody = response.body()!!.string()
                    val gson = Gson()
                    runOnUiThread{
                        filePath = null
                        selectedItem = ""
                    }
                    // The body is parsed before the status is checked, so a 200 reply that is not
                    // ServerResponse JSON still ends in "An Error Occurred".
                    try {
                        val serverResponse =
                            gson.fromJson(resBody, ServerResponse::class.java)
                        if (response.code() == 200) {
                            runOnUiThread {
                                // On success the server's message reaches SuccessDialogFragment
                                // through the "message" argument.
                                val newFragment = SuccessDialogFragment()
                                val arguments = Bundle()
                                arguments.putString("message", serverResponse.message)
                                newFragment.arguments = arguments
                                newFragment.show(supportFragmentManager, newFragment.tag)
                                dialog.dismiss()
                            }
                        } else {
                            runOnUiThread {
                                dialog.dismiss()
                                Toast.makeText(this@VerifyItems, serverResponse.message, Toast.LENGTH_LONG).show()
                            }
                        }
                    }catch (exception: Exception) {
                        runOnUiThread {
                            dialog.dismiss()
                            Toast.makeText(this@VerifyItems, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }else {
            // This branch runs from onActivityResult on the main thread, so the toast shows at
            // once.
            runOnUiThread {
                Toast.makeText(this@VerifyItems, "File Cannot Be Null", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result, the CAMERA entry of the requested array, decides whether
        // the camera starts. The launch then repeats the button's path with request code 0, and
        // selectedItem is already set by the tap that asked for permission.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (intent.resolveActivity(packageManager) != null) {
                    var file: File? = null
                    try {
                        file = createImageFile()
                    } catch (e: IOException) {
                        Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                    }
                    if (file != null) {
                        val imageUri = FileProvider.getUriForFile(this, "com.example.android.fileprovider", file)

                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                        startActivityForResult(intent, 0)
                    }
                }
            } else {
                Toast.makeText(this, "Please, provide camera permission to the app", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The toolbar up arrow behaves like the back button; returning true marks the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
