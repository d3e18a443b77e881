// Stand-in for ImageViewZoom (ozaydin.serkan.com.image_zoom_view): a plain ImageView, usable from XML.
package ozaydin.serkan.com.image_zoom_view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class ImageViewZoom @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr)
