/*
 * Data class holding a category's id, name and timestamp strings, so it gets value-based equality
 * and copy().
 */
package com.jaldedex.lostprices.models

data class Category(var id: Int, var name: String, var created_at: String, var updated_at: String)
