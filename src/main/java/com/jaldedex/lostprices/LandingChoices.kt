/*
 * Entry screen with three routes: each button, found in the activity_landing_choices layout,
 * starts SignUp, Login or TourActivity when tapped, and this screen stays open underneath.
 */
package com.jaldedex.lostprices

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.ImageButton

class LandingChoices : AppCompatActivity() {

    lateinit var  signUpBtn: Button
    lateinit var logInBtn: Button
    lateinit var driveBtn: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_choices)

        // Views must be looked up after setContentView, and the lateinit fields throw if they are
        // read before this point.
        signUpBtn = findViewById(R.id.signUp_btn)

        logInBtn = findViewById(R.id.login_btn)

        driveBtn = findViewById(R.id.driveBtn)

       signUpBtn.setOnClickListener{
           startActivity(Intent(this, SignUp::class.java))
       }

        logInBtn.setOnClickListener{
            startActivity(Intent(this, Login::class.java))
        }

        driveBtn.setOnClickListener{
            startActivity(Intent(this, TourActivity::class.java))
        }
    }
}
