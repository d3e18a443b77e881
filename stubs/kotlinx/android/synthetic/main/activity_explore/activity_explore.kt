// Stand-in for the Kotlin Android Extensions synthetic accessors of layout activity_explore (the plugin cannot run here).
package kotlinx.android.synthetic.main.activity_explore

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import qjh.rentme.R

/**
 * Not cached, unlike the plugin's.
 */
val Activity.mRecyclerView: RecyclerView get() = findViewById(R.id.mRecyclerView)
val Activity.empty_animation: LottieAnimationView get() = findViewById(R.id.empty_animation)
