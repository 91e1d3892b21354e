/*
 * Shows a two-page carousel tour with buttons that lead to Login and SignUp. The carousel asks the
 * listener for each page's view by position and inflates one of two layouts.
 */
package com.jaldedex.lostprices

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button

import com.synnapps.carouselview.CarouselView
import com.synnapps.carouselview.ViewListener

class TourActivity : AppCompatActivity() {

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour)

        var carouselView: CarouselView = findViewById(R.id.carouselView)
        // With a count of 2, the positions are 0 and 1: position 0 gets the first layout and any
        // other position gets the second.
        carouselView.pageCount = 2
        carouselView.setViewListener(object : ViewListener {
            override fun setViewForPosition(position: Int): View {
                val customView: View
                if (position==0){
                     // Inflating with a null parent lets the carousel attach the view itself, and
                     // the InflateParams lint warning for this is suppressed above.
                     customView = layoutInflater.inflate(R.layout.tour_view_one, null)

                }else{
                     customView = layoutInflater.inflate(R.layout.tour_view_two, null)
                }

                return customView
            }
        })

        // Neither button finishes this activity, so pressing back returns to the tour.
        findViewById<Button>(R.id.logInBtn).setOnClickListener {
            startActivity(Intent(this,Login::class.java))
        }

        findViewById<Button>(R.id.signUpBtn).setOnClickListener {
            startActivity(Intent(this,SignUp::class.java))
        }


    }
}
