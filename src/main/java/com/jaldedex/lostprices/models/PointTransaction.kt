/*
 * Plain holder for one points entry: amount, sign string, reference with its id, and creation
 * time.
 */
package com.jaldedex.lostprices.models

class PointTransaction(var id: Int, var points: Int, var sign: String, var reference: String, var reference_id: Int,var created_at:String)
