/*
 * Opens the live-stream activity with the SIAM_DIU video type, once
 * fragment.checkSelfPermissions() passes and the device reports a camera.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.LiveStreaming.CustomActivityLive

class SiamDiuLiveClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        if (fragment.checkSelfPermissions()) {
            if (this.fragment.myContext.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA)
            ) {
                val intent = Intent(this.fragment.myContext, CustomActivityLive::class.java)
                intent.putExtra("VIDEO_TYPE", EnumsLivestream.SIAM_DIU.type)
                fragment.activity?.runOnUiThread(Runnable { fragment.startActivity(intent) })
            }
        } else {
            Toast.makeText(this.fragment.myContext, "Camera required", Toast.LENGTH_LONG).show()
        }
    }
}
