/*
 * Holds a points count alongside a list of point transactions, both mutable.
 */
package com.jaldedex.lostprices.models

class UserPointTransaction (
    var points: Int,
    var transactions: List<PointTransaction>
)
