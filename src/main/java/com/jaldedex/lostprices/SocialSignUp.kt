/*
 * Collects the profile details still needed after a social sign-in, then posts them with the
 * stored email to the social sign-up route and opens WelcomeUser on success. onCreate marks
 * registration stage 2, loads the stored user, fills in the name and welcome text, and wires the
 * date, gender and category pickers. The Next button reads the category list from shared
 * preferences, joins its ids and calls registerUserViaSocial. That method sends the JSON body
 * through OkHttp off the main thread, and each view change in the callback is posted back with
 * runOnUiThread. On 200 the returned user replaces the stored one; any other status shows the
 * server's error in a dialog.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.hbb20.CountryCodePicker
import com.jaldedex.lostprices.models.Category
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.LostPrices
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes
import com.jaldedex.lostprices.utils.UtilData
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class SocialSignUp : Activity() {
    lateinit var userAuthentication: UserAuthentication
    lateinit var signUpNextBtn: Button
    lateinit var progressDialog: ProgressDialog
    lateinit var selectGenderBtn: Button
    /**
     * Stays blank unless the gender dialog is used, and that blank value is sent in the request as
     * it is.
     */
    var selectedGender = ""
    val utilData = UtilData()
    private val routes = Routes()
    private lateinit var namesText: EditText
    private lateinit var phoneNumberText: EditText
    private lateinit var countryCodeText: CountryCodePicker
    private lateinit var dateOfBirthText: EditText
    private lateinit var selectCategoryBtn: Button
    private lateinit var user: User
    private lateinit var localSavedData: LocalSavedData
    private lateinit var lostPrices: LostPrices
    /**
     * Assigned only when Next is tapped, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedCategories: List<Category>
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_sign_up)
        /***
        saving the registration stage in sharedPreferences
         ***/
        localSavedData = LocalSavedData(this)
        // Runs on every onCreate, including when the activity is recreated, so stage 2 is written
        // again each time.
        localSavedData.saveRegistrationStageInSharedPreferences(2)
        /**
         * getting a user in from the sharedPreferences
         */
        userAuthentication = UserAuthentication(this)
        // The !! throws NullPointerException if no user is stored, so this screen cannot open
        // without a saved user.
        user = userAuthentication.userFromSharedPreferences!!
        lostPrices = LostPrices(this)

        /**
         * initialise the progress dialog
         */
        progressDialog = ProgressDialog(this)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setMessage("Please Wait...")

        /**
         * get the views
         */
        val welcomeText: TextView = findViewById(R.id.welcomeText)
        welcomeText.text = "Welcome ${user.email}"
        namesText = findViewById(R.id.namesText)
        phoneNumberText = findViewById(R.id.phoneText)
        countryCodeText = findViewById(R.id.phoneCode)
        dateOfBirthText = findViewById(R.id.dateOfBirthText)
        selectGenderBtn = findViewById(R.id.selectGenderBtn)
        selectCategoryBtn = findViewById(R.id.selectCategoryBtn)
        signUpNextBtn = findViewById(R.id.signUpNextBtn)

        /**
         * set the name edit text
         */
        namesText.setText(user.name)

        /**
         * set the phone number edit text
         */
        countryCodeText.registerCarrierNumberEditText(phoneNumberText)

        /**
         * DatePickerDialog Code
         */
        val calendar = Calendar.getInstance()

        //Date picker listener
        val dateListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->

            calendar.set(Calendar.YEAR, year)
            // DatePickerDialog months are zero-based, like Calendar.MONTH, so the value is set as
            // given with no offset.
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            // Choosing 5 March 2001 gives "2001-03-05"; Locale.US keeps the digits and separators
            // the same whatever the device locale.
            val myFormat = "yyyy-MM-dd"
            val dateFormat = SimpleDateFormat(myFormat, Locale.US)
            dateOfBirthText.setText(dateFormat.format(calendar.time))
        }

        //Launching calendar when the date of birth text is clicked
        dateOfBirthText.setOnClickListener {
            // Opens at the shared calendar's fields: today at first, then the last picked date,
            // because the listener changes this same Calendar.
            DatePickerDialog(
                this@SocialSignUp,
                dateListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        /**
         * Get categories list
         */
        lostPrices.getCategories()

        /**
         * select gender button logic
         */
        selectGenderBtn.setOnClickListener {
            val builder = AlertDialog.Builder(this@SocialSignUp)

            builder.setTitle("Select Gender")
            // which is an index into utilData.gender, the same array that supplies the labels, so
            // label and saved value always match.
            builder.setItems(utilData.gender) { _, which ->
                val selectedItem = utilData.gender[which]
                selectGenderBtn.text = selectedItem
                selectedGender = selectedItem
            }

            // create and show the alert dialog
            val dialog = builder.create()
            dialog.show()
        }

        /**
         * select category button logic
         */
        selectCategoryBtn.setOnClickListener {
            val categoriesDialogFragment = CategoriesListDialog()
            // Uses the platform fragmentManager because this class extends Activity.
            categoriesDialogFragment.show(fragmentManager, "categories_list_dialog")
        }

        /**
         * Register the user when they click the next button
         */
        signUpNextBtn.setOnClickListener {
            // Stops repeat taps while a request is running; it is turned back on only after a
            // failure or a non-200 reply and stays off after a success.
            signUpNextBtn.isClickable = false

            selectedCategories = localSavedData.getUserCategoriesInSharedPreferences()
            // Category ids 3 and 7 become "3,7"; an empty stored list sends an empty string.
            val selectedCategoriesString =
                selectedCategories.map { it.id }.joinToString(",")

            progressDialog.show()
            registerUserViaSocial(selectedCategoriesString)
        }
    }
    @SuppressLint("DefaultLocale")
    private fun registerUserViaSocial(categories: String) {
        val registerUserUrl = routes.socialSignUp
        val jsonObject = JSONObject()

        val mediaType: MediaType? = MediaType.parse("application/json")
        // A new client is built for each call; a connect, read or write that takes longer than 30
        // seconds ends in onFailure.
        val client =
            OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS).build()

        try {
            jsonObject.put("name", namesText.text)
            jsonObject.put("email", user.email)
            jsonObject.put("gender", selectedGender)
            jsonObject.put("dob", dateOfBirthText.text)
            jsonObject.put("phone", countryCodeText.fullNumber)
            jsonObject.put("categories", categories)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val requestBody: RequestBody =
            RequestBody.create(mediaType, jsonObject.toString())

        val request: Request = Request.Builder().url(registerUserUrl).post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()

        // enqueue runs the callbacks on an OkHttp worker thread, which is why every view change
        // below goes through runOnUiThread.
        client.newCall(request).enqueue(object :
            Callback {
            // Network errors and timeouts end here: the error text is shown and the button is
            // enabled again so the user can retry.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(this@SocialSignUp, e.message, Toast.LENGTH_LONG).show()
                        progressDialog.dismiss()
                        signUpNextBtn.isClickable = true
                    }

                })
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is read into a string here and used by
                // both branches; the !! throws if the body is null.
                val responseString = response.body()!!.string()
                val gson = Gson()
                if (response.code() == 200) {
                    // This local user hides the activity's field; the server's user is saved to
                    // shared preferences on the worker thread before the UI is touched, while the
                    // field keeps the old value.
                    val user = gson.fromJson(responseString, User::class.java)
                    userAuthentication.saveUserToSharedPreferences(user)

                    runOnUiThread(object : Runnable {
                        override fun run() {
                            progressDialog.dismiss()
                            Toast.makeText(this@SocialSignUp, "User Registered", Toast.LENGTH_SHORT).show()
                            // The activity is not finished, so pressing back from WelcomeUser
                            // returns here with the button still disabled.
                            startActivity(Intent(this@SocialSignUp,
                                WelcomeUser::class.java
                            ))
                        }

                    })
                } else {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            signUpNextBtn.isClickable = true
                            progressDialog.dismiss()

                            try {
                                // Any non-200 body is parsed as ServerResponse. If that fails, an
                                // error toast shows instead of the dialog.
                                val serverResponse = gson.fromJson(responseString, ServerResponse::class.java)

                                val builder = AlertDialog.Builder(this@SocialSignUp)
                                // When args is not empty, the title is message and each arg
                                // becomes a list row; when it is empty, the title is type and
                                // message becomes the dialog body.
                                if (serverResponse.args.isNotEmpty()) {
                                    // capitalize only upper-cases the first character, so "invalid
                                    // data" becomes "Invalid data".
                                    builder.setTitle(serverResponse.message.capitalize())
                                    builder.setItems(
                                        serverResponse.args.toTypedArray(),
                                        null
                                    )
                                } else {
                                    builder.setTitle(serverResponse.type.capitalize())
                                    builder.setMessage(serverResponse.message)
                                }
                                // OK and cancel both show the same toast; the item listener is
                                // null, so tapping an error row does nothing but close the dialog.
                                builder.setNegativeButton(
                                    "OK"
                                ) { dialogInterface, i ->
                                    Toast.makeText(
                                        this@SocialSignUp,
                                        "Enter Valid Data",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                builder.setOnCancelListener {
                                    Toast.makeText(
                                        this@SocialSignUp,
                                        "Enter Valid Data",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                val dialog = builder.create()
                                dialog.show()
                            } catch (e: Exception) {
                                // Also catches failures from parsed fields that Gson left null,
                                // such as args, so the user still sees a message.
                                Toast.makeText(this@SocialSignUp, "An Error Occurred", Toast.LENGTH_LONG).show()
                            }
                        }

                    })
                }
            }

        })

    }
}
