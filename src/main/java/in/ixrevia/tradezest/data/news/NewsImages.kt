package `in`.ixrevia.tradezest.data.news

import android.content.Context
import coil.ImageLoader

/** The app's shared Coil image loader, used for the news images. */
object NewsImages {
    fun imageLoader(context: Context): ImageLoader = ImageLoader.Builder(context.applicationContext)
        .crossfade(true)
        .build()
}
