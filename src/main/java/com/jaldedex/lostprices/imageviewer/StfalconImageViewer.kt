/*
 * Builds a full-screen black dialog around a ViewPager. The pager's adapter creates one FIT_CENTER
 * ImageView per page on demand and removes it when the pager drops that page, so only the pages
 * the pager keeps hold views. The caller's loader fills each new view with its image. The builder
 * keeps no state beyond its constructor arguments, and each show builds a new pager and dialog.
 */
package com.jaldedex.lostprices.imageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

/**
 * A full-screen dialog paging through images, one ImageView each, filled by the caller's loader.
 */
class StfalconImageViewer {

    class Builder<T>(
        private val context: Context?,
        private val images: List<T>?,
        private val imageLoader: (ImageView, T) -> Unit
    ) {
        /**
         * Does nothing without a context or images.
         */
        fun show(animate: Boolean) {
            val context = context ?: return
            val images = images ?: return

            val pager = ViewPager(context)
            pager.setBackgroundColor(Color.BLACK)
            pager.adapter = object : PagerAdapter() {
                override fun getCount(): Int = images.size

                // instantiateItem returns the view itself as the page key, so comparing the view
                // with the key is enough to match them.
                override fun isViewFromObject(view: View, item: Any): Boolean = view == item

                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val imageView = ImageView(container.context)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    // The loader runs on every instantiation, so a page that scrolls back into
                    // range is loaded again.
                    imageLoader(imageView, images[position])
                    container.addView(imageView)
                    return imageView
                }

                override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                    container.removeView(item as View)
                }
            }

            val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            dialog.setContentView(pager)
            if (animate) {
                dialog.window?.setWindowAnimations(android.R.style.Animation_Dialog)
            }
            dialog.show()
        }
    }
}
