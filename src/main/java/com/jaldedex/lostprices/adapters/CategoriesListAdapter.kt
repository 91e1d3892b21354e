/*
 * Shows each category as a checkable row whose check state mirrors the user's saved category
 * selection. Each bind reads the saved selection to pre-check the row, then attaches a listener
 * that writes every toggle back to storage and re-reads the stored list.
 */
package com.jaldedex.lostprices.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.jaldedex.lostprices.R
import com.jaldedex.lostprices.models.Category
import com.jaldedex.lostprices.providers.LocalSavedData

import kotlinx.android.synthetic.main.category_list_item.view.*

class CategoriesListAdapter(private val categories: List<Category>): RecyclerView.Adapter<CategoryViewHolder>() {

    // Both fields are rebuilt on every bind and shared by all rows, so they hold the state of the
    // row bound or toggled last.
    private lateinit var localSavedData: LocalSavedData
    private lateinit var userCategories: List<Category>
    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {

        val category = categories[position]
        localSavedData = LocalSavedData(holder.view.context)
        holder.view.categoryName.text = category.name
        // The tag keeps the category id on the checkbox itself.
        holder.view.categoryName.tag = category.id
        userCategories = localSavedData.getUserCategoriesInSharedPreferences()
        // Pre-check the box when the category is already among the saved user categories
        if (userCategories.map { it.id }.contains(category.id)) holder.view.categoryName.isChecked = true
        // The listener is attached only after the pre-check, so restoring a saved check does not
        // fire it and re-save the category.
        holder.view.categoryName.setOnCheckedChangeListener { buttonView, isChecked ->
            localSavedData.saveUserCategoriesInSharedPreferences(category, isChecked && buttonView.isChecked)
            // Re-read after each save so the field matches what was just stored.
            userCategories = localSavedData.getUserCategoriesInSharedPreferences()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.category_list_item, parent, false)
        return CategoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return categories.count()
    }
}
