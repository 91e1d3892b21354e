/*
 * Runs a blocking OkHttp GET on the upload-receipt route on a background thread and parses the
 * JSON body into a ServerResponse with Gson. If the call or the parsing throws, the error message
 * is shown as a long toast on the UI thread, and the task returns null.
 */
package com.jaldedex.lostprices.providers

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.widget.Toast

import com.google.gson.Gson
import com.jaldedex.lostprices.models.ServerResponse
import com.jaldedex.lostprices.utils.Routes

import okhttp3.OkHttpClient
import okhttp3.Request

@SuppressLint("StaticFieldLeak")
class APIUploadReceipt(val context: Context):AsyncTask<Void, Void, ServerResponse?>() {

    private val routes = Routes()
    private val gson =Gson()


    override fun doInBackground(vararg params: Void?): ServerResponse? {

        val uploadReceiptRoute = routes.uploadReceipt
        val client = OkHttpClient()
        var serverResponse:ServerResponse

        val request = Request.Builder().url(uploadReceiptRoute).get().build()
        try{
            serverResponse = gson.fromJson(client.newCall(request).execute().body()!!.string(), ServerResponse::class.java)

        }catch(e:Exception) {


            (context as Activity).runOnUiThread(object : Runnable {
                override fun run() {
                    Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
                }

            })
            // Null is the task's only failure result, and the user has already seen the error
            // message by this point.
            return null

        }
        return serverResponse
    }



}
