/*
 * Bottom sheet offering two choices. Each choice reports its index to the host activity's
 * CollectRewardsBottomSheetListener and then closes the sheet.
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

import qjh.rentme.R

class BottomSheetRewards : BottomSheetDialogFragment() {

    private var mBottomSheetListener: WeakReference<CollectRewardsBottomSheetListener>? = null

    companion object {
        /**
         * These are the option indices passed to onOptionClick: 0 for pay now and 1 for bank
         * transfer. Only this class can reassign BANK_TRANSFER.
         */
        val PAY_NOW = 0
        var BANK_TRANSFER = 1
            private set
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(R.layout.fragment_bottom_sheet_collect_rewards, container, false)

        view.findViewById<TextView>(R.id.btm_bank_transfer).setOnClickListener {
            // If the weak reference has been cleared, the sheet still closes, but no option is
            // reported.
            mBottomSheetListener?.get()?.onOptionClick(BANK_TRANSFER)
            dismiss()
        }
        view.findViewById<TextView>(R.id.btm_pay_now).setOnClickListener {
            mBottomSheetListener?.get()?.onOptionClick(PAY_NOW)
            dismiss()
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host must implement CollectRewardsBottomSheetListener; otherwise attaching
            // throws, with the context's text as the message.
            mBottomSheetListener = WeakReference(context as CollectRewardsBottomSheetListener)
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString())
        }
    }

    interface CollectRewardsBottomSheetListener {
        fun onOptionClick(index: Int)
    }

}
