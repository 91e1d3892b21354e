/*
 * Collects a password twice and, once both entries match, sends it with the stored user's token as
 * a JSON POST to the set-password route through OkHttp. onCreate wires the views and the button
 * listener, and setUserPassword builds and enqueues the request. Its callbacks run off the main
 * thread, so every UI change is posted back with runOnUiThread. Before each request the
 * create-account button is made unclickable and the progress dialog is shown; both are restored on
 * a network failure or a non-200 reply. A 200 reply is parsed as a User, saved through
 * UserAuthentication, and the WelcomeUser screen is started.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.google.gson.Gson
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class ConfirmPassword : Activity() {

    lateinit var passwordText: EditText
    lateinit var confirmPassword: EditText
    lateinit var createAccountButton: Button
    private lateinit var localSavedData: LocalSavedData
    private lateinit var userAuthentication: UserAuthentication

    private lateinit var progressDialog: ProgressDialog

    /**
     * Read once in onCreate; setUserPassword sends only its token, and the safe call passes null
     * when no user was returned.
     */
    private var user: User? = null
    private val routes = Routes()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_password)

        userAuthentication = UserAuthentication(this)
        userAuthentication.redirectToLogin()
        user = userAuthentication.getUserFromSharedPreferences()

        localSavedData = LocalSavedData(this)
        localSavedData.saveRegistrationStageInSharedPreferences(3)

        progressDialog = ProgressDialog(this)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")

        passwordText = findViewById(R.id.password)
        confirmPassword = findViewById(R.id.confirmPassword)

        createAccountButton = findViewById(R.id.createAccountButton)

        // The comparison is exact string equality, so "abc" and "abc " differ and show the alert,
        // while two empty fields match and go on to the request.
        createAccountButton.setOnClickListener {
            if (passwordText.text.toString() == confirmPassword.text.toString()) {
                // Making the button unclickable before sending keeps further taps from enqueuing
                // duplicate calls until a callback turns it back on.
                createAccountButton.isClickable = false
                progressDialog.show()
                setUserPassword()
            } else {
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setTitle("Error")
                alertBuilder.setMessage("Passwords don't match")
                // Dismissing with OK and cancelling the dialog both show the same toast, so the
                // hint appears however the alert is closed.
                alertBuilder.setNegativeButton("OK") { _, _ ->
                    Toast.makeText(this, "Enter Match Passwords", Toast.LENGTH_LONG).show()
                }
                alertBuilder.setOnCancelListener() {
                    Toast.makeText(this, "Enter Match Passwords", Toast.LENGTH_LONG).show()
                }
                alertBuilder.create().show()
            }
        }

    }

    @SuppressLint("DefaultLocale")
    fun setUserPassword() {
        val url = routes.getSetPassword()
        val json = JSONObject()
        val type = MediaType.parse("application/json")
        val client = OkHttpClient()
        // A JSONException is only printed, and the request is still built from whatever fields
        // were put.
        try {
            json.put("token", user?.token)
            json.put("password", passwordText.text.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val body = RequestBody.create(type, json.toString())
        val request = Request.Builder()
            .url(url).post(body)
            .addHeader("Content-Type", "application/json")
            .build()
        // enqueue returns at once, and OkHttp later calls exactly one of these methods on a
        // background thread.
        client.newCall(request).enqueue(object : Callback {
            // Reached for transport errors with no HTTP reply, so the dialog and button are reset
            // here as well.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@ConfirmPassword, e.message, Toast.LENGTH_LONG).show()
                    createAccountButton.isClickable = true
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body can be read once, so it is kept as a string for both branches.
                val responseBody = response.body()!!.string()
                val gson = Gson()
                // Only status 200 counts as success; any other code, such as 201 or 400, goes to
                // the error branch.
                if (response.code() == 200) {
                    val loggedInUser: User = gson.fromJson(
                        responseBody,
                        User::class.java
                    )
                    // Saved on the background thread before switching to the UI, so the stored
                    // user is already updated when WelcomeUser starts.
                    userAuthentication.saveUserToSharedPreferences(loggedInUser)
                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(this@ConfirmPassword, "User Password Saved", Toast.LENGTH_SHORT).show()
                        val intent = Intent (this@ConfirmPassword, WelcomeUser::class.java)
                        startActivity(intent)
                    }
                } else {
                    runOnUiThread {
                        createAccountButton.isClickable = true
                        progressDialog.dismiss()
                        try {
                            val responseReturned: ServerResponse =
                                gson.fromJson(
                                    responseBody,
                                    ServerResponse::class.java
                                )
                            val alertBuilder = AlertDialog.Builder(this@ConfirmPassword)
                            // With args such as ["too short"], the title is the capitalized
                            // message and each arg becomes a list item; with no args, the
                            // capitalized type is the title and the message is the body.
                            if (responseReturned.args.isNotEmpty()) {
                                alertBuilder.setTitle(responseReturned.message.capitalize())
                                alertBuilder.setItems(responseReturned.args.toTypedArray(), null)
                            } else {
                                alertBuilder.setTitle(responseReturned.type.capitalize())
                                alertBuilder.setMessage(responseReturned.message)
                            }
                            alertBuilder.setNegativeButton("OK") { _, _ ->
                                Toast.makeText(this@ConfirmPassword, "Enter Valid Password", Toast.LENGTH_LONG).show()
                            }
                            alertBuilder.setOnCancelListener {
                                Toast.makeText(this@ConfirmPassword, "Enter Valid Password", Toast.LENGTH_LONG).show()
                            }

                            alertBuilder.create().show()
                        } catch (e: Exception) {
                            Toast.makeText(this@ConfirmPassword, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

}
