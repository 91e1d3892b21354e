/*
 * Shows the signed-in user's name on a settings screen, reading the user that UserAuthentication
 * keeps in shared preferences. The lookup is forced non-null, so opening this screen with no
 * stored user throws. The action-bar up arrow is routed through back navigation.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import com.jaldedex.lostprices.models.User
import com.jaldedex.lostprices.providers.UserAuthentication

class Settings : AppCompatActivity() {
    private lateinit var userAuthentication: UserAuthentication
    private lateinit var user: User

    @SuppressLint("PrivateResource")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.elevation = 0F
        supportActionBar!!.title = "Settings"

        userAuthentication = UserAuthentication(this)
        // The !! throws a NullPointerException if no user was saved.
        user = userAuthentication.getUserFromSharedPreferences()!!

        val user_name_text = findViewById<TextView>(R.id.user_name_text)
        user_name_text.text = user.name

        try {
            // Applies the same white back-arrow tint as the reset screen. Any exception is
            // ignored, and the default arrow is kept.
            val upArrow = ContextCompat.getDrawable(this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material)
            upArrow!!.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
            supportActionBar!!.setHomeAsUpIndicator(upArrow)
        } catch (e: Exception) {

        }

    }

    /**
     * Lets the up arrow close the screen the same way the back button does.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
