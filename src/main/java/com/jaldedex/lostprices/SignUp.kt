/*
 * Runs social sign-up with Google or Facebook and sends the resulting email and name to the
 * backend. Each button first signs out of both providers and shows the progress dialog. Google
 * results come back through onActivityResult and handleSignInResult. Facebook results come back
 * through callbackManager and a Graph request. Both paths end in socialLogin, whose HTTP status
 * picks the next screen or an error dialog, and every path dismisses the dialog.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatButton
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

class SignUp : Activity() {
    /**
     * Request code passed to startActivityForResult for Google sign-in, and matched again in
     * onActivityResult to pick out the Google result.
     */
    private val RC_SIGN_IN = 1
    private val routes = Routes()
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Shown when a social flow starts and dismissed on every success, cancel and error branch, so
     * a missed branch would leave the screen blocked.
     */
    private lateinit var progressDialog: ProgressDialog
    lateinit var  googleSignUpBtn: AppCompatButton
    lateinit var  linkedInSignUpBtn: AppCompatButton
    lateinit var  facebookSignUpBtn: AppCompatButton
    lateinit var  emailSignUpBtn: AppCompatButton
    private lateinit var userAuthentication: UserAuthentication
    /**
     * Receives Facebook login results only because onActivityResult forwards every result to it.
     */
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        userAuthentication = UserAuthentication(this)

        progressDialog = ProgressDialog(this)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")

        googleSignUpBtn = findViewById(R.id.googleSignUpBtn)
        linkedInSignUpBtn = findViewById(R.id.linkedInSignUpBtn)
        facebookSignUpBtn = findViewById(R.id.facebookSignUpBtn)
        emailSignUpBtn = findViewById(R.id.emailSignUpBtn)

        // Configure Google Sign In

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        // The same client both builds the sign-in intent and is signed out before each Google or
        // Facebook attempt.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Callback manager for the Facebook login results
        callbackManager = CallbackManager.Factory.create()

        // Email Sign Up
        emailSignUpBtn.setOnClickListener {
            this.startActivity(Intent(this, EmailSignUp::class.java))
        }

        // Google Sign In
        googleSignUpBtn.setOnClickListener {
            try {
                // Clear Social Authentication State
                mGoogleSignInClient.signOut()
                LoginManager.getInstance().logOut()

                // Start a new Social Mechanism.

                var signInIntent = mGoogleSignInClient.signInIntent
                // The dialog stays up until handleSignInResult fails or socialLogin's callback
                // finishes.
                progressDialog.show()
                startActivityForResult(signInIntent, RC_SIGN_IN)
            } catch (e: Exception) {
            }
        }

        // Facebook Sign In
        val loginButton = findViewById<LoginButton>(R.id.facebook_login_button)
        // The email permission is what lets the Graph request below return an email field.
        loginButton.setReadPermissions(listOf("email", "public_profile"))

        // The custom button drives the SDK LoginButton by performClick, so the outcome arrives in
        // the callback registered below.
        facebookSignUpBtn.setOnClickListener {
            mGoogleSignInClient.signOut()
            LoginManager.getInstance().logOut()
            progressDialog.show()
            findViewById<LoginButton>(R.id.facebook_login_button).performClick()
        }

        // Registered with callbackManager, so these methods fire only after onActivityResult hands
        // the Facebook result to it.
        findViewById<LoginButton>(R.id.facebook_login_button).registerCallback(callbackManager, (object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {

                // The Graph response is delivered to this lambda, which passes name and email on
                // to socialLogin as the "facebook" provider.
                val request = GraphRequest.newMeRequest(
                        loginResult?.accessToken
                ) { jsonObject, _ ->
                    try {
                        // getString throws JSONException when a field is absent, for example a
                        // profile with no email, and that lands in the catch below. If jsonObject
                        // is null, both values are null.
                        val name = jsonObject?.getString("name");
                        val email = jsonObject?.getString("email");
                        socialLogin(email, "facebook", name)
                    } catch (e: JSONException) {
                        runOnUiThread {
                            progressDialog.dismiss()
                            Toast.makeText(this@SignUp, e.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }

                val parameters = Bundle();
                // Only name and email from these fields are used afterwards.
                parameters.putString("fields", "id,name,email,picture.width(200)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled Facebook login only clears the dialog and informs the user, and no
            // backend call is made.
            override fun onCancel() {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@SignUp, "Operation Canceled !!!", Toast.LENGTH_LONG).show()
                }
            }

            override fun onError(exception: FacebookException?) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@SignUp, exception?.message, Toast.LENGTH_LONG).show()
                }
            }

        }))

    }

    /**
     * Every result goes to the Facebook manager first, and only results with request code
     * RC_SIGN_IN are read as Google sign-in.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }
    }

    @SuppressLint("DefaultLocale")
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and the broad
            // catch turns that into a toast.
            val account = completedTask.getResult(ApiException::class.java)
            socialLogin(account?.email, "google", account?.displayName)
        } catch (e: Exception) {
            progressDialog.dismiss()
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
    }

    @SuppressLint("DefaultLocale")
    fun socialLogin(email: String?, social: String?, name: String?) {
        // Posts {"email","social","name"} as JSON to the socialAuth route. With Android's
        // JSONObject, putting a null value leaves that key out of the body.
        val socialAuth = routes.socialAuth;
        val body = JSONObject();
        val MEDIA_TYPE = MediaType.parse("application/json")
        val client = OkHttpClient()

        try {
            body.put("email", email)
            body.put("social", social)
            body.put("name", name)
        } catch (e: JSONException) {
            e.printStackTrace();
        }

        val requestBody = RequestBody.create(MEDIA_TYPE, body.toString())

        val request = Request.Builder()
                .url(socialAuth)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build()

        // OkHttp calls these methods on a background thread, so every UI change is wrapped in
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@SignUp, e.message, Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {

                // The body can be read only once, so it is read here as a string and shared by
                // every status branch below.
                val responseData = response.body()!!.string()
                val gson = Gson()

                // Status 200 and 201 both parse and store the User. 200 then opens MainActivity
                // and 201 opens SocialSignUp, so the code alone decides the next screen.
                if (response.code() == 200) {
                    val user = gson.fromJson(
                            responseData,
                            User::class.java
                    )

                    // This runs on the network thread, before the switch to the UI thread.
                    userAuthentication.saveUserToSharedPreferences(user)

                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(
                                this@SignUp,
                                "User Authenticated",
                                Toast.LENGTH_SHORT
                        ).show()
                        startActivity(Intent(this@SignUp, MainActivity::class.java))
                    }
                } else if (response.code() == 201) {

                    val user = gson.fromJson(
                            responseData,
                            User::class.java
                    )

                    userAuthentication.saveUserToSharedPreferences(user)

                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(
                                this@SignUp,
                                "User Authenticated",
                                Toast.LENGTH_SHORT
                        ).show()
                        startActivity(Intent(this@SignUp, SocialSignUp::class.java))
                    }
                } else {
                    // Any other status is read as a ServerResponse. For example, a response with
                    // non-empty args gets its message as the title and the args as a list, while
                    // empty args gives the type as the title and the message as the body.
                    runOnUiThread {
                        progressDialog.dismiss()
                        try {
                            val serverResponse = gson.fromJson(
                                    responseData,
                                    ServerResponse::class.java
                            )

                            val builder = AlertDialog.Builder(this@SignUp)

                            if (serverResponse.args.isNotEmpty()) {
                                builder.setTitle(serverResponse.message.capitalize())
                                builder.setItems(
                                        serverResponse.args.toTypedArray(),
                                        null
                                )
                            } else {
                                builder.setTitle(serverResponse.type.capitalize())
                                builder.setMessage(serverResponse.message)
                            }

                            // Pressing OK and cancelling the dialog both show the same toast.
                            builder.setNegativeButton("OK") { _: DialogInterface, _: Int ->
                                Toast.makeText(
                                        this@SignUp,
                                        "Enter Valid Data",
                                        Toast.LENGTH_LONG
                                ).show()
                            }

                            builder.setOnCancelListener {
                                Toast.makeText(
                                        this@SignUp,
                                        "Enter Valid Data",
                                        Toast.LENGTH_LONG
                                ).show()
                            }

                            builder.create().show()
                        } catch (ex: Exception) {
                            // Reached when the body is not a valid ServerResponse, for example a
                            // plain-text error page, or when building the dialog throws.
                            Toast.makeText(this@SignUp, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
    }
}
