/*
 * Callback contract that lets a component ask its host to switch to the tab with a given integer
 * index.
 */
package com.jaldedex.lostprices.interfaces

interface NavigateToTabListener {
    fun navigateToTab(tab: Int)
}
