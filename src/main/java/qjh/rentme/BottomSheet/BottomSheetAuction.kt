/*
 * Bottom sheet with two options that reports AUCTION or SIAMDIU to its host and then dismisses
 * itself. The host context is captured as the listener in onAttach, held through a WeakReference,
 * and released in onDestroy. A host that does not implement AuctionBottomSheetListener makes
 * attaching fail.
 */
package qjh.rentme.BottomSheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.lang.ref.WeakReference
import qjh.rentme.Extensions.setSafeOnClickListener
import qjh.rentme.R

class BottomSheetAuction : BottomSheetDialogFragment() {
    /**
     * Null before onAttach and after onDestroy; clicks then only dismiss the sheet.
     */
    private var mBottomSheetListener : WeakReference<AuctionBottomSheetListener>? = null

    override fun onDestroy() {
        super.onDestroy()
        mBottomSheetListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rethrows the cast failure with the context's string as its message, so the log names the
        // host that lacks the interface.
        try {
            mBottomSheetListener = WeakReference(context as AuctionBottomSheetListener)
        }
        catch (e : ClassCastException) { throw ClassCastException(context.toString()) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_bottom_sheet_concept, container, false)
        v.findViewById<TextView>(R.id.btm_auction).apply {
            setSafeOnClickListener {
                // Two null checks: the reference may be unset, and its target may already have
                // been collected.
                mBottomSheetListener?.let { listener -> listener.get()?.onAuctionClick(AUCTION) }
                this@BottomSheetAuction.dismiss()
            }
        }
        v.findViewById<TextView>(R.id.btm_siamdiu).apply {
            setSafeOnClickListener {
                mBottomSheetListener?.let { listener -> listener.get()?.onAuctionClick(SIAMDIU) }
                this@BottomSheetAuction.dismiss()
            }
        }
        return v
    }

    interface AuctionBottomSheetListener { fun onAuctionClick(index : Int) }
    companion object {
        /**
         * Codes passed to onAuctionClick: 0 for the first option, 1 for the second. SIAMDIU can be
         * read from outside, but only the companion can assign it.
         */
        val AUCTION = 0
        var SIAMDIU = 1
            private set
    }
}
