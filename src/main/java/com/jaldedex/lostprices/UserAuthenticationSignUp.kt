/*
 * An activity takes a confirmation code for the user stored in shared preferences and sends it,
 * together with that user's token and email, as JSON to routes.authenticateUser. A 200 reply is
 * parsed as a User, saved, and followed by ConfirmPassword. Any other reply is parsed as a
 * ServerResponse and shown in an AlertDialog. OkHttp runs the callbacks off the main thread, so
 * every view and dialog change goes through runOnUiThread. The button is disabled while a request
 * is in flight and enabled again on failure or an error reply.
 */
package com.jaldedex.lostprices

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import java.io.IOException

class UserAuthenticationSignUp : Activity() {
    private var user: User? = null
    private val routes = Routes()
    private lateinit var userAuthentication: UserAuthentication
    private lateinit var progressDialog: ProgressDialog
    private lateinit var localSavedData: LocalSavedData

    private lateinit var userEmailText: TextView
    private lateinit var confirmationCode: EditText
    private lateinit var confirmationButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_authentication)

        localSavedData = LocalSavedData(this)
        // Stage 1 is written to shared preferences every time this screen is created.
        localSavedData.saveRegistrationStageInSharedPreferences(1)

        progressDialog = ProgressDialog(this)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")

        userAuthentication = UserAuthentication(this)
        userAuthentication.redirectToLogin()
        // If no user is stored, user is null, the email text stays empty, and the request is sent
        // without token and email, because putting a null value into org.json's JSONObject removes
        // that key.
        user = userAuthentication.getUserFromSharedPreferences()

        userEmailText = findViewById(R.id.userEmailText)
        confirmationCode = findViewById(R.id.confirmationCode)
        confirmationButton = findViewById(R.id.confirmationButton)

        userEmailText.text = user?.email

        confirmationButton.setOnClickListener {
            // Disabling the button stops a second submit while the request runs; it stays disabled
            // after success because the flow moves on to ConfirmPassword.
            confirmationButton.isClickable = false
            progressDialog.show()
            confirmUserAccount()
        }
    }

    private fun confirmUserAccount() {
        val authenticateUser = routes.authenticateUser
        val jsonObject = JSONObject()
        val JSON = MediaType.parse("application/json")
        // A new client is built for each confirmation attempt.
        val client = OkHttpClient()
        try {
            jsonObject.put("token", user?.token)
            jsonObject.put("email", user?.email)
            jsonObject.put("code", confirmationCode.text)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val requestBody =
            RequestBody.create(JSON, jsonObject.toString())

        val request = Request.Builder()
            .url(authenticateUser)
            .post(requestBody)
            .addHeader("Content-Type", "application/json").build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(
                        this@UserAuthenticationSignUp,
                        e.message,
                        Toast.LENGTH_LONG
                    ).show()
                    confirmationButton.isClickable = true
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is read here on the background thread and
                // reused by either branch.
                val json = response.body()!!.string()
                val gson = Gson()
                // Only status 200 counts as success; any other code, even another 2xx, goes to the
                // error dialog.
                if (response.code() == 200) {
                    val user = gson.fromJson(json, User::class.java)
                    // The returned user replaces the stored one before the UI thread hop, so
                    // ConfirmPassword can read it.
                    userAuthentication.saveUserToSharedPreferences(user)
                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(
                            this@UserAuthenticationSignUp,
                            "User Authenticated",
                            Toast.LENGTH_SHORT
                        ).show()
                        startActivity(
                            Intent(
                                this@UserAuthenticationSignUp,
                                ConfirmPassword::class.java
                            )
                        )
                    }
                } else {
                    runOnUiThread {
                        confirmationButton.isClickable = true
                        progressDialog.dismiss()
                        try {
                            // A body that doesn't parse, or a parsed response with null fields,
                            // throws inside this try and shows the generic "An Error Occurred"
                            // toast instead of a dialog.
                            val errorResponse = gson.fromJson(json, ServerResponse::class.java)
                            val builder = AlertDialog.Builder(this@UserAuthenticationSignUp)
                            // With args such as ["a","b"], the capitalized message becomes the
                            // title and the args become list items; with no args, the title is the
                            // capitalized type and the body is the message.
                            if (errorResponse.args.isNotEmpty()) {
                                builder.setTitle(errorResponse.message.capitalize())
                                builder.setItems(errorResponse.args.toTypedArray(), null)
                            } else {
                                builder.setTitle(errorResponse.type.capitalize())
                                builder.setMessage(errorResponse.message)
                            }

                            // Tapping OK and dismissing the dialog both end with the same "Enter
                            // Valid Code" prompt.
                            builder.setNegativeButton("OK") { dialog, which ->
                                Toast.makeText(
                                    this@UserAuthenticationSignUp,
                                    "Enter Valid Code",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            builder.setOnCancelListener {
                                Toast.makeText(
                                    this@UserAuthenticationSignUp,
                                    "Enter Valid Code",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            builder.create().show()
                        } catch (e: Exception) {
                            Toast.makeText(this@UserAuthenticationSignUp, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
