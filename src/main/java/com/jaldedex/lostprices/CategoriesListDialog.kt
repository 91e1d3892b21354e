/*
 * A dialog that reads the saved categories once, when its view is built, and gives them to
 * CategoriesListAdapter in a vertical list; the close button only dismisses it. setStyle runs in
 * onCreate because a DialogFragment's style must be set before its dialog is created.
 */
package com.jaldedex.lostprices

import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.jaldedex.lostprices.adapters.CategoriesListAdapter
import com.jaldedex.lostprices.providers.LocalSavedData

/**
 * Lists the saved categories with a tick box each; the adapter saves every tick as it changes.
 */
class CategoriesListDialog : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout carries its own title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_categories_list, container, false)
        val categories = LocalSavedData(view.context).getCategoriesFromSharedPreferences()

        val categoriesList = view.findViewById<RecyclerView>(R.id.categoriesList)
        // A RecyclerView lays out no rows without a layout manager; this one stacks the rows
        // vertically.
        categoriesList.layoutManager = LinearLayoutManager(view.context)
        // The adapter gets the list read above, so categories saved elsewhere while the dialog is
        // open appear only once the view is built again.
        categoriesList.adapter = CategoriesListAdapter(categories)

        val closeBtn = view.findViewById<Button>(R.id.closeCategoriesBtn)
        closeBtn.setOnClickListener {
            dismiss()
        }

        return view
    }
}
