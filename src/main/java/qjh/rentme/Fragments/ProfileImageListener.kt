/*
 * Glide callback for the settings profile picture. On failure it clears the avatar and shows the
 * first letter of the stored profile name over a colour picked from that letter. On success it
 * shows the image and makes the profile area open a full-screen viewer of the same URL. Both
 * methods return false, so Glide still applies its own handling to the target.
 */
package qjh.rentme.Fragments

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.stfalcon.imageviewer.StfalconImageViewer
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.Utility.PreferencesUtility
import qjh.rentme.Utility.Utility

class ProfileImageListener(private val imageUrl:String, private val fragment:SettingsFragment):RequestListener<Drawable>{
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.imgb_avatar_wrap.setImageDrawable(null)
        PreferencesUtility.profile_name?.let {
            fragment.settings_profile_image_label.visibility = View.VISIBLE
            // For a stored name "anna", the label shows "A".
            fragment.settings_profile_image_label.text = it[0].toString().toUpperCase()
            // The colour comes from the original character, not the upper-cased one.
            fragment.default_imgb_avatar_wrap.setCircleBackgroundColorResource(Utility.getDefaultProfileImageColor(it[0]))
        }
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.imgb_avatar_wrap.setImageDrawable(resource)
        // The viewer click handler is installed only here, so a failed load never sets it.
        fragment.settings_form_profile_image_layout.setSafeOnClickListener {
            StfalconImageViewer.Builder<String>(
                fragment.context,
                listOf(imageUrl)
            ) { view, image ->
                Glide.with(fragment).load(image).into(view)
            }.show()
        }
        return false
    }
}
