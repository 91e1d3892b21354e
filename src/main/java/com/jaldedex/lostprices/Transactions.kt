/*
 * Fetches the stored user's point transactions from the server and shows the remaining points and
 * a list of transactions. onCreate sets up the action bar, reads the saved user, and calls
 * loadTransactions, which sends an authenticated GET through OkHttp asynchronously. OkHttp
 * delivers its callbacks on a background thread, so every view change goes through runOnUiThread.
 * Those changes switch among the progress bar, the error layout and the transactions scroll view.
 * Up navigation is routed to the back press.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.gson.Gson
import com.jaldedex.lostprices.adapters.PointTransactionAdapter
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.models.UserPointTransaction
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.utils.Routes

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion

class Transactions : AppCompatActivity() {

    private val routes: Routes = Routes()

    private lateinit var userAuthentication: UserAuthentication
    private lateinit var user:User

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transactions)

        supportActionBar!!.setHomeButtonEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);
        supportActionBar!!.elevation = 0.0f
        supportActionBar!!.title = "Transaction History"

        userAuthentication = UserAuthentication(this)
        // The !! throws if no user is saved, so this screen needs a stored user before it opens.
        user = userAuthentication.getUserFromSharedPreferences()!!

        // Tints the support library's back arrow white; any exception is swallowed and the default
        // indicator stays.
        try {
            val upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)
            upArrow!!.setColorFilter(
                ContextCompat.getColor(this, R.color.white),
                PorterDuff.Mode.SRC_ATOP
            )
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        } catch (e: Exception) {
        }

        loadTransactions()
    }

    @SuppressLint("SetTextI18n")
    private fun loadTransactions() {
        // The token goes both into this query string and into the Authorization header of the
        // request below.
        val url = "${routes.getUserTransactionPoints()}?token=${user.token}"

        val spec = ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
            .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
            .cipherSuites(
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA
            )
            .build()
        // Thirty-second limits apply to connect, read and write, and a timeout reaches onFailure
        // as an IOException.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val requestBody = MultipartBody.Builder()
            .apply {
                setType(MultipartBody.FORM)
                addFormDataPart("token", user.token)
            }
            .build()

        // A plain GET with no body, whose Authorization header carries the raw token with no
        // scheme prefix.
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", user.token)
            .build()

        // enqueue returns at once; OkHttp runs the call on its own thread and invokes one of the
        // two callbacks there.
        client.newCall(request).enqueue(object : Callback {

            // Covers connection errors, timeouts and cancellation, and shows the exception message
            // in the error layout.
            override fun onFailure(call: Call, e: IOException) {

                runOnUiThread {
                    findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
                    findViewById<ScrollView>(R.id.transactions_view).visibility = View.GONE
                    findViewById<TextView>(R.id.errorDescription).text = e.message
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body here on the background thread, before control
                // switches to the UI thread, and the body can be read only once.
                val responseData = response.body()!!.string()
                val gson = Gson()
                // Only exactly 200 counts as success; for example, a 201 or a 401 takes the error
                // branch.
                if (response.code() == 200) {
                    runOnUiThread(object : Runnable {
                        override fun run() {

                            // The JSON is parsed inside the UI runnable, and its points and
                            // transactions fields feed the label and the adapter; for example,
                            // points 120 shows "120 Points Left".
                            val pointTransaction: UserPointTransaction =
                                gson.fromJson(responseData, UserPointTransaction::class.java)
                            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                            findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.GONE
                            findViewById<ScrollView>(R.id.transactions_view).visibility =
                                View.VISIBLE
                            findViewById<TextView>(R.id.points_left).text =
                                "${pointTransaction.points} Points Left"

                            // The default LinearLayoutManager lays the list out vertically, and it
                            // is set before the adapter is attached.
                            findViewById<RecyclerView>(R.id.transactions_recycler_view).layoutManager =
                                LinearLayoutManager(this@Transactions)
                            findViewById<RecyclerView>(R.id.transactions_recycler_view).adapter =
                                PointTransactionAdapter(pointTransaction.transactions)

                        }

                    })

                } else {
                    // The error layout is shown here, but errorDescription keeps whatever text it
                    // already had.
                    runOnUiThread {
                        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.errorLayout).visibility = View.VISIBLE
                        findViewById<ScrollView>(R.id.transactions_view).visibility = View.GONE
                    }
                    try {
                        val authResponse = gson.fromJson(responseData, ServerResponse::class.java)
                    } catch (exception: Exception) {
                    }


                }


            }
        })


    }

    /**
     * The action bar's up arrow behaves like the back button, and returning true marks the event
     * as handled.
     */
    override fun onSupportNavigateUp(): Boolean {

        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
