/*
 * Shows a search screen that tracks the device's location, posts a text query with that location
 * and the user's token to a server, and lists the returned items with their entries ordered by
 * distance. onCreateView loads the stored user, seeds latitude, longitude and address from the
 * last known fix and starts periodic updates, which keep those three fields current until onPause
 * or onDestroy removes the callback. searchItem will not send while either coordinate is null; it
 * parses the JSON reply on the UI thread and passes the first group to setupItemsResult.
 * setupItemsResult computes distances, sorts, swaps the form for the result panel and wires the
 * image viewer. The search button's clickable flag is shared state that the reply handlers set
 * back to true.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import com.jaldedex.lostprices.adapters.SearchResultAdapter
import com.jaldedex.lostprices.imageviewer.StfalconImageViewer
import com.jaldedex.lostprices.models.SearchResults
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes
import com.jaldedex.lostprices.utils.UtilData
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SearchFragment : Fragment() {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reads the location
     * only when this code comes back.
     */
    private val REQUEST_FINE_LOCATION = 2
    /**
     * Last geocoded address line. It stays empty until a fix is geocoded, is sent as-is with each
     * search and is shown in the result header.
     */
    var address: String = ""
    /**
     * user is read once in onCreateView and forced non-null; its token goes into both the form
     * data and the Authorization header.
     */
    lateinit var userAuthentication: UserAuthentication
    lateinit var user: User

    /**
     * Both coordinates are written only after getFromLocation returns an address, so a fix whose
     * geocoding throws leaves them unchanged. searchItem refuses to send while either is null.
     */
    private var longitude: Double? = null
    private var latitude: Double? = null
    /**
     * 60 * 1000 * 15 = 900000 ms between regular updates; FASTEST_INTERVAL lets updates arrive as
     * often as every 2000 ms.
     */
    private val UPDATE_INTERVAL = (60 * 1000 * 15).toLong()  /* 15 mins */
    private val FASTEST_INTERVAL: Long = 2000 /* 2 sec */
    /**
     * Replaced with a new request on every call to startLocationUpdates.
     */
    private var mLocationRequest: LocationRequest? = null
    /**
     * The first client is used only to read lastLocation. The second registers and removes
     * mLocationCallback, so removal has to go through mFusedLocationClient.
     */
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var mFusedLocationClient: FusedLocationProviderClient

    /**
     * Shows at most the first 40 characters of address.
     */
    private lateinit var userLocationText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        userLocationText = view.findViewById(R.id.userLocationText)
        // The clients and the user must be set here before the location code and click handlers
        // below use them.
        fusedLocationProviderClient = FusedLocationProviderClient(context!!)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        userAuthentication = UserAuthentication(context!!)
        // The !! throws here if no user is stored in shared preferences.
        user = userAuthentication.getUserFromSharedPreferences()!!

        val geocoder = Geocoder(context!!, Locale.getDefault())

        // When the permission is missing, checkPermissions asks for it and returns false. The
        // first read then happens in onRequestPermissionsResult instead.
        if (checkPermissions()) {
            try {
                // lastLocation can deliver null when no fix is cached; in that case the fields
                // keep their previous values.
                fusedLocationProviderClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(gpsLocation: Location?) {
                        if (gpsLocation != null) { //We now have our gps location. Yay!
                            try {
                                // maxResults is 1. An empty list makes addresses[0] throw, and the
                                // empty catch swallows it, so nothing is updated.
                                val addresses = geocoder.getFromLocation(gpsLocation.latitude, gpsLocation.longitude, 1)
                                address = addresses[0].getAddressLine(0)
                                latitude = gpsLocation.latitude
                                longitude = gpsLocation.longitude
                                // For example, a 55-character address line shows only its first 40
                                // characters here; the full line is still kept in address.
                                userLocationText.text = address.take(40)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    // Shows the error on the UI thread, using the context cast to an Activity.
                    override fun onFailure(e: Exception) {
                        (context!! as Activity).runOnUiThread {
                            Toast.makeText(context!!, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            } catch (e: Exception) {
                // If reading lastLocation throws, the permission is requested again.
                requestPermissions()
            }
        }

        // Returns at once without permission, so updates start here only if access was already
        // granted.
        startLocationUpdates()

        // Search items with the text of the EditText with Id search_query
        val searchFormView = view.findViewById<View>(R.id.search_form)
        val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
        searchFormSearchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clickedView: View) {
                val searchFormView = view.findViewById<View>(R.id.search_form)
                val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                // The button stays disabled until the answer (or the GPS toast) re-enables it on the UI
                // thread. This prevents duplicate searches while one is in flight.
                searchFormSearchButton.isClickable = false
                // Hides the keyboard from the query field before the request starts.
                val inputmanager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                inputmanager.hideSoftInputFromWindow(searchFormView.findViewById<EditText>(R.id.search_query).windowToken, 0)



                // The query is sent exactly as typed and may be empty.
                val query = searchFormView.findViewById<EditText>(R.id.search_query).text.toString()
                searchItem(query, view)
            }
        })




        return view
    }


    //Function to search items.
    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun searchItem(query: String, view: View) {
        val route = Routes().searchItem


        // Connect, read and write each allow up to 120 minutes. A stalled request can therefore
        // keep the button unclickable for that long.
        val client = OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.MINUTES)
            .readTimeout(120, TimeUnit.MINUTES)
            .writeTimeout(120, TimeUnit.MINUTES)
            .build()

        // With a null coordinate, toString() yields the text "null". That body is built but only
        // sent from the else branch, after both are checked.
        val multipartBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("query", query)
            .addFormDataPart("auth", user.token)
            .addFormDataPart("address", address)
            .addFormDataPart("longitude", longitude.toString())
            .addFormDataPart("latitude", latitude.toString())

        val requestBody = multipartBuilder.build()
        // The token travels twice, as this header and as the auth form field.
        val request = Request
            .Builder()
            .header("Authorization", user.token)

            .url(route)
            .post(requestBody)
            .build()
        // Nothing is sent without both coordinates; the button is made clickable again at once, so
        // the user can retry.
        if (longitude == null || latitude == null) {
            Toast.makeText(context, "Turn On Your GPS, Your Location Is Needed", Toast.LENGTH_LONG).show()
            view.findViewById<Button>(R.id.search_button).isClickable = true
        } else {
            // OkHttp calls back on a background thread. All view work is therefore posted with
            // runOnUiThread, and it is skipped when the fragment no longer has an activity.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (activity != null) {
                        activity!!.runOnUiThread(Runnable {
                            val searchFormView = view.findViewById<View>(R.id.search_form)
                            val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                            searchFormSearchButton.isClickable = true
                            Toast.makeText(this@SearchFragment.context, e.message, Toast.LENGTH_LONG).show()
                        })
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read once here, on the background thread, before any branch
                    // runs. Every later parse uses this string.
                    var bodyString = response.body()!!.string()
                    val gson = Gson()


                    try{
                        // Only 200 is parsed as a list of results. Any other code is parsed as a
                        // ServerResponse so that its message can be shown.
                        if (response.code() == 200) {
                            if (activity != null) {
                                activity!!.runOnUiThread(Runnable {
                                    try {

                                        val searchFormView = view.findViewById<View>(R.id.search_form)
                                        val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                                        searchFormSearchButton.isClickable = true
                                        //The api returns json array of 'SearchResults'
                                        val results: List<SearchResults> = gson.fromJson(bodyString, (object : TypeToken<List<SearchResults>>() {}).type)

                                        // An empty array shows the toast, and the search form
                                        // stays in view.
                                        if (results.size > 0) {
                                            // Adds up the entries of all groups. For example,
                                            // groups with 3 and 2 entries give "5 results for Rice
                                            // ..." when the query was "rice".
                                            var total: Int = 0
                                            for (result in results) {
                                                total += result.results.size
                                            }
                                            val searchResultView = view.findViewById<View>(R.id.search_result)
                                            val userLocationText2 = searchResultView.findViewById<TextView>(R.id.userLocationText2)
                                            userLocationText2.text = address

                                            val searchResultText = searchResultView.findViewById<TextView>(R.id.searchResultText)
                                            searchResultText.text = "$total results for ${query.capitalize()} within your location"

                                            //Set up the ui with the result at the 0 index of the
                                            //List<SearchResults> found
                                            setupItemsResult(results[0], view)


                                            // Tapping the group name opens a chooser over all
                                            // returned items. Each successful search replaces this
                                            // listener, so it always uses the latest results.
                                            val searchItemGroupNameLayout = view.findViewById<ConstraintLayout>(R.id.searchItemGroupName)

                                            searchItemGroupNameLayout.setOnClickListener(object : View.OnClickListener {
                                                override fun onClick(clickedView: View) {

                                                    //Get item name from the list of results of the 'SearchResults'
                                                    val itemNames = results.map { it.item.name }

                                                    // The dialog lists item names in result order, so
                                                    // which maps straight to results[which].
                                                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@SearchFragment.context)
                                                    // Set the dialog title
                                                    builder.setTitle("Select Item")
                                                        .setItems(itemNames.toTypedArray<CharSequence>(), DialogInterface.OnClickListener { dialog, which ->
                                                            // The 'which' argument contains the index position
                                                            // of the selected item
                                                            setupItemsResult(results[which], view)
                                                        })
                                                    // Get the AlertDialog
                                                    val dialog = builder.create()
                                                    dialog.show()
                                                }
                                            })

                                        } else {
                                            Toast.makeText(this@SearchFragment.context, "No Result Found", Toast.LENGTH_LONG).show()
                                        }
                                    } catch (e: Exception) {
                                        // Malformed JSON, or any failure while building the views,
                                        // lands here and gets a generic toast.
                                        val searchFormView = view.findViewById<View>(R.id.search_form)
                                        val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                                        searchFormSearchButton.isClickable = true
                                        Toast.makeText(this@SearchFragment.context, "An Error Occurred", Toast.LENGTH_LONG).show()
                                    }
                                })
                            }
                        } else {
                            try {
                                // Non-200 replies are expected to carry a message field; if the
                                // body does not parse, the catch below shows a generic toast
                                // instead.
                                val serverResponse = gson.fromJson(bodyString, ServerResponse::class.java)
                                if (activity != null) {
                                    activity!!.runOnUiThread(Runnable {
                                        val searchFormView = view.findViewById<View>(R.id.search_form)
                                        val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                                        searchFormSearchButton.isClickable = true
                                        Toast.makeText(context, serverResponse.message, Toast.LENGTH_LONG).show()
                                    })
                                }
                            } catch (es: Exception) {

                                if (activity != null) {
                                    activity!!.runOnUiThread(Runnable {
                                        val searchFormView = view.findViewById<View>(R.id.search_form)
                                        val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                                        searchFormSearchButton.isClickable = true
                                        Toast.makeText(this@SearchFragment.context, "An Error Occurred", Toast.LENGTH_LONG).show()
                                    })
                                }
                            }
                        }
                    } catch (e: Exception) {

                        // Exceptions thrown inside the posted runnables happen later, on the UI
                        // thread, and are not caught here; each runnable has its own try for that.
                        if (activity != null) {
                            activity!!.runOnUiThread(Runnable {
                                val searchFormView = view.findViewById<View>(R.id.search_form)
                                val searchFormSearchButton = searchFormView.findViewById<Button>(R.id.search_button)
                                searchFormSearchButton.isClickable = true
                                Toast.makeText(this@SearchFragment.context, "An Error Occurred", Toast.LENGTH_LONG).show()
                            })
                        }

                    }

                }
            })
        }
    }

    // Function to set the view for SearchResults, with the results sorted by distance
    @SuppressLint("DefaultLocale")
    fun setupItemsResult(result: SearchResults, view: View) {
        // The entries list is changed in place: each distance is set and the list is sorted.
        // Choosing the same item again from the dialog starts from that state.
        val results = result.results
        val item =  result.item
        // Distances are computed only when both coordinates are known; otherwise each entry keeps
        // its existing distance.
        if (longitude != null) {
            if (latitude != null) {
                val userLatLng = LatLng(latitude!!, longitude!!)
                for (receiptItem in results) {

                    if (receiptItem.details.provider != null) {

                        val businessLatLng = LatLng(receiptItem.details.provider.latitude.toDouble(), receiptItem.details.provider.longitude.toDouble())
                        receiptItem.distance = UtilData().calculateDistance(userLatLng, businessLatLng)

                    } else {
                        val businessLatLng = LatLng(receiptItem.details.latitude.toDouble(), receiptItem.details.longitude.toDouble())
                        receiptItem.distance = UtilData().calculateDistance(userLatLng, businessLatLng)
                    }
                }
            }
        }

        // sortBy orders entries by ascending distance, so the nearest come first; a list of zero
        // or one entry is left as it is.
        if (results.size > 1) {
            results.sortBy { it.distance }
        }

        // Hides the search form and shows the result panel in its place.
        val searchFormView = view.findViewById<View>(R.id.search_form)
        searchFormView.visibility = View.GONE

        val searchResultView = view.findViewById<View>(R.id.search_result)
        searchResultView.visibility = View.VISIBLE

        val searchResultRecyclerView = searchResultView.findViewById<RecyclerView>(R.id.searchResultRecyclerView)
        // A new layout manager and adapter are set on every call, so picking another item replaces
        // the whole list.
        searchResultRecyclerView.layoutManager = LinearLayoutManager(context)
        searchResultRecyclerView.adapter = SearchResultAdapter(results, view)

        val searchItemNameText = searchResultView.findViewById<TextView>(R.id.searchItemName)
        searchItemNameText.text = item.name.capitalize()

        val itemImageView= searchResultView.findViewById<ImageView>(R.id.searchItemImage)
        // The default image goes into the header first. Every image the viewer loads below uses
        // the same HOST_END_POINT + "items/" prefix.
        Picasso.get().load(Routes().HOST_END_POINT + "items/" + item.defaultImage?.image).into(itemImageView)

        // With a non-empty images list, a tap opens every image. Otherwise only the default image
        // opens. With neither, the header image is not clickable.
        if (item.images != null && item.images!!.isNotEmpty()) {
            val searchItemImage = searchResultView.findViewById<ImageView>(R.id.searchItemImage)
            searchItemImage.isClickable = true
            // Captures the list for the click listener when setupItemsResult runs.
            val images = item.images

            searchItemImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(itemImage: View) {

                    //Open image viewer here
                    StfalconImageViewer.Builder(context, images) { imageView, image ->
                        Picasso.get().load(Routes().HOST_END_POINT + "items/" + image.image).into(imageView)
                    }.show(true)

                }
            })
        } else {
            val searchItemImage = searchResultView.findViewById<ImageView>(R.id.searchItemImage)
            // Stays unclickable unless a default image exists below.
            searchItemImage.isClickable = false

            if (item.defaultImage != null) {
                searchItemImage.isClickable = true
                // A one-element list, so the viewer shows a single page.
                val images = arrayListOf(item.defaultImage!!)

                searchItemImage.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(itemImage: View) {

                        //Open image viewer here
                        StfalconImageViewer.Builder(context, images) { imageView, image ->
                            Picasso.get().load(Routes().HOST_END_POINT + "items/" + image.image).into(imageView)
                        }.show(true)

                    }
                })
            }


        }

    }

    override fun onResume() {
        super.onResume()

        // Registers again after onPause removed the callback. On first display this runs after the
        // call in onCreateView.
        startLocationUpdates()

    }

    // Get location permissions
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_FINE_LOCATION) {
            // grantResults can be empty when the request is cancelled; that case is treated as a
            // denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // User granted location access
                val geocoder = Geocoder(context!!, Locale.getDefault())

                // Reads the last fix the same way onCreateView does, now that access has been
                // granted.
                fusedLocationProviderClient.lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(gpsLocation: Location?) {
                        if (gpsLocation != null) { //We now have our gps location. Yay!
                            try {
                                val addresses = geocoder.getFromLocation(gpsLocation.latitude, gpsLocation.longitude, 1)
                                address = addresses[0].getAddressLine(0)
                                latitude = gpsLocation.latitude
                                longitude = gpsLocation.longitude
                                userLocationText.text = address.take(40)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        (context!! as Activity).runOnUiThread {
                            Toast.makeText(context!!, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                })
            } else {
                Toast.makeText(context!!, "Please, location permission to this app", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Not a pure check: when permission is missing, it also starts a permission request before
     * returning false.
     */
    private fun checkPermissions(): Boolean {
        return if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context!!,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            true
        } else {
            requestPermissions()
            false
        }
    }

    /**
     * Uses the fragment's own requestPermissions, so the result comes back to this fragment's
     * onRequestPermissionsResult with REQUEST_FINE_LOCATION.
     */
    private fun requestPermissions() {
        requestPermissions(
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_FINE_LOCATION
        )
    }
    
    /**
     * One instance lives for the fragment's whole life, so the remove calls in onPause and
     * onDestroy refer to the callback that was registered.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A null result is ignored; otherwise only the newest location in the batch is used.
            locationResult ?: return
            onLocationChanged(locationResult.lastLocation)
        }
    }

    /**
     * This is called from both onCreateView and onResume, and each call builds a fresh
     * LocationRequest. Without location permission it does nothing.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context!!, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return

        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest()
        // High accuracy, with one regular update per UPDATE_INTERVAL (900000 ms).
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.interval = UPDATE_INTERVAL
        mLocationRequest!!.fastestInterval = FASTEST_INTERVAL

        // Create LocationSettingsRequest object using location request
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        val locationSettingsRequest = builder.build()

        // Check whether location settings are satisfied
        val settingsClient = LocationServices.getSettingsClient(context!!)
        // No listener is attached to the returned task, so updates are requested whatever the
        // settings check finds.
        settingsClient.checkLocationSettings(locationSettingsRequest)

        // Looper.myLooper() delivers callbacks on the calling thread's looper; the callers shown
        // are lifecycle methods.
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper())
    }

    private fun onLocationChanged(location: Location?) {
        if (location == null) return
        // Geocoding runs inside the posted runnable, on the UI thread. Address and coordinates
        // change only when it returns at least one address.
        val geocoder = Geocoder(context!!, Locale.getDefault())

        try {
            if (activity != null) {
                activity!!.runOnUiThread(Runnable {
                    try {
                        val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                        address = addresses[0].getAddressLine(0)
                        latitude = location.latitude
                        longitude = location.longitude
                        userLocationText.text = address.take(40)
                    } catch (e: Exception) {
                    }
                })

            }
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
        // Stops updates while the fragment is paused; onResume starts them again.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the callback again on destroy, so the fused client stops delivering to this
        // fragment.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
    }

}
