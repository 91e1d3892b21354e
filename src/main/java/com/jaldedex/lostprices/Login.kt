/*
 * Signs a user in by email and password or through Google or Facebook, sends the credentials or
 * the provider's email to the server, saves the returned user and opens the next screen. A click
 * either posts straight from emailLogin or starts a provider flow. The provider result comes back
 * through onActivityResult, which reaches handleSignInResult or the Facebook callback, and both of
 * those call socialLogin. Network replies arrive on OkHttp's background thread, so their UI work
 * is posted with runOnUiThread. Every path shares progressDialog, which is shown when an attempt
 * starts and should be dismissed by whichever callback finishes it.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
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

class Login : Activity() {
    /**
     * Supplies the emailLogin and socialAuth URLs that the two request builders post to.
     */
    private val routes = Routes()

    /**
     * Request code given to startActivityForResult for Google sign-in; onActivityResult compares
     * against this same field, so only results carrying it reach handleSignInResult.
     */
    private val RC_SIGN_IN = 1
    private lateinit var googleBtn: AppCompatButton
    /**
     * Signed out at the start of both the Google and the Facebook flow, so each attempt begins
     * with no cached Google account.
     */
    lateinit var mGoogleSignInClient: GoogleSignInClient;
    /**
     * Forwards activity results to the callback registered on the Facebook LoginButton in
     * onCreate.
     */
    private lateinit var callbackManager: CallbackManager
    private lateinit var facebookBtn: AppCompatButton
    private lateinit var linkedInBtn: AppCompatButton

    /**
     * Persists the User parsed from a successful server reply, in shared preferences according to
     * its method name.
     */
    private lateinit var userAuthentication: UserAuthentication
    private lateinit var progressDialog: ProgressDialog

    private lateinit var forgotPassword: TextView
    private lateinit var createNewAccount: TextView

    private lateinit var emailText: EditText
    private lateinit var passwordText: EditText

    /**
     * Made unclickable when an email login starts, and set clickable again in every callback of
     * both requests.
     */
    private lateinit var loginBtn: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)


        userAuthentication = UserAuthentication(this);
        progressDialog = ProgressDialog(this)
        // Taps outside the dialog do not close it, so it stays up until a callback dismisses it.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")

        facebookBtn = findViewById(R.id.facebookSignUpBtn)
        googleBtn = findViewById(R.id.googleSignUpBtn)
        linkedInBtn = findViewById(R.id.linkedInSignUpBtn)

        emailText = findViewById(R.id.email)
        passwordText = findViewById(R.id.password)
        loginBtn = findViewById(R.id.signUp)
        forgotPassword = findViewById(R.id.forgotPassword)
        createNewAccount = findViewById(R.id.createNewAccount)


        // Adding requestEmail to the default options lets the signed-in account carry an email,
        // which handleSignInResult sends to the server.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);


        // Must be created here, because onActivityResult calls it for every result and an unset
        // lateinit field would throw.
        callbackManager = CallbackManager.Factory.create()

        forgotPassword.setOnClickListener {

            startActivity(Intent(this, ResetPassword::class.java))

        }


        createNewAccount.setOnClickListener {
            startActivity(Intent(this, SignUp::class.java))

        }

        loginBtn.setOnClickListener {
            // Blocks further taps so a second request is not sent while one is still in flight.
            loginBtn.isClickable = false
            progressDialog.show()
            // Field text is sent as typed with no local checks; an empty field still reaches the
            // server, and any rejection comes back as the dialog built in emailLogin.
            emailLogin(emailText.text.toString(), passwordText.text.toString())
        }


        // login with google
        googleBtn.setOnClickListener {
            // Both providers are signed out before the Google chooser opens; the chosen account
            // comes back to onActivityResult under RC_SIGN_IN.
            try {
                mGoogleSignInClient.signOut()
                val signInIntent = mGoogleSignInClient.signInIntent
                LoginManager.getInstance().logOut()

                progressDialog.show()
                startActivityForResult(signInIntent, RC_SIGN_IN)
            } catch (e: Exception) {

            }
        }


        // login with facebook; the visible button forwards its click to the SDK's LoginButton
        findViewById<LoginButton>(R.id.facebook_login_button).setReadPermissions(listOf("email", "public_profile"))
        facebookBtn.setOnClickListener {

            mGoogleSignInClient.signOut()
            LoginManager.getInstance().logOut()
            // Dismissed later by onCancel or onError below, or by socialLogin once the Graph
            // request succeeds.
            progressDialog.show()

            findViewById<LoginButton>(R.id.facebook_login_button).performClick()


        }


        // Runs only after onActivityResult passes the Facebook result through callbackManager.
        findViewById<LoginButton>(R.id.facebook_login_button).registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                // Asks the Graph API for the current user's profile asynchronously; the lambda
                // reads the email and hands it to socialLogin tagged "facebook".
                val request = GraphRequest.newMeRequest(loginResult?.accessToken) { jsonObject, response ->
                    try {
                        // getString throws JSONException when a field is absent, so a profile
                        // without an email ends in the catch below with a toast instead of a
                        // server call.
                        jsonObject?.getString("name")
                        val email: String? = jsonObject?.getString("email")

                        socialLogin(email, "facebook")

                    } catch (e: JSONException) {
                        this@Login.runOnUiThread {
                            progressDialog.dismiss()
                            Toast.makeText(this@Login, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Limits the returned profile to id, name and email.
                val parameters = Bundle()
                parameters.putString("fields", "id,name,email")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                this@Login.runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@Login, "Operation Canceled !!!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onError(exception: FacebookException?) {
                this@Login.runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@Login, exception?.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Every result goes to the Facebook manager first; only results with RC_SIGN_IN are then read
     * as a Google sign-in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.onActivityResult(requestCode, resultCode, data);


        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }


    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; the catch dismisses the
     * dialog and shows the message. A null email is still passed to socialLogin.
     */
    @SuppressLint("DefaultLocale")
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val email: String? = account?.email

            socialLogin(email, "google")


        } catch (e: Exception) {
            progressDialog.dismiss()
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Posts {"email": ..., "password": ...} as JSON on a new OkHttpClient. Only status 200 counts
     * as success: the body is parsed as a User, saved, and MainActivity opens. Any other status,
     * including other 2xx codes, is parsed as a ServerResponse and shown in a dialog.
     */
    @SuppressLint("DefaultLocale")
    private fun emailLogin(email: String, password: String) {
        val url = routes.emailLogin

        val requestBody = JSONObject()
        val mediaType = MediaType.parse("application/json")
        val okHttpClient = OkHttpClient()

        try {
            requestBody.put("email", email)
            requestBody.put("password", password)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        val requestBodyUser = RequestBody.create(mediaType, requestBody.toString())
        val request = Request.Builder()
                .url(url).post(requestBodyUser)
                .addHeader("Content-Type", "application/json")
                .build()


        // Both callbacks run on an OkHttp worker thread, not the main thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                this@Login.runOnUiThread {
                    Toast.makeText(this@Login, e.message, Toast.LENGTH_LONG).show()
                    progressDialog.dismiss()
                    loginBtn.isClickable = true
                }
            }

            override fun onResponse(call: Call, response: Response) {

                // The body can be read only once, so it is kept as a string for whichever parse
                // the status code selects.
                val data = response.body()!!.string()
                val gson = Gson()
                if (response.code() == 200) {

                    loginBtn.isClickable = true

                    val user: User = gson.fromJson(data, User::class.java)
                    userAuthentication.saveUserToSharedPreferences(user)

                    runOnUiThread {
                        Toast.makeText(this@Login, "User Logged In", Toast.LENGTH_SHORT).show()
                        progressDialog.dismiss()
                        startActivity(Intent(this@Login, MainActivity::class.java))
                    }
                } else {
                    runOnUiThread {
                        loginBtn.isClickable = true
                        progressDialog.dismiss()
                        try {
                            val serverResponse: ServerResponse = gson.fromJson(data, ServerResponse::class.java)

                            val builder = AlertDialog.Builder(this@Login)
                            // With args such as ["email is required", "password is too short"],
                            // the title is the message with its first letter upper-cased and the
                            // args become a list. With no args, the title is the capitalized type,
                            // for example "validation" becomes "Validation", and the message is
                            // the body.
                            if (serverResponse.args.isNotEmpty()) {
                                builder.setTitle(serverResponse.message.capitalize())
                                builder.setItems(serverResponse.args.toTypedArray(), null)
                            } else {
                                builder.setTitle(serverResponse.type.capitalize())
                                builder.setMessage(serverResponse.message)
                            }
                            // Pressing OK and cancelling the dialog both end with the same toast.
                            builder.setNegativeButton("OK") { _, _ ->
                                Toast.makeText(this@Login, "Enter Valid Data", Toast.LENGTH_LONG).show()
                            }
                            builder.setOnCancelListener {
                                Toast.makeText(this@Login, "Enter Valid Data", Toast.LENGTH_LONG).show()
                            }
                            val alert = builder.create()
                            alert.show()
                        } catch (e: Exception) {
                            Toast.makeText(this@Login, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }

                }
            }
        })
    }

    /**
     * Called from the Facebook callback and from handleSignInResult with the provider name. If the
     * status is 200, the saved user goes to MainActivity; if it is 201, the saved user goes to
     * SocialSignUp. Every other status gets the same dialog as emailLogin.
     */
    @SuppressLint("DefaultLocale")
    fun socialLogin(email: String?, social: String) {
        val url = routes.socialAuth

        val requestBody = JSONObject()
        val mediaType = MediaType.parse("application/json")
        val okHttpClient = OkHttpClient()

        try {
            // Android's JSONObject.put removes the key when the value is null, so a missing email
            // sends a body containing only "social".
            requestBody.put("email", email)
            requestBody.put("social", social)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        val requestBodyUser = RequestBody.create(mediaType, requestBody.toString())
        val request = Request.Builder()
                .url(url).post(requestBodyUser)
                .addHeader("Content-Type", "application/json")
                .build()


        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                this@Login.runOnUiThread {
                    Toast.makeText(this@Login, e.message, Toast.LENGTH_LONG).show()
                    loginBtn.isClickable = true
                    progressDialog.dismiss()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                val data = response.body()!!.string()
                val gson = Gson()
                // Both 200 and 201 save the returned user; they differ only in which screen opens
                // next.
                if (response.code() == 200) {
                    loginBtn.isClickable = true
                    val user: User = gson.fromJson(data, User::class.java)
                    userAuthentication.saveUserToSharedPreferences(user)

                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(this@Login, "User Authenticated", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@Login, MainActivity::class.java))
                    }
                } else if (response.code() == 201) {
                    loginBtn.isClickable = true
                    val user: User = gson.fromJson(data, User::class.java)
                    userAuthentication.saveUserToSharedPreferences(user)

                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(this@Login, "User Authenticated", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@Login, SocialSignUp::class.java))
                    }
                } else {
                    // Same error dialog logic as in emailLogin: args become a list under the
                    // message, otherwise type and message are shown.
                    runOnUiThread {
                        loginBtn.isClickable = true
                        progressDialog.dismiss()
                        try {
                            val serverResponse: ServerResponse = gson.fromJson(data, ServerResponse::class.java)

                            val builder = AlertDialog.Builder(this@Login)
                            if (serverResponse.args.isNotEmpty()) {
                                builder.setTitle(serverResponse.message.capitalize())
                                builder.setItems(serverResponse.args.toTypedArray(), null)
                            } else {
                                builder.setTitle(serverResponse.type.capitalize())
                                builder.setMessage(serverResponse.message)
                            }
                            builder.setNegativeButton("OK") { _, _ ->
                                Toast.makeText(this@Login, "Enter Valid Data", Toast.LENGTH_LONG).show()
                            }
                            builder.setOnCancelListener {
                                Toast.makeText(this@Login, "Enter Valid Data", Toast.LENGTH_LONG).show()
                            }
                            val alert = builder.create()
                            alert.show()
                        } catch (e: Exception) {
                            Toast.makeText(this@Login, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }

}
