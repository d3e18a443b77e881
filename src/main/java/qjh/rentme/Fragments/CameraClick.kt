/*
 * Handles a click by opening the custom live-stream activity, but only when the fragment's
 * permission check passes and the device reports a camera. If the permission check fails, nothing
 * happens.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.LiveStreaming.CustomActivityLive

class CameraClick(private val fragment: SettingsFragment): (View)->Unit{
    override fun invoke(it: View) {
        if (fragment.checkSelfPermissions()) {
            // The == true test treats a null context or package manager as no camera, so the toast
            // branch runs in that case.
            if (fragment.myContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == true) {

                val intent = Intent(fragment.myContext, CustomActivityLive::class.java)
                intent.putExtra("VIDEO_TYPE", EnumsLivestream.CUSTOM.type)
                fragment.activity?.apply {
                    runOnUiThread { fragment.startActivity(intent) }
                }
            } else {
                Toast.makeText(fragment.myContext, "Camera required", Toast.LENGTH_LONG).show()
            }
        }
    }
}
