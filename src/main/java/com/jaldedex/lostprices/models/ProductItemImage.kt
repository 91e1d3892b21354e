/*
 * Wraps one image string so that a product can hold a default image and a list of images.
 */
package com.jaldedex.lostprices.models

class ProductItemImage (val image: String)
