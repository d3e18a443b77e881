// Stand-in for StfalconImageViewer's ImageLoader (com.stfalcon.imageviewer.loader): draws one image into a view.
package com.stfalcon.imageviewer.loader

import android.widget.ImageView

fun interface ImageLoader<T> {
    fun loadImage(imageView: ImageView, image: T)
}
