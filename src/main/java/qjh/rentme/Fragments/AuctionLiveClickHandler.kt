/*
 * Opens the live-stream activity in auction mode. It runs only when
 * fragment.checkSelfPermissions() passes and the device reports a camera, and it passes the
 * auction type as the VIDEO_TYPE extra.
 */
package qjh.rentme.Fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import qjh.rentme.Enums.EnumsLivestream
import qjh.rentme.LiveStreaming.CustomActivityLive

class AuctionLiveClickHandler(private val fragment: SettingsFragment) : Function1<View, Unit> {
    override fun invoke(it: View) {
        // If permissions are not granted, the click does nothing and shows no message.
        if (fragment.checkSelfPermissions()) {
            if (this.fragment.myContext.packageManager
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA)
            ) {
                val intent = Intent(this.fragment.myContext, CustomActivityLive::class.java)
                intent.putExtra("VIDEO_TYPE", EnumsLivestream.AUCTION.type)
                fragment.activity?.runOnUiThread(Runnable { fragment.startActivity(intent) })
            } else {
                // This toast is shown only when permissions pass but the device has no camera.
                Toast.makeText(this.fragment.myContext, "Camera required", Toast.LENGTH_LONG).show()
            }
        }
    }
}
