/*
 * A non-cancelable dialog shows a receipt item's name and image and lets the user pick a
 * replacement from the camera or the gallery, then hands the chosen local file path to a listener.
 * onCreateView reads the item JSON, an optional local "path" and an optional server-relative "url"
 * from the arguments, shows the image, and wires the buttons. The camera buttons use request code
 * 0 and the gallery buttons use 1, and onActivityResult turns each result into filePath and
 * redraws itemImage. The listener must be set through onUploadImage before upload is pressed,
 * because the field is lateinit.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.jaldedex.lostprices.interfaces.UploadImageListener
import com.jaldedex.lostprices.models.ReceiptItem
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes

import kotlinx.android.synthetic.main.dialog_upload_image.view.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class UploadItemImageDialogFragment : DialogFragment() {
    private lateinit var userAuthentication: UserAuthentication
    private var filePath: String? = null
    private var capturePath: String? = null
    lateinit var mOnUploadImageListener: UploadImageListener

    override fun onCreate(savedInstanceState: Bundle?) {
        // Back presses and outside taps don't close the dialog; the cancel button dismisses it
        // explicitly.
        isCancelable = false
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_upload_image, container, false)
        // The fragment must be created with arguments holding "item" as ReceiptItem JSON; missing
        // arguments throw here.
        val receiptItemJson = arguments!!.getString("item")
        val receiptItem = Gson().fromJson(receiptItemJson, ReceiptItem::class.java)
        userAuthentication = UserAuthentication(view.context)
        userAuthentication.getUserFromSharedPreferences()

        // filePath starts as the caller's path or null, and it is what upload sends if the user
        // picks nothing new.
        filePath = arguments!!.getString("path")
        val url = arguments!!.getString("url")

        url?.let {
            // The stored url is relative, so it is appended straight onto HOST_END_POINT to form
            // the full address.
            Picasso.get().load(Routes().HOST_END_POINT + url).into(view.itemImage)
        }

        if (filePath != null) {
            try {
                view.itemImage.setImageBitmap(BitmapFactory.decodeFile(this.filePath))
            } catch (e: IOException) {
            }

        }

        view.itemName.text = receiptItem.name
        // Request code 1 routes the picked image to the gallery branch of onActivityResult.
        view.openGallery.setOnClickListener {
            val galleryIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(galleryIntent, 1)
        }

        view.openCamera.setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // If no app can handle the capture intent, the click does nothing.
            if (cameraIntent.resolveActivity(view.context.packageManager) != null) {
                var photoFile: File? = null
                try {
                    // createImageFile keeps the new file's path. The camera writes there, and
                    // onActivityResult makes it filePath and decodes it. If the camera is
                    // cancelled, filePath keeps the previous image.
                    photoFile = createImageFile()
                } catch (ex: IOException) {

                }

                if (photoFile != null) {
                    // The camera app gets a content URI instead of a raw path; the authority
                    // string must match a FileProvider declared for this app.
                    val photoURI = FileProvider.getUriForFile(
                        view.context,
                        "com.example.android.fileprovider",
                        photoFile
                    )
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(cameraIntent, 0)
                }
            }
        }

        // cameraButton and galleryButton start the same intents with the same request codes as
        // openCamera and openGallery, so both pairs end in the same onActivityResult branches.
        view.cameraButton.setOnClickListener {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (cameraIntent.resolveActivity(view.context.packageManager) != null) {
                var photoFile: File? = null
                try {
                    photoFile = createImageFile()
                } catch (ex: IOException) {

                }

                if (photoFile != null) {
                    val photoURI = FileProvider.getUriForFile(
                        view.context,
                        "com.example.android.fileprovider",
                        photoFile!!
                    )
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(cameraIntent, 0)
                }
            }
        }

        view.galleryButton.setOnClickListener {
            val galleryIntent = Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            startActivityForResult(galleryIntent, 1)
        }

        view.uploadImage.setOnClickListener {
            // filePath can still be null here if no image was given or picked.
            mOnUploadImageListener.onUploadImageListener(filePath)
        }

        view.cancelImage.setOnClickListener {
            dialog!!.dismiss()
        }
        return view
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // The name looks like "JPEG_<yyyyMMdd_HHmmss>_", and createTempFile adds random characters
        // before ".jpg", so two captures in the same second still get different files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // This uses the dialog's context, so it can only run while the dialog exists.
        val storageDir = dialog.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )
        capturePath = image.absolutePath
        return image
    }

    override fun getTheme(): Int {
        // The style gives the dialog its transparent look.
        return R.style.TransparentDialog
    }

    fun onUploadImage(uploadListener: UploadImageListener) {
        this.mOnUploadImageListener = uploadListener
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has started, so the width is set to full screen
        // here and the height wraps the content.
        dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results change nothing, and each branch also requires RESULT_OK.
        if (resultCode != Activity.RESULT_CANCELED) {
            when (requestCode) {
                // The camera writes to the file passed as EXTRA_OUTPUT and may return no data intent
                0 -> if (resultCode == Activity.RESULT_OK) {
                    val imageView = dialog!!.findViewById<ImageView>(R.id.itemImage)
                    filePath = capturePath
                    imageView.setImageBitmap(BitmapFactory.decodeFile(filePath))
                }
                1 -> if (resultCode == Activity.RESULT_OK && data != null) {
                    val selectedImage = data.data
                    // The DATA column holds a filesystem path, which is what
                    // BitmapFactory.decodeFile and the upload listener need instead of the content
                    // URI.
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    if (selectedImage != null) {
                        val cursor = activity!!.contentResolver.query(
                            selectedImage,
                            filePathColumn, null, null, null
                        )
                        if (cursor != null) {
                            val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                            // No row or no data column leaves the shown image and filePath.
                            if (cursor.moveToFirst() && columnIndex != -1) {
                                val picturePath = cursor.getString(columnIndex)
                                val imageView = dialog!!.findViewById<ImageView>(R.id.itemImage)
                                filePath = picturePath

                                imageView.setImageBitmap(BitmapFactory.decodeFile(picturePath))
                            }

                            // The cursor is closed even when no row matched.
                            cursor.close()
                        }
                    }
                }
            }
        }
    }
}
