/*
 * Shows a live camera preview, photographs a receipt, reads its text on the device, and uploads
 * the photo with the extracted fields and the current location as a multipart form, then reloads
 * the user's list of uploaded receipts. onCreateView wires the views, opens the camera or asks for
 * permissions, and reads a first location. The capture button starts pictureCallback. That
 * callback saves the JPEG, rotates it with flipImage and rewrites it with saveBitmapToFile. It
 * then runs text recognition and passes the lines to ReceiptDataBuilder before posting through
 * OkHttp. address, latitude and longitude are shared state, written by three location paths and
 * read at upload time. progressDialog is reused across every capture step.
 */
package com.jaldedex.lostprices

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jaldedex.lostprices.adapters.ReceiptsAdapter
import com.jaldedex.lostprices.models.Receipt
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.CameraPreview
import com.jaldedex.lostprices.utils.ReceiptDataBuilder
import com.jaldedex.lostprices.utils.Routes
import com.jaldedex.lostprices.utils.UtilData

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class UploadFragment : Fragment() {

    /**
     * Null until Camera.open succeeds. The capture button relies on that null to skip takePicture.
     */
    private var camera: Camera? = null
    private var localSavedData: LocalSavedData? = null
    /**
     * Request codes that let onRequestPermissionsResult tell the combined camera request apart
     * from the location-only one.
     */
    private val CAMERA_REQUEST_CODE = 1
    private val REQUEST_FINE_LOCATION = 2
    internal val routes = Routes()
    /**
     * Set in onCreateView from shared preferences. Its token authenticates both the receipt list
     * request and the upload.
     */
    lateinit var user: User
    private lateinit var cameraPreview: CameraPreview
    private lateinit var imagesView: RecyclerView
    private lateinit var progressDialog: ProgressDialog
    /**
     * Last known location. If no fix or address has arrived before an upload, the defaults "" and
     * 0.0 are what gets sent.
     */
    internal var address: String = ""
    internal var latitude: Double = 0.0
    internal var longitude: Double = 0.0
    private lateinit var capturedImages: List<Receipt>
    private lateinit var captureImageBtn: ImageButton
    private lateinit var frameLayout: FrameLayout
    private lateinit var userAuthentication: UserAuthentication
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var userLocationText: TextView
    private lateinit var pictureCallback: Camera.PictureCallback
    private var mLocationRequest: LocationRequest? = null
    /**
     * Both intervals are in milliseconds: 10 * 1000 = 10000 ms desired, 2000 ms fastest, passed to
     * the LocationRequest in startLocationUpdates.
     */
    private val UPDATE_INTERVAL = (10 * 1000).toLong()  /* 10 secs */
    private val FASTEST_INTERVAL: Long = 2000 /* 2 sec */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("StaticFieldLeak")
    @RequiresApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(R.layout.fragment_upload, container, false);
        frameLayout = view.findViewById(R.id.cameraPreview);
        captureImageBtn = view.findViewById(R.id.captureImageBtn);
        imagesView = view.findViewById(R.id.capturedImagesView);
        userLocationText = view.findViewById(R.id.userLocationText);
        userAuthentication = UserAuthentication(requireContext());
        // The !! throws when no user is stored, so this screen assumes a signed-in user.
        user = userAuthentication.userFromSharedPreferences!!;
        fusedLocationProviderClient = FusedLocationProviderClient(requireContext());
        progressDialog = ProgressDialog(requireActivity());
        // Touching outside the dialog does not dismiss it, so it stays up until a capture or
        // upload step dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        // Runs while the fragment's view is still null, so the notice text in removeReUploadId is
        // not set on this call. onResume calls this again once the view exists.
        loadUserReceipts();


        // The camera opens only when the device has one and both CAMERA and READ_EXTERNAL_STORAGE
        // are granted. Otherwise these permissions and fine location are requested together, and
        // onRequestPermissionsResult opens the camera.
        if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                // Camera.open returns null when there is no back-facing camera. The cast on the
                // next line then throws, and the catch shows the toast.
                camera = Camera.open();
                cameraPreview = CameraPreview(requireContext(), camera as Camera);
                frameLayout.addView(cameraPreview);
            } catch (e: Exception) {
                Toast.makeText(context, "Failed to open the camera", Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            // All four permissions share CAMERA_REQUEST_CODE, but onRequestPermissionsResult
            // checks only grantResults[0], the CAMERA result.
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ),
                CAMERA_REQUEST_CODE
            )
        }


        // Built once and used only by the lastLocation listener below.
        val geocoder = Geocoder(requireContext(), Locale.getDefault());


        // checkPermissions requests the permission itself when it is not granted, unless the
        // camera request above already asks for it (one permission request runs at a time).
        if (checkPermissions(camera != null)) {
            try {
                // lastLocation gives null when the device has no cached fix. Then nothing is
                // updated here, and the periodic updates from startLocationUpdates fill the values
                // in later.
                fusedLocationProviderClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        latitude = location.latitude;
                        longitude = location.longitude;
                        try {
                            // The coordinates are stored before geocoding, so they survive when
                            // the lookup fails. An empty result list makes [0] throw, which the
                            // empty catch absorbs, leaving address as it was.
                            val locationAddress =
                                geocoder.getFromLocation(location.latitude, location.longitude, 1);
                            address = locationAddress[0].getAddressLine(0);
                            // Only the first 40 characters fit the label. The full address is kept
                            // for the upload.
                            userLocationText.text = address.take(40);
                        } catch (e: Exception) {

                        }
                    }
                }.addOnFailureListener { it ->
                    (requireContext() as Activity).runOnUiThread {
                        Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show();
                    }
                };
            } catch (e: Exception) {
                // A failure to start the lookup, such as a revoked permission, falls back to the
                // location-only request.
                requestPermissions()
            }
        }


        // Camera delivers this on the looper of the thread that opened it, the main thread here.
        // All file and bitmap work below therefore blocks the UI until the recognizer call is
        // handed off.
        pictureCallback = Camera.PictureCallback { imageData, camera ->
            progressDialog.setMessage("Saving Image ...");

            try{
                // One token names the saved file and is also sent as the "token" form field, so
                // both refer to the same capture.
                val uploadToken = UtilData().generateToken(64);

                progressDialog.setMessage("Saving Image ...");

                val fileName = "receipt_" + uploadToken + ".jpeg";
                // Saved under LostPrices/Receipts at the external storage root. mkdirs creates any
                // missing parent folders.
                val mediaStorageDir = File(Environment.getExternalStorageDirectory(), "LostPrices" + File.separator + "Receipts");

                if (!mediaStorageDir.exists()) {
                    mediaStorageDir.mkdirs();
                }

                val imageFile = mediaStorageDir.resolve(fileName);
                // Writes the raw JPEG bytes from the camera, and use closes the stream even on
                // error.
                FileOutputStream(imageFile).use { it.write(imageData) };
                // Camera stops its preview after takePicture. The reset comes right after the raw
                // bytes are safely on disk.
                cameraPreview.resetCamera();


                // Decodes the saved file, rotates landscape frames to portrait and overwrites the
                // same file. Example: 4000x3000 gives fixOrientation 90, so the rewritten image is
                // 3000x4000. saveBitmapToFile recycles flippedImage once it has written.
                var output = BitmapFactory.decodeFile(imageFile.absolutePath);
                var flippedImage = flipImage(output);
                saveBitmapToFile(requireContext(), flippedImage, Uri.fromFile(imageFile))

                try {
                    progressDialog.setMessage("Extracting Data From Image ...");

                    // Reads the rewritten file from disk, so recognition sees the rotated image.
                    val firebaseVisionImage = FirebaseVisionImage.fromFilePath(requireContext(), Uri.fromFile(imageFile));
                    FirebaseVisionImage.fromBitmap(flippedImage);


                    val firebaseVision = FirebaseVision.getInstance();
                    val onDeviceTextRecognizer = firebaseVision.onDeviceTextRecognizer;

                    // The recognition task runs asynchronously, and its listeners arrive on the
                    // main thread.
                    onDeviceTextRecognizer.processImage(firebaseVisionImage).addOnSuccessListener {  firebaseVisionText ->
                        val resultText = firebaseVisionText.text
                        // textList holds one entry per recognized line, in block then line order.
                        // resultText is the recognizer's full text, sent as "content".
                        val textList = ArrayList<String>()

                        for (block in firebaseVisionText.textBlocks) {
                            for (line in block.lines) {
                                textList.add(line.text)
                            }
                        }


                        val textBlocks = firebaseVisionText.textBlocks;
                        activity?.runOnUiThread {
                            progressDialog.setMessage("Optimizing Receipt Data ...");
                        }

                        // The builder gets the line list, the full text and the raw blocks.
                        // build() returns an object whose keys() and values become extra form
                        // fields below.
                        val receiptDataBuilder = ReceiptDataBuilder(textList, resultText, textBlocks);
                        val receiptData = receiptDataBuilder.build();


                        // Moves compression and request building off the main thread. enqueue is
                        // itself asynchronous, so doInBackground returns null right after queuing
                        // the call.
                        object : AsyncTask<Void, Void, Void>() {
                            override fun doInBackground(vararg p0: Void?): Void? {
                                activity?.runOnUiThread {
                                    progressDialog.setMessage("Uploading Receipt ...");
                                }

                                val preferences = PreferenceManager.getDefaultSharedPreferences(context);
                                // 0 when the key is absent. removeReUploadId deletes the key in
                                // loadUserReceipts, onResume and onDestroyView, so only a value
                                // stored between those points reaches the server.
                                val reuploadReceiptId = preferences.getInt("re_upload_receipt_id", 0);


                                val uploadReceiptURL = routes.uploadReceipt;

                                // Two-hour connect, read and write limits leave room for slow
                                // uploads of large images.
                                val client = OkHttpClient.Builder()
                                    .connectTimeout(120, TimeUnit.MINUTES)
                                    .readTimeout(120, TimeUnit.MINUTES)
                                    .writeTimeout(120, TimeUnit.MINUTES)
                                    .build();

                                // The file name built above always ends in ".jpeg", so the type
                                // here stays image/jpeg.
                                var mediaType = MediaType.parse("image/jpeg");

                                if (imageFile.absolutePath.endsWith("png")) {
                                    mediaType = MediaType.parse("image/png");
                                }

                                // The part body is the compressed file from UtilData, while the
                                // part's file name stays the original one.
                                val compressedFile = UtilData().compressSaveBitmapToFile(imageFile);

                                val requestBody = MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("auth", user.token)
                                    .addFormDataPart("token", uploadToken)
                                    .addFormDataPart("re_upload_receipt_id", reuploadReceiptId.toString())
                                    .addFormDataPart("image",
                                        imageFile.name,
                                        RequestBody.create(mediaType, compressedFile)
                                    )
                                    .addFormDataPart("content", resultText)
                                    .addFormDataPart("receipt_address", address)
                                    .addFormDataPart("longitude", longitude.toString())
                                    .addFormDataPart("latitude", latitude.toString());


                                // Each builder key becomes a form field holding the value's
                                // toString(). A key that matches a fixed field name adds a second
                                // part with that name.
                                receiptData.keys().forEach {
                                    requestBody.addFormDataPart(it, receiptData[it].toString())
                                }


                                val request = Request.Builder()
                                    .header("Authorization", user.token)
                                    .url(uploadReceiptURL)
                                    .post(requestBody.build())
                                    .build()

                                // OkHttp runs these callbacks on its own worker thread, so all UI
                                // work goes through activity?.runOnUiThread. When the fragment is
                                // detached, activity is null and the UI update is silently
                                // skipped.
                                client.newCall(request).enqueue(object : Callback {
                                    override fun onFailure(call: Call, e: IOException) {
                                        activity?.runOnUiThread {
                                            progressDialog.dismiss()
                                            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
                                        }
                                    }

                                    override fun onResponse(call: Call, response: Response) {
                                        // The body can be read only once. It is kept as a string
                                        // so the catch block can log it.
                                        val responseString = response.body()!!.string()
                                        val gson = Gson();
                                        try{
                                            // Parsing comes before the status check. A body that
                                            // is not JSON goes straight to the generic error toast
                                            // and the chunked log.
                                            val serverResponse = gson.fromJson(responseString, ServerResponse::class.java)

                                            val responseCode = response.code();

                                            // Only status 200 counts as success. Any other code
                                            // shows the server's message.
                                            if(responseCode == 200){
                                                activity?.runOnUiThread {
                                                    progressDialog.dismiss()

                                                    // Refreshing the list also clears the stored
                                                    // re-upload id, so the next capture is a new upload.
                                                    loadUserReceipts();

                                                    val dialogFragment = SuccessDialogFragment();
                                                    val bundle = Bundle();

                                                    bundle.putString("message", serverResponse.message);
                                                    dialogFragment.arguments = bundle;
                                                    dialogFragment.show(fragmentManager, dialogFragment.tag);
                                                }
                                            } else {
                                                activity?.runOnUiThread {
                                                    progressDialog.dismiss()
                                                    Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                                                }
                                            }
                                        } catch (e: Exception){
                                            activity?.runOnUiThread {
                                                progressDialog.dismiss()
                                                Toast.makeText(context, "An Error Occurred", Toast.LENGTH_LONG).show()
                                                // Long bodies are logged in 1000-character slices.
                                                // Length 2500 gives i = 0..2 and slices [0,1000),
                                                // [1000,2000) and [2000,2500). Length 2000 also
                                                // gives i = 0..2, and its last slice is empty.
                                                val maxLogSize = 1000
                                                for(i in 0..responseString.length / maxLogSize) {
                                                    val start = i * maxLogSize
                                                    var end = (i+1) * maxLogSize
                                                    end = if (end > responseString.length) responseString.length else end
                                                    Log.i("RESULT_ERROR", responseString.substring(start, end))
                                                }
                                            }
                                        }
                                    }
                                })



                                return null
                            }
                        }.execute();
                    }.addOnFailureListener { exception ->
                        activity?.runOnUiThread {
                            // A recognition failure ends the flow here, with no upload.
                            progressDialog.dismiss()
                            Toast.makeText(activity, exception.message, Toast.LENGTH_LONG).show()
                        }
                    }
                    } catch (e: IOException) {
                    // Catches the IOException from FirebaseVisionImage.fromFilePath when the
                    // rewritten file cannot be read.
                    activity?.runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: FileNotFoundException) {
                // These catches run on the callback's main thread, so the dialog and toast are
                // used directly.
                progressDialog.dismiss()
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            }  catch (e: Exception) {
                progressDialog.dismiss()
                Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
            }
        }

        captureImageBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is shown before capture. Every failure path in the callback dismisses
                // it, and it is dismissed at once when no camera is open.
                progressDialog.show();
                progressDialog.setMessage("Saving Image ...");
               // takePicture returns Unit, so the elvis branch runs only when camera is null.
               camera?.takePicture(null, null, pictureCallback) ?: progressDialog.dismiss();
            }
        });
        // Returns early without fine location. onResume calls it again after a grant.
        startLocationUpdates();
        return view;

    }

    /**
     * Clears the re-upload id, fetches the user's receipts with a GET request and, on status 200,
     * binds them to the RecyclerView. Network and parse failures leave the list unchanged and show
     * nothing.
     */
    internal fun loadUserReceipts() {
        removeReUploadId();

        // The token is added to the query string as it is and is also sent in the Authorization
        // header.
        val fetchUrl = routes.getUserUploadedReceipts() + "?token=" + user.token;

        // Uses 30-second timeouts, much shorter than the upload's, since this request carries no
        // image.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val requestBuilder = Request.Builder().url(fetchUrl).get();

        val request = requestBuilder.header("Authorization", user.token).build();

        client.newCall(request).enqueue(object: Callback{
            override fun onFailure(call: Call, e: IOException) {
               activity?.runOnUiThread {
               }
            }

            // Runs on an OkHttp worker thread. Only the adapter swap is posted to the UI thread.
            override fun onResponse(call: Call, response: Response) {
                val responseString = response.body()!!.string();
                val gson = Gson();
                if(response.code() == 200){
                    activity?.runOnUiThread {
                        try{
                            // The anonymous TypeToken subclass keeps the List<Receipt> element
                            // type that Gson needs despite erasure.
                            val receiptListType = object : TypeToken<List<Receipt>>() {}.type
                            val receipts = gson.fromJson<List<Receipt>>(responseString, receiptListType);

                            imagesView.layoutManager = LinearLayoutManager(context);
                            // view!! throws when the fragment's view is gone. The surrounding
                            // catch absorbs that.
                            imagesView.adapter = ReceiptsAdapter(receipts, view!!);
                        } catch (e: Exception){

                        }
                    }
                } else {
                    try{
                        val serverResponse = gson.fromJson(responseString, ServerResponse::class.java)
                    } catch (e: Exception){

                    }
                }
            }

        })

    }

    @SuppressLint("SetTextI18n")
    private fun removeReUploadId() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context);
        val prefEditor = preferences.edit();
        prefEditor.remove("re_upload_receipt_id");
        prefEditor.apply();
        prefEditor.commit();
        // view is null before onCreateView returns and after onDestroyView, so the notice update
        // is skipped then.
        if(view?.findViewById<View?>(R.id.includeCameraLayout) != null){
            val rootContainer = view!!.findViewById<View>(R.id.includeCameraLayout);
            val cameraNoticeOne = rootContainer.findViewById<TextView>(R.id.cameraNoticeOne);
            cameraNoticeOne.text = "Take Picture of Receipt or Price board";
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Clears the re-upload id, re-registers location updates and reloads the list each time the
     * fragment resumes. On first display the list therefore loads twice, once from onCreateView
     * and once here.
     */
    override fun onResume() {
        super.onResume()
        removeReUploadId();
        startLocationUpdates();
        loadUserReceipts();
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Uses the same mLocationCallback instance that was registered, which is what lets the
        // client find and drop it.
        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        removeReUploadId();
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only index 0, the CAMERA result of the combined request, decides whether the camera
        // opens.
        if(requestCode == CAMERA_REQUEST_CODE){
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                camera = Camera.open()
                cameraPreview = CameraPreview(requireContext(), camera as Camera)
                frameLayout.addView(cameraPreview)
            } else {
                Toast.makeText(
                    requireContext(),
                    "Please, provide camera permission to the app",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if(requestCode == REQUEST_FINE_LOCATION){
            // Repeats the one-off last-location lookup from onCreateView. Periodic updates start
            // on the next onResume.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val geocoder = Geocoder(requireContext(), Locale.getDefault());
                fusedLocationProviderClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        latitude = location.latitude;
                        longitude = location.longitude;
                        try {
                            val locationAddress =
                                geocoder.getFromLocation(location.latitude, location.longitude, 1);
                            address = locationAddress[0].getAddressLine(0);
                            userLocationText.text = address.take(40);
                        } catch (e: Exception) {
                        }
                    }
                }.addOnFailureListener {
                        it-> (requireContext() as Activity).runOnUiThread { Toast.makeText(requireContext(),
                    it.message,
                    Toast.LENGTH_LONG).show() }
                }
            } else {
                Toast.makeText(
                    requireContext(),
                    "Please, location permission to this app",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }


    /**
     * True only when fine location is granted. Otherwise it starts the permission request when
     * asked to, and returns false.
     */
    private fun checkPermissions(askIfMissing: Boolean): Boolean {
        // Returns true at once when fine location is granted. Otherwise it returns false, and
        // starts the location-only request only when askIfMissing is true.
        var permissionState = ContextCompat.checkSelfPermission(requireContext(),
        Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionState == PackageManager.PERMISSION_GRANTED ){
            return true;
        } else if (askIfMissing) {
            requestPermissions();
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates(){
        // Without fine location it does nothing, so callers can call it freely.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return;
        // A new request with high accuracy, a 10000 ms interval and a 2000 ms fastest interval
        // each call.
        mLocationRequest = LocationRequest();
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        mLocationRequest!!.interval = UPDATE_INTERVAL;
        mLocationRequest!!.fastestInterval = FASTEST_INTERVAL;

        val builder = LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest!!);
        val locationSettingsRequest = builder.build();

        val settingsClient = LocationServices.getSettingsClient(requireContext());
        // The settings check is started, but its result is not read, so updates are requested
        // whatever it reports.
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // The same callback each time, so a new request replaces the last one.
        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    /**
     * A single instance held in a field, so requestLocationUpdates and removeLocationUpdates refer
     * to the same callback.
     */
    private val mLocationCallback = object : LocationCallback(){
        override fun onLocationResult(result: LocationResult?) {
           // Takes the newest location in the batch, which may be null. onLocationChanged ignores
           // null.
           onLocationChanged(result?.lastLocation);
        }
    }

    /**
     * Geocodes each new fix and updates the shared address, coordinates and label.
     */
    private fun onLocationChanged(location: Location?){
        if (location != null) {
            val geocoder = Geocoder(requireContext(), Locale.getDefault());
            try{
                // Already on the main thread, runOnUiThread runs the block at once, so the
                // surrounding try does catch its errors.
                activity?.runOnUiThread{
                    val locationAddress =
                        geocoder.getFromLocation(location.latitude, location.longitude, 1);
                    // The address is assigned before the coordinates. An empty geocoder result
                    // throws first, leaving address, latitude and longitude at their previous
                    // values.
                    address = locationAddress[0].getAddressLine(0);
                    latitude = location.latitude;
                    longitude = location.longitude;
                    userLocationText.text = address.take(40);
                }
            } catch (e: Exception){

            }
        }
    }

    /**
     * Reads the EXIF orientation from the file path in the uri, rotates the bitmap to match and
     * overwrites the file only when a new bitmap was made. Any error leaves the file untouched.
     */
    fun normalizeImageForUri(context: Context, uri: Uri) {
        try {
            val exif = ExifInterface(uri.path);
            val rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri);
            val rotatedBitmap = rotateBitmap(bitmap, rotation);
            // rotateBitmap returns the same instance for normal or unknown orientation, so that
            // case skips the rewrite. Its null result after running out of memory makes the !!
            // throw, and the empty catch absorbs it.
            if (bitmap != rotatedBitmap) {
                saveBitmapToFile(context, rotatedBitmap!!, uri);
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Maps an EXIF orientation code to a matrix. Example: ROTATE_90 turns the image 90° clockwise,
     * and TRANSPOSE does that rotation and then mirrors horizontally. On success the source bitmap
     * is recycled, so callers must use only the returned one.
     */
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
        val matrix = Matrix();
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return bitmap;
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f);
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f);
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f);
                matrix.postScale(-1f, 1f);
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f);
                matrix.postScale(-1f, 1f);
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f);
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f);
                matrix.postScale(-1f, 1f);
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f);
            else -> return bitmap;
        }
        return try {
            val bmRotated =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true);
            bitmap.recycle();
            bmRotated;
        } catch (e: OutOfMemoryError) {
            // Out of memory gives null and leaves the source bitmap unrecycled.
            null;
        }
    }

    /**
     * Asks only for fine location, under REQUEST_FINE_LOCATION, so the result takes the location
     * branch of onRequestPermissionsResult.
     */
    private fun requestPermissions(){

        requestPermissions(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
        ), REQUEST_FINE_LOCATION);
    }

    /**
     * Overwrites saveUri with JPEG at quality 100, then always recycles bitmap. With a null
     * uri nothing is written and nothing is recycled.
     */
    internal fun saveBitmapToFile(context: Context, bitmap: Bitmap, saveUri: Uri?) {
        if (saveUri != null) {
            var outputStream: OutputStream? = null
            try {
                // An IOException here is swallowed. The finally block still closes the stream and
                // recycles the bitmap.
                outputStream = context.contentResolver.openOutputStream(saveUri);

                if (outputStream != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /* quality */, outputStream);
                }
            } catch (e: IOException) {

            } finally {
                closeSilently(outputStream);
                bitmap.recycle();
            }
        }
    }

    /**
     * Ignores a null stream and swallows any Throwable from close, so callers in finally blocks
     * are not interrupted.
     */
    private fun closeSilently(c: Closeable?) {
        if (c == null) return;
        try {
            c.close();
        } catch (t: Throwable) {
        }
    }

    /**
     * Returns 90 for landscape and 0 otherwise. A square 3000x3000 image gives 0, and 4000x3000
     * gives 90.
     */
    private fun fixOrientation(myBitmap: Bitmap): Int {
        return if(myBitmap.width > myBitmap.height){
            90;
        } else {
            0;
        }
    }

    /**
     * Rotates clockwise by fixOrientation's angle with filtering on. At 0°, createBitmap may
     * return the input bitmap itself, so recycling the result can recycle the input too.
     */
    internal fun flipImage(capturedImage: Bitmap): Bitmap{
        val matrix = Matrix();
        val orientation = fixOrientation(capturedImage);
        matrix.postRotate(orientation.toFloat())
        return Bitmap.createBitmap(capturedImage, 0, 0, capturedImage.width, capturedImage.height, matrix, true)
    }

}
