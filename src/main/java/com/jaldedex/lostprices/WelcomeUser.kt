/*
 * Shows the final step of sign-up. It greets the signed-in user by first name, fills in their
 * location from the device's last known position when none is saved, and posts their token and
 * location to the server. onCreate records registration stage 4 and wires the buttons. If fine
 * location permission is missing, onCreate asks for it and onRequestPermissionsResult repeats the
 * same lookup once it is granted. Both lookups write into the shared user field and save it
 * through UserAuthentication, and finishRegistration later reads that field to build its request
 * body. A 200 reply replaces the saved user with the server's copy and opens MainActivity; any
 * other reply shows the server's error in an alert.
 */
package com.jaldedex.lostprices

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class WelcomeUser : Activity() {

    /**
     * Loaded from shared preferences in onCreate, then updated and reloaded by the location
     * lookups. finishRegistration reads its token, address, country, town, longitude and latitude.
     */
    var user: User? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var localSavedData: LocalSavedData
    private lateinit var userAuthentication: UserAuthentication
    private lateinit var finishRegistrationBtn: Button
    private lateinit var selectLocationBtn: ImageButton
    private lateinit var welcomeText: TextView
    private lateinit var userLocationText: TextView
    private lateinit var progressDialog: ProgressDialog
    /**
     * Request code for the fine location request; onRequestPermissionsResult reacts only to
     * answers carrying this value.
     */
    private val REQUEST_FINE_LOCATION = 1
    private val routes = Routes()

    @SuppressLint("MissingPermission", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_user)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        userAuthentication = UserAuthentication(this)
        userAuthentication.redirectToLogin()
        user = userAuthentication.userFromSharedPreferences
        localSavedData = LocalSavedData(this)
        // Stage 4 is written every time this screen is created, whatever stage was stored before.
        localSavedData.saveRegistrationStageInSharedPreferences(4)
        progressDialog = ProgressDialog(this)
        // Touching outside does not close the dialog, so it normally stays up until a request
        // callback dismisses it.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")
        welcomeText = findViewById(R.id.welcomeText)
        userLocationText = findViewById(R.id.userLocationText)
        // Only the first space-separated word of the name is shown, so "Ada Lovelace" gives
        // "Welcome Ada".
        welcomeText.text = "Welcome ${user?.name!!.split(" ")[0]}"
        selectLocationBtn = findViewById(R.id.selectLocationBtn)
        finishRegistrationBtn = findViewById(R.id.finishRegistrationBtn)

        // The icon and the location label both open the same UserLocation screen.
        selectLocationBtn.setOnClickListener {
            startActivity(Intent(this, UserLocation::class.java))
        }
        userLocationText.setOnClickListener {
            startActivity(Intent(this, UserLocation::class.java))
        }
        finishRegistrationBtn.setOnClickListener {
            // The button stays unclickable while the request is pending, to avoid duplicate
            // submissions. A failed request or a non-200 answer makes it clickable again.
            finishRegistrationBtn.isClickable = false
            progressDialog.show()
            finishRegistration()
        }

        // When permission is missing, checkPermissions has already started the request, so no
        // lookup runs here. onRequestPermissionsResult takes over after the user answers.
        val hasPermissions = checkPermissions()
        if (hasPermissions){
            try {
                // lastLocation can deliver null when the device has no cached fix; the null check
                // then leaves everything unchanged.
                fusedLocationClient.lastLocation
                    .addOnSuccessListener{location: Location? ->
                        if (location != null){
                            // A geocoder failure or an empty result list (addresses[0]) ends here,
                            // leaving the label and the stored user unchanged. The Runnable runs
                            // at once because this listener is already on the main thread.
                            try {
                                val geocoder = Geocoder(this, Locale.getDefault())
                                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        // A non-empty saved address takes priority over the device
                                        // position, so an address already stored is never
                                        // overwritten. Only a null or empty address is filled from
                                        // the geocoder.
                                        if (user?.address != "" && user?.address != null) {
                                            userLocationText.text = user?.address
                                        }else {
                                            // The label shows at most the first 40 characters,
                                            // while the full address line is stored in the user.
                                            userLocationText.text = addresses[0].getAddressLine(0).take(40)
                                            user?.address = addresses[0].getAddressLine(0)
                                            user?.latitude = location.latitude.toString()
                                            user?.longitude = location.longitude.toString()
                                            user?.country = addresses[0].countryName
                                            user?.town = addresses[0].locality
                                            // Saving and then reloading makes the field hold
                                            // exactly what shared preferences now contain.
                                            userAuthentication.saveUserToSharedPreferences(user!!)
                                            user = userAuthentication.userFromSharedPreferences
                                        }
                                    }
                                })
                            }catch (e: Exception){

                            }
                        }
                    }
                    .addOnFailureListener{
                        // The toast shows the message of the exception that failed the location
                        // task.
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(this@WelcomeUser, it.message, Toast.LENGTH_LONG).show()
                            }
                        })
                    }
            } catch (e: Exception){
                // Any exception thrown while starting the lookup leads to asking for the
                // permission again.
                requestPermissions()
            }
        }
    }

    /**
     * Returns true only when ACCESS_FINE_LOCATION is granted. Otherwise it starts the permission
     * request as a side effect and returns false.
     */
    private fun checkPermissions(): Boolean {
        return if (  ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
            true
        } else {
            requestPermissions()
            false
        }
    }

    private fun requestPermissions() {
        ActivityCompat.requestPermissions( this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_FINE_LOCATION )
    }

    /**
     * grantResults can be empty when the request is interrupted, hence the size check before
     * reading index 0. On a grant, the lookup follows the same rules as in onCreate, including
     * keeping an already saved address.
     */
    override fun onRequestPermissionsResult(  requestCode: Int, permissions: Array<String>, grantResults: IntArray ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if ( requestCode == REQUEST_FINE_LOCATION ) {
            if ( grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                fusedLocationClient.lastLocation
                    .addOnSuccessListener{location: Location? ->
                        if (location != null){
                            try {
                                val geocoder = Geocoder(this, Locale.getDefault())
                                val addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                                runOnUiThread(object : Runnable {
                                    override fun run() {
                                        if (user?.address != "" && user?.address != null) {
                                            userLocationText.text = user?.address
                                        }else {
                                            userLocationText.text = addresses[0].getAddressLine(0).take(40)
                                            user?.address = addresses[0].getAddressLine(0)
                                            user?.latitude = location.latitude.toString()
                                            user?.longitude = location.longitude.toString()
                                            user?.country = addresses[0].countryName
                                            user?.town = addresses[0].locality
                                            userAuthentication.saveUserToSharedPreferences(user!!)
                                            user = userAuthentication.userFromSharedPreferences
                                        }
                                    }
                                })
                            }catch (e: Exception){

                            }
                        }
                    }
                    .addOnFailureListener{
                        runOnUiThread(object : Runnable {
                            override fun run() {
                                Toast.makeText(this@WelcomeUser, it.message, Toast.LENGTH_LONG).show()
                            }
                        })

                    }

            }
        }
    }

    /**
     * Sends the current user fields as a JSON POST without blocking. OkHttp runs the callbacks on
     * a background thread, so every view, dialog and toast change goes through runOnUiThread.
     */
    private fun finishRegistration(){
        val url = routes.finishRegistration
        val jsonBody = JSONObject()
        val json = MediaType.parse("application/json")
        val client = OkHttpClient()
        try {
            // org.json drops a key whose value is null, so any user field still null is left out
            // of the body rather than sent as null.
            jsonBody.put("token", user?.token)
            jsonBody.put("address", user?.address)
            jsonBody.put("country", user?.country)
            jsonBody.put("town", user?.town)
            jsonBody.put("longitude", user?.longitude)
            jsonBody.put("latitude", user?.latitude)
        } catch (e: JSONException) { e.printStackTrace() }
        val body = RequestBody.create(json, jsonBody.toString())
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        progressDialog.dismiss()
                        Toast.makeText(this@WelcomeUser, e.message, Toast.LENGTH_LONG).show()
                        finishRegistrationBtn.isClickable = true
                    }
                })
            }
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is read here off the main thread and
                // shared by both branches.
                val result = response.body()!!.string()
                val gson = Gson()
                if (response.code() == 200){
                    val registeredUser = gson.fromJson(result, User::class.java)
                    // The server's user is saved before switching threads, so MainActivity reads
                    // the updated data. This screen is not finished, so going back returns to it.
                    userAuthentication.saveUserToSharedPreferences(registeredUser)
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            progressDialog.dismiss()
                            Toast.makeText(this@WelcomeUser, "Registration Completed Successfully", Toast.LENGTH_SHORT).show()
                            startActivity(Intent(this@WelcomeUser, MainActivity::class.java))
                        }
                    })
                } else {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            // Re-enabling the button lets the user correct their data and submit
                            // again.
                            finishRegistrationBtn.isClickable = true
                            progressDialog.dismiss()
                            try {
                                // The reply is parsed as ServerResponse. A non-empty args list
                                // becomes a titled list of items under the message; otherwise the
                                // type is the title and the message is the body. A parse or
                                // display failure shows a generic toast instead.
                                val error = gson.fromJson(result, ServerResponse::class.java)
                                val alertBuilder = AlertDialog.Builder(this@WelcomeUser)
                                if (error.args.isNotEmpty()){
                                    alertBuilder.setTitle(error.message?.capitalize())
                                    alertBuilder.setItems(error.args.toTypedArray(), null)
                                }else{
                                    alertBuilder.setTitle(error.type?.capitalize())
                                    alertBuilder.setMessage(error.message)
                                }
                                // Pressing OK and dismissing the alert both give the same hint to
                                // enter valid data.
                                alertBuilder.setNegativeButton("OK"){ _, _ -> Toast.makeText(this@WelcomeUser,"Enter Valid Data", Toast.LENGTH_LONG).show() }
                                alertBuilder.setOnCancelListener { Toast.makeText(this@WelcomeUser,"Enter Valid Data", Toast.LENGTH_LONG).show() }
                                val alert = alertBuilder.create()
                                alert.show()
                            } catch (e: Exception) {
                                Toast.makeText(this@WelcomeUser, "An Error Occurred", Toast.LENGTH_LONG).show()
                            }
                        }
                    })

                }
            }
        })
    }
}
