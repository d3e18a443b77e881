/*
 * Shows a modal loading dialog. It inflates the progress_bar layout, optionally sets its title,
 * applies translucent black backgrounds, tints the spinner with the primary color, and then wraps
 * the view in a Dialog themed with CustomProgressBarTheme. The most recently shown dialog is kept
 * in the dialog field so that callers can dismiss it. Reading that field before any show call
 * throws, because it is lateinit.
 */
package qjh.rentme.Dialog

import android.app.Dialog
import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import qjh.rentme.R

class CustomProgressBar {
    /**
     * Each show call overwrites this field, so only the latest dialog can be reached from here.
     */
    lateinit var dialog :Dialog

    fun show(context: Context): Dialog {
        return show(context,null)
    }

    /**
     * A null title keeps whatever text the layout gives cp_title, but the title turns white either
     * way.
     */
    fun show(context: Context, title: CharSequence?):Dialog {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.progress_bar, null)
        if(title != null){
            val tvTitle = v.findViewById<TextView>(R.id.cp_title)
            tvTitle.text = title
        }
        v.findViewById<ConstraintLayout>(R.id.cp_bg_view).setBackgroundColor(Color.parseColor("#60000000"))
        v.findViewById<CardView>(R.id.cp_cardview).setCardBackgroundColor(Color.parseColor("#70000000"))

        val bar = v.findViewById<ProgressBar>(R.id.cp_pbar)
        val progressDrawable = bar.indeterminateDrawable
        setColorFilter(progressDrawable, ResourcesCompat.getColor(context.resources, R.color.colorPrimary,null))
        v.findViewById<TextView>(R.id.cp_title).setTextColor(Color.WHITE)

        dialog = Dialog(context, R.style.CustomProgressBarTheme)
        dialog.setContentView(v)
        dialog.show()
        return dialog
    }

    fun setColorFilter(drawable: Drawable, color: Int) {
        // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload instead.
        // Both use SRC_ATOP, so the color paints over the spinner's pixels and keeps their shape.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){ //Android 10
            drawable.colorFilter =
                    BlendModeColorFilter(color,BlendMode.SRC_ATOP)
        }else{
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }
}
