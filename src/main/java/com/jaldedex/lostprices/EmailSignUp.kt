/*
 * Collects a new user's name, email, gender, date of birth, phone number with country code and
 * chosen categories, then posts them as JSON to the email sign-up route. onCreate binds the views,
 * sets up the date picker, the gender dialog and the category dialog, and requests categories. The
 * sign-up button reads the categories stored in LocalSavedData at click time and starts an
 * asynchronous OkHttp call. Its callbacks switch to the UI thread to dismiss the progress dialog.
 * On HTTP 200 the returned user is saved and UserAuthenticationSignUp opens; otherwise an alert
 * built from the server's error is shown.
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

class EmailSignUp : Activity() {

    private val utilData = UtilData()

    /**
     * Holds the last entry picked in the gender dialog; registerUserViaEmail sends whatever it
     * holds, even if nothing was picked.
     */
    private var selectedGender = ""
    private lateinit var lostPrices: LostPrices
    private lateinit var localSavedData: LocalSavedData
    /**
     * Assigned only when the sign-up button is clicked, from the categories saved in shared
     * preferences.
     */
    private lateinit var selectedCategories: List<Category>
    private val routes = Routes()
    private lateinit var userAuthentication: UserAuthentication
    lateinit var namesText: EditText
    lateinit var emailText: EditText
    lateinit var phoneNumberText: EditText
    lateinit var countryCodeText: CountryCodePicker
    lateinit var dateOfBirthText: EditText
    lateinit var selectGenderBtn: Button
    lateinit var selectCategoryBtn: Button
    lateinit var signUpNextBtn: Button
    private lateinit var progressDialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_sign_up)

        lostPrices = LostPrices(this)
        localSavedData = LocalSavedData(this)
        userAuthentication = UserAuthentication(this)

        progressDialog = ProgressDialog(this)
        progressDialog.apply {
            setCanceledOnTouchOutside(false)
            setMessage("Please Wait...")
        }

        namesText = findViewById(R.id.namesText)
        emailText = findViewById(R.id.emailText)
        phoneNumberText = findViewById(R.id.phoneText)
        countryCodeText = findViewById(R.id.phoneCode)
        dateOfBirthText = findViewById(R.id.dateOfBirthText)
        selectGenderBtn = findViewById(R.id.selectGenderBtn)
        selectCategoryBtn = findViewById(R.id.selectCategoryBtn)
        signUpNextBtn = findViewById(R.id.signUpNextBtn)


        // Links the phone field to the picker, so fullNumber later joins the chosen country code
        // with the typed number.
        countryCodeText.registerCarrierNumberEditText(phoneNumberText)


        // One Calendar is shared by the listener and the click handler, so the picker reopens on
        // the last chosen date; it starts at today.
        val myCalendar = Calendar.getInstance()
        val dateListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            // Both the picker's month and Calendar.MONTH are zero-based, so picking 5 March 1990
            // gives monthOfYear 2 and is written as 1990-03-05.
            val myFormat = "yyyy-MM-dd"
            val sdf = SimpleDateFormat(myFormat, Locale.US)
            dateOfBirthText.setText(sdf.format(myCalendar.time))


        }

        dateOfBirthText.setOnClickListener {
            DatePickerDialog(this, dateListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show()
        }


//        getting categories
        lostPrices.getCategories()


        // The index `which` picks from utilData.gender, so the button label and selectedGender
        // always hold the same tapped entry.
        selectGenderBtn.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // Set the dialog title
            builder.setTitle("Select Gender")
                .setItems(utilData.gender){
                        _, which ->
                    selectGenderBtn.text = utilData.gender[which]
                    selectedGender = utilData.gender[which]
                }
            builder.create().show()
        }

        selectCategoryBtn.setOnClickListener {
            val categoryListFragmentDialog = CategoriesListDialog()
            // Shown with the framework android.app fragmentManager, which matches this Activity
            // base class.
            categoryListFragmentDialog.show(fragmentManager, "categories_list_dialog")
        }

        signUpNextBtn.setOnClickListener {
            // Blocks repeat submissions while a request is in flight; only the failure and non-200
            // paths make it clickable again, so it stays disabled after a successful sign-up.
            signUpNextBtn.isClickable = false
            selectedCategories = localSavedData.getUserCategoriesInSharedPreferences()
            // Ids are joined with commas, for example ids 3 and 7 give "3,7"; an empty selection
            // gives an empty string.
            val categories = selectedCategories.map { it.id }.joinToString(separator = ",")
            progressDialog.show()
            registerUserViaEmail(categories)
        }
    }
    @SuppressLint("DefaultLocale")
    private fun registerUserViaEmail(categories: String) {
        val URL = routes.emailSignUp
        val jsonObject = JSONObject()

        // MediaType.parse returns null for a malformed type, hence the nullable declaration.
        val jsonType: MediaType? = MediaType.parse("application/json")
        // A new client is built for every attempt, with 30-second connect, read and write
        // timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
        // Field values are read at the moment of sending, not when they were typed. A
        // JSONException only prints a trace, and the request is still sent with whatever keys were
        // added.
        try {
            jsonObject.put("name", namesText.text)
            jsonObject.put("email", emailText.text)
            jsonObject.put("gender", selectedGender)
            jsonObject.put("dob", dateOfBirthText.text)
            jsonObject.put("phone", countryCodeText.fullNumber)
            jsonObject.put("categories", categories)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val requestBody: RequestBody = RequestBody.create(jsonType, jsonObject.toString())
        val request: Request = Request.Builder()
            .url(URL)
            .post(requestBody)
            .addHeader("Content-Type", "application/json")
            .build()
        // enqueue returns at once. Both callbacks run on an OkHttp background thread, which is why
        // every view or dialog change is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@EmailSignUp, e.message, Toast.LENGTH_LONG).show()
                    signUpNextBtn.isClickable = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, so it is taken as a string before branching and
                // both branches parse that string. The `!!` throws if the body is null.
                val responseString = response.body()!!.string()
                val gson = Gson()
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // goes to the error alert.
                if (response.code() == 200) {
                    val user = gson.fromJson(responseString, User::class.java)
                    // The user is saved on the background thread before the UI work is posted.
                    userAuthentication.saveUserToSharedPreferences(user)
                    runOnUiThread {
                        progressDialog.dismiss()
                        Toast.makeText(this@EmailSignUp,"User Registered", Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@EmailSignUp, UserAuthenticationSignUp::class.java))

                    }

                } else {
                    runOnUiThread {
                        signUpNextBtn.isClickable = true
                        progressDialog.dismiss()
                        try {
                            // Parsing sits inside the try, so a body that is not a valid
                            // ServerResponse falls back to the generic "An Error Occurred" toast.
                            val serverMessage = gson.fromJson(responseString, ServerResponse::class.java)
                            val builder: AlertDialog.Builder = AlertDialog.Builder(this@EmailSignUp)
                            builder.apply {
                                when {
                                    // With args present, the message becomes the title and each
                                    // arg is listed as an item; otherwise the type is the title
                                    // and the message is the body. capitalize upper-cases only the
                                    // first character, which is why the DefaultLocale lint warning
                                    // is suppressed above.
                                    serverMessage.args.isNotEmpty() -> {
                                        setTitle(serverMessage.message.capitalize())
                                        setItems(serverMessage.args.toTypedArray(), null)
                                    }
                                    else -> {
                                        setTitle(serverMessage.type.capitalize())
                                        setMessage(serverMessage.message)
                                    }
                                }
                                // Tapping OK and cancelling the dialog both show the same "Enter
                                // Valid Data" hint.
                                setNegativeButton("OK") { dialog, _ ->
                                    Toast.makeText(this@EmailSignUp, "Enter Valid Data", Toast.LENGTH_LONG).show()
                                }
                                setOnCancelListener {
                                    Toast.makeText(this@EmailSignUp, "Enter Valid Data", Toast.LENGTH_LONG).show()
                                }
                            }
                            builder.create().show()
                        } catch (e: Exception) {
                            Toast.makeText(this@EmailSignUp, "An Error Occurred", Toast.LENGTH_LONG).show()
                        }
                    }

                }
            }

        })

    }
}
