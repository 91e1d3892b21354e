/*
 * Immutable provider record; its coordinates are strings, and only categories and type may be
 * null.
 */
package com.jaldedex.lostprices.models

class ServiceProvider(
    val id: Int,
    val name: String,
    val country: String,
    val town: String,
    val region: String,
    val address: String,
    val categories: String?,
    val type: String?,
    val latitude: String,
    val longitude: String
)
