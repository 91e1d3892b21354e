/*
 * Main screen after sign-in. onCreate runs the auth redirect check and reads the stored user, then
 * subscribes push notifications to that user's channel. It may open VerifyItems or Transactions
 * from an "activity" extra, wires the drawer, toolbar and three tabs, builds the Google sign-in
 * client and starts PushNotificationService with the channel. The drawer listener uses
 * userAuthentication and mGoogleSignInClient for logout, so both must be set in onCreate before
 * the user can open the drawer.
 */
package com.jaldedex.lostprices

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.pusher.pushnotifications.PushNotifications
import com.jaldedex.lostprices.adapters.ViewPagerAdapter
import com.jaldedex.lostprices.interfaces.NavigateToTabListener
import com.jaldedex.lostprices.providers.LocalSavedData
import com.jaldedex.lostprices.providers.UserAuthentication
import com.jaldedex.lostprices.services.PushNotificationService

class MainActivity : AppCompatActivity() {
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var toolbar: Toolbar
    private lateinit var navigationView : NavigationView
    /**
     * Assigned near the end of onCreate and read only by the logout branch of the drawer listener.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var localSavedData: LocalSavedData
    private lateinit var userAuthentication: UserAuthentication

    /*
    *
    * The navigation Listener function
    * */
    private val mOnNavigationItemSelectedListener=
            NavigationView.OnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.home -> {
                        startActivity(Intent(this, MainActivity::class.java))
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.about -> {
                        startActivity(Intent(this, About::class.java))
                        return@OnNavigationItemSelectedListener true
                    }

                    R.id.transactions -> {
                        startActivity(Intent(this, Transactions::class.java))
                        return@OnNavigationItemSelectedListener true
                    }
                    R.id.settings -> {
                        startActivity(Intent(this, Settings::class.java))
                        return@OnNavigationItemSelectedListener true
                    }

                    R.id.verify -> {
                        startActivity(Intent(this, VerifyItems::class.java))
                        return@OnNavigationItemSelectedListener true
                    }

                    // Logout clears the stored session, signs out of Google and Facebook, then
                    // opens Login.
                    R.id.logout -> {
                        Toast.makeText(this, "User Logged Out", Toast.LENGTH_LONG).show()
                        userAuthentication.logOutUser()
                        mGoogleSignInClient.signOut()
                        LoginManager.getInstance().logOut()
                        startActivity(Intent(this, Login::class.java))



                        return@OnNavigationItemSelectedListener true
                    }


                }
                // False tells NavigationView the item was not handled.
                false
            }
    /*
    * the life cycle function
    * */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // load the content view
        setContentView(R.layout.activity_main)

        userAuthentication= UserAuthentication(this)
        userAuthentication.redirectToLogin()
        // The user can be null, so every later use reads it through ?. and the header name and
        // push channel may then be null.
        val user= userAuthentication.getUserFromSharedPreferences()

        // Pusher is started before any interest is added; the stored user's channel is the device
        // interest.
        PushNotifications.start(applicationContext, "YOUR_PUSHER_INSTANCE_ID")
        PushNotifications.addDeviceInterest(user?.channel)
        // A launch extra can send the user on: "verify" opens VerifyItems and "points" opens
        // Transactions. Other values are ignored, and this activity still finishes its setup
        // underneath.
        if(intent.hasExtra("activity")){
            val targetActivity = intent.getStringExtra("activity")
            if(targetActivity == "verify")
            {
                startActivity(Intent(this, VerifyItems::class.java))
            }else if(targetActivity == "points"){
                startActivity(Intent(this, Transactions::class.java))
            }

        }


        localSavedData= LocalSavedData(this)
        // Saves the value 8 as the registration stage every time this screen is created.
        localSavedData.saveRegistrationStageInSharedPreferences(8)

        // get the layouts to be used.

        toolbar = findViewById(R.id.toolbar)
        tabLayout= findViewById(R.id.tabs)
        viewPager= findViewById(R.id.viewpager)
        navigationView = findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // The toggle is registered as a drawer listener and synced so its state matches the
        // drawer; no toolbar is passed to it.
        val mDrawerToggle = ActionBarDrawerToggle(this, findViewById(R.id.drawer_layout), R.string.drawer_open, R.string.drawer_close)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(mDrawerToggle)
        mDrawerToggle.syncState()
        toolbar.inflateMenu(R.menu.drawable_menu)
        // Only the R.id.menu item is handled: it opens the drawer from the END edge. Any other
        // item returns false.
        toolbar.setOnMenuItemClickListener{



            when (it.itemId){
                R.id.menu ->{
                    findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.END)
                    true
                }

               else -> false
            }


        }

        // The first header view holds the user_name label, which shows the stored user's name.
        val mHeaderView= navigationView.getHeaderView(0);
        val user_name= mHeaderView.findViewById<TextView>(R.id.user_name)
        user_name.text=user?.name




        // The adapter must be set before setupWithViewPager so the tabs take their titles from it.
        setupViewPager(viewPager)
        tabLayout.setupWithViewPager(viewPager)


        toolbar.title = "LostPrices"

        val  gso= GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build()
        mGoogleSignInClient= GoogleSignIn.getClient(this, gso)
        // The service gets the user's push channel under the "channel" extra.
        val serviceIntent= Intent(this, PushNotificationService::class.java)
       serviceIntent.putExtra("channel", user?.channel)
        startService(serviceIntent)

    }
    /*
     * setup viewpager
    */
    private fun setupViewPager(viewPager: ViewPager){
        // create a ViewPager Adapter
        val adapter:ViewPagerAdapter = ViewPagerAdapter(supportFragmentManager)
        // Tab indices follow the order of adding: 0 is ANALYTICS, 1 is SEARCH and 2 is UPLOAD. The listener
        // lets AnalyticsFragment switch tabs by index.
        val analyticsFragment = AnalyticsFragment()

        // attach the analytics fragment and set an interface to control it.
        analyticsFragment.navigateToTab(object: NavigateToTabListener{
            // Moves the pager passed into setupViewPager; the index should be 0 to 2 to match the
            // three pages added below.
            override fun navigateToTab(tab: Int) {
                viewPager.setCurrentItem(tab);
            }
        })

        adapter.addFragment(analyticsFragment,  "ANALYTICS")

        adapter.addFragment(SearchFragment(), "SEARCH")

        adapter.addFragment(UploadFragment(), "UPLOAD")

        viewPager.adapter = adapter

    }

    /*
    * handle back button
    * */
    override fun onBackPressed(){
        // On the SEARCH tab (index 1), Back shows the search form again and hides the results. On
        // any other tab it returns without calling super, so Back neither closes nor leaves this
        // activity.
        if(viewPager.currentItem == 1){
            findViewById<View>(R.id.search_form).visibility=View.VISIBLE
            findViewById<View>(R.id.search_result).visibility=View.GONE
        }else return
    }



}
