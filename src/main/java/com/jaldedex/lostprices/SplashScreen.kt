/*
 * Shows the splash layout, runs one shared animation on two text views, and after a fixed delay
 * decides which activity to open next. onCreate builds the authentication and saved-data helpers
 * before it posts the delayed runnable on a Handler. onDestroy removes that same runnable so it
 * cannot fire after the activity is gone. When it runs, the runnable reads the login state and the
 * saved registration stage to pick a destination, then finishes the splash so it leaves the back
 * stack.
 */
package com.jaldedex.lostprices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatTextView
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication

class SplashScreen : Activity() {
    /**
     * Delay in milliseconds before the runnable fires, so 5000 means five seconds.
     */
    private var SPLASH_SCREEN_TIME:Long = 5000
    private lateinit var animation : Animation
    private lateinit var lostText:AppCompatTextView
    private lateinit var pricesText:AppCompatTextView
    private lateinit var userAuthentication:UserAuthentication
    private lateinit var  localSavedData: LocalSavedData
    /**
     * Nullable so onDestroy can tell whether onCreate got far enough to create it.
     */
    private var delayHandler: Handler? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // Both helpers must exist before the runnable is posted, because the runnable reads them
        // and lateinit properties throw if read before assignment.
        userAuthentication= UserAuthentication(this)
        localSavedData= LocalSavedData(this)

        lostText=findViewById(R.id.lostText)
        pricesText= findViewById(R.id.pricesText)

        animation= AnimationUtils.loadAnimation(this, R.anim.anim_splash_screen)

        // Both views share one Animation object, so they animate in step.
        lostText.startAnimation(animation)
        pricesText.startAnimation(animation)


        delayHandler= Handler()

        // Handler() with no arguments binds to the current thread's Looper, here the main thread,
        // so the runnable later runs on the UI thread.
        delayHandler!!.postDelayed(runnable,SPLASH_SCREEN_TIME)
    }


    override fun onDestroy() {
        super.onDestroy()
        if(delayHandler != null){
            // Removing the pending runnable keeps it from starting a new activity after the splash
            // is destroyed, for example when the user leaves during the delay.
            delayHandler!!.removeCallbacks(runnable)
        }

    }

    /**
     * A property initializer runs at construction, before onCreate, so this instance already
     * exists when it is posted, and removeCallbacks matches this same object.
     */
    private val runnable = object : Runnable {
        // The isFinishing check below skips all navigation if the activity is already closing.
        override fun run() {
            //Run intent
            if (!isFinishing) {
                // A logged-in user at stage 5 or higher counts as fully registered; for example,
                // stage 5 with no "activity" extra opens MainActivity.
                if (userAuthentication.isLoggedIn() && localSavedData.getRegistrationStageFromSharedPreferences() >= 5) {
                    // The "activity" extra selects the target: "verify" opens VerifyItems and
                    // "points" opens Transactions, while any other value starts nothing.
                    if (intent.hasExtra("activity")) {
                        val activity = intent.getStringExtra("activity")
                        if (activity == "verify"){
                            startActivity(Intent(this@SplashScreen, VerifyItems::class.java))
                        }else if (activity == "points"){
                            startActivity(Intent(this@SplashScreen, Transactions::class.java))
                        }
                    } else {
                        startActivity(Intent(this@SplashScreen,MainActivity::class.java))
                    }

                } else {
                    // This branch is reached when the user is not logged in or the stage is below
                    // 5, and the stage picks the registration step to resume; for example, stage 3
                    // opens ConfirmPassword.
                    when (localSavedData.getRegistrationStageFromSharedPreferences()) {
                        0 -> {
                            startActivity(Intent(this@SplashScreen,LandingChoices::class.java))
                        }
                        1 -> {
                            startActivity(Intent(this@SplashScreen,UserAuthenticationSignUp::class.java))
                        }
                        2 -> {
                            startActivity(Intent(this@SplashScreen,SocialSignUp::class.java))
                        }
                        3 -> {
                            startActivity(Intent(this@SplashScreen,ConfirmPassword::class.java))
                        }
                        4 -> {
                            startActivity(Intent(this@SplashScreen,WelcomeUser::class.java))
                        }

                        else -> {
                            // any other stage opens the main screen
                            startActivity(Intent(this@SplashScreen,MainActivity::class.java))
                        }

                    }

                }
            }

            // This runs on every path, including when nothing was started.
            finish()
        }
    }
}
