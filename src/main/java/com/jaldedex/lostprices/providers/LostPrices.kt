/*
 * Fetches the category list asynchronously with OkHttp and stores the raw JSON through
 * LocalSavedData. Because getCategories enqueues the request, its callbacks run on an OkHttp
 * worker thread. Both the failure toast and the save followed by the success toast are posted back
 * to the Activity's UI thread. The constructor casts the context to Activity, so any other kind of
 * context fails when the object is built.
 */
package com.jaldedex.lostprices.providers

import android.app.Activity
import android.content.Context
import android.widget.Toast

import com.jaldedex.lostprices.utils.Routes

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class LostPrices(context: Context) {

    private val client = OkHttpClient()
    /**
     * Replaced on every getCategories call, and left unset until the first call.
     */
    private lateinit var request: Request
    private val routes = Routes()
    var context: Context
    private val activity: Activity
    internal val localSavedData: LocalSavedData

    fun getActivity(): Activity {
        return activity
    }

    init {
        this.context = context
        activity = context as Activity
        localSavedData = LocalSavedData(context)

    }


    fun getCategories(){
        val categoriesUrl: String = routes.getCategories
        request = Request.Builder().url(categoriesUrl).build()
        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call?, e: IOException?) {
                activity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(context, e?.message, Toast.LENGTH_SHORT).show()
                    }

                })
            }

            override fun onResponse(call: Call?, response: Response?) {

                // A null or non-200 response is ignored (its body closed), and previously saved
                // categories stay unchanged.
                if(response?.code()==200){

                    // The body is read on the callback's thread before posting to the UI thread,
                    // because a response body can be consumed only once.
                    val data = response.body()!!.string();

                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            localSavedData.saveCategoriesToSharedPreferences(data)
                            Toast.makeText(context, "Categories Fetched !!!", Toast.LENGTH_LONG).show()
                        }

                    })

                } else {
                    response?.body()?.close()
                }

            }

        })

    }


}
