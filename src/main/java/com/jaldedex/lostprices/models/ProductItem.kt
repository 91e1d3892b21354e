/*
 * Read-only product record in which every field except id and name is nullable, including the
 * image list.
 */
package com.jaldedex.lostprices.models

class ProductItem (val id: Int,val name: String,val weight: Int?,val weightMeasurement: String?,val brand: String?,val description: String?, val defaultImage: ProductItemImage?,val images: List<ProductItemImage>?)
