/*
 * Application class that sets up crash reporting and the split check: ACRA, configured by the
 * annotations, posts crash reports as key-value lists over HTTP and shows a long toast.
 */
package com.jaldedex.lostprices

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import android.widget.Toast
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory
import org.acra.ACRA
import org.acra.annotation.AcraCore
import org.acra.annotation.AcraHttpSender
import org.acra.annotation.AcraToast
import org.acra.data.StringFormat
import org.acra.sender.HttpSender

@AcraCore(buildConfigClass = BuildConfig::class,
        reportFormat = StringFormat.KEY_VALUE_LIST)
@AcraHttpSender(httpMethod = HttpSender.Method.POST, uri = "https://crash-reports.example/api/v1/crash/report")
@AcraToast(resText = R.string.acra_toast_text, length = Toast.LENGTH_LONG)
class LostPricesApp : Application() {

    /**
     * MultiDex is installed before ACRA.init so that classes in secondary dex files can be loaded,
     * and ACRA starts before onCreate so it catches crashes later in startup.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        ACRA.init(this)
    }


    override fun onCreate() {
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            // Skip app initialization.
            return;
        }
        super.onCreate()
    }

}
