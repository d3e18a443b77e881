// Stand-in for the Kotlin Android Extensions synthetic accessors of layout fragment_audience, View extensions (the plugin cannot run here).
package kotlinx.android.synthetic.main.fragment_audience.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import qjh.rentme.R

val View.audience_recycle_view: RecyclerView get() = findViewById(R.id.audience_recycle_view)
