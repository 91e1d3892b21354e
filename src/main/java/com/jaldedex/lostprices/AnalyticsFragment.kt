package com.jaldedex.lostprices

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.jaldedex.lostprices.interfaces.NavigateToTabListener
import com.jaldedex.lostprices.providers.UserAuthentication

/**
 * The first tab: the stored user's name and registration details, with buttons that switch to
 * the search tab (1) and the upload tab (2) through the listener MainActivity sets.
 */
class AnalyticsFragment : Fragment() {
    private var navigateToTabListener: NavigateToTabListener? = null

    fun navigateToTab(listener: NavigateToTabListener) {
        navigateToTabListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_analytics, container, false)
        val user = UserAuthentication(requireContext()).getUserFromSharedPreferences()

        // With no stored user both texts stay empty.
        if (user != null) {
            view.findViewById<TextView>(R.id.analyticsUserName).text = user.name
            view.findViewById<TextView>(R.id.analyticsSummary).text =
                "${user.email}\n${user.town}, ${user.country}\nMember since ${user.created_at}"
        }

        view.findViewById<Button>(R.id.searchPricesBtn).setOnClickListener {
            navigateToTabListener?.navigateToTab(1)
        }
        view.findViewById<Button>(R.id.uploadReceiptBtn).setOnClickListener {
            navigateToTabListener?.navigateToTab(2)
        }

        return view
    }
}
