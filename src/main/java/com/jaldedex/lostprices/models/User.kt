/*
 * Mutable holder for one user's profile, location, token and categories.
 */
package com.jaldedex.lostprices.models

/**
 * Only image is nullable; is_authenticated is typed Any, so readers must check its runtime type.
 */
class User(
    var id: Int,
    var name: String,
    var email: String,
    var gender: String,
    var dob: String,
    var phone: String,
    var country: String,
    var town: String,
    var address: String,
    var longitude: String,
    var latitude: String,
    var is_authenticated: Any,
    var token: String,
    var channel: String,
    var image: String?,
    var created_at: String,
    var updated_at: String,
    var categories: List<Category>
)
