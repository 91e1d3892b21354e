/*
 * onCreate fills the layout's two text views from the package manager's label and installed
 * version name, and onSupportNavigateUp turns the action bar's up arrow into a back press.
 */
package com.jaldedex.lostprices

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

/**
 * Shows the app's name and version, with an up arrow back to the previous screen.
 */
class About : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "About"

        findViewById<TextView>(R.id.appNameText).text = applicationInfo.loadLabel(packageManager)
        // Flags 0 ask for no extra package details, and versionName comes from this installed
        // package's manifest.
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.appVersionText).text = "Version $versionName"
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true marks the up tap as handled, so the back press alone leaves the screen.
        onBackPressed()
        return true
    }
}
