/*
 * Sends the email typed on the reset screen to the server as a JSON POST and reports the server's
 * reply. A button press shows a progress dialog and makes the button unclickable. OkHttp then runs
 * the call off the main thread, and both callbacks use runOnUiThread before they touch any view.
 * The reply body is parsed with Gson into ServerResponse: a "success" type gives a toast, and any
 * other type opens an alert. The failure path, both reply branches and the parse-error catch each
 * make the button clickable again.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.google.gson.Gson
import com.jaldedex.lostprices.models.ServerResponse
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

class ResetPassword: AppCompatActivity() {
    /**
     * Supplies the endpoint URL that sendResetPasswordLink posts to.
     */
    private val routes = Routes()
    /**
     * Set up in onCreate, which also installs the only click listener, so it is always initialised
     * before sendResetPasswordLink uses it.
     */
    private lateinit var progressDialog: ProgressDialog

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.elevation = 0F
        supportActionBar!!.title = ""
        progressDialog = ProgressDialog(this)
        // Tapping outside cannot close the dialog, so the user waits for a reply or failure.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")
        // Tints the back arrow white. Any exception while loading or tinting it is swallowed, and
        // the default indicator stays.
        try {
            val upArrow = ContextCompat.getDrawable(this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material)
            upArrow!!.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        } catch (e: Exception) {
        }

        findViewById<Button>(R.id.resetPasswordBtn).setOnClickListener { sendResetPasswordLink() }
    }

    @SuppressLint("DefaultLocale")
    private fun sendResetPasswordLink() {
        progressDialog.show()
        val resetPasswordBtn = findViewById<Button>(R.id.resetPasswordBtn)
        // Blocks repeat taps while a request is pending. Each callback path below sets this back
        // to true.
        resetPasswordBtn.isClickable = false
        val url = routes.resetPassword
        val postData = JSONObject()
        val JSON = MediaType.parse("application/json")

        val client = OkHttpClient()

        try {
            val email = findViewById<EditText>(R.id.resetPasswordEmail)
            // Stored under the key "email". A JSONException is only logged, and the request is
            // still sent with whatever postData holds.
            postData.put("email", email.text)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val body = RequestBody.create(JSON, postData.toString())

        client.newCall(Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()).enqueue(object : Callback {
            // Network failures show the exception's message. The work is wrapped in runOnUiThread
            // because OkHttp calls back on a background thread.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@ResetPassword, e.message, Toast.LENGTH_LONG).show()
                    progressDialog.dismiss()
                    val resetPasswordBtn = findViewById<Button>(R.id.resetPasswordBtn)
                    resetPasswordBtn.isClickable = true
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the callback thread, before switching to the UI thread.
                val responseBody = response.body()!!.string()
                val gson = Gson()
                runOnUiThread {
                    try {
                        progressDialog.dismiss()
                        // A malformed body makes this throw, and the catch below shows a generic
                        // error instead.
                        val server_response = gson.fromJson(responseBody, ServerResponse::class.java)
                        val builder = AlertDialog.Builder(this@ResetPassword)

                        // The type is lower-cased first, so "Success" and "SUCCESS" also take this
                        // branch.
                        if (server_response.type.toLowerCase() == "success") {
                            val resetPasswordBtn = findViewById<Button>(R.id.resetPasswordBtn)
                            resetPasswordBtn.isClickable = true
                            Toast.makeText(this@ResetPassword, server_response.message, Toast.LENGTH_LONG).show()
                        } else {
                            val resetPasswordBtn = findViewById<Button>(R.id.resetPasswordBtn)
                            resetPasswordBtn.isClickable = true

                            // Setting Dialog Title
                            if (server_response.args.isNotEmpty()) {
                                builder.setTitle(server_response.message.capitalize())
                                builder.setItems(server_response.args.toTypedArray(), null)
                            } else {
                                builder.setTitle(server_response.type.capitalize())

                                // Setting Dialog Message
                                builder.setMessage(server_response.message)
                            }
                            // Setting OK Button
                            builder.setNegativeButton("OK") { _,  _ ->
                                Toast.makeText(this@ResetPassword, "Enter Valid Code", Toast.LENGTH_LONG).show()
                            }
                            // Setting On cancel listener of the dialog
                            builder.setOnCancelListener { Toast.makeText(this@ResetPassword, "Enter Valid Code", Toast.LENGTH_LONG).show() }

                            val alertDialog = builder.create()
                            alertDialog.show()
                        }
                    } catch (e: Exception) {
                        // Restores the same state as the failure path, so an unexpected reply does
                        // not leave the button disabled.
                        progressDialog.dismiss()
                        val resetPasswordBtn = findViewById<Button>(R.id.resetPasswordBtn)
                        resetPasswordBtn.isClickable = true
                        Toast.makeText(this@ResetPassword, "An Error Occurred", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })



    }

    /**
     * Makes the action-bar up arrow behave like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
