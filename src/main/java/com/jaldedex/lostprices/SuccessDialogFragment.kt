/*
 * Shows a message dialog that the user can close only with its button, taking the text from the
 * "message" argument and using a transparent theme.
 */
package com.jaldedex.lostprices

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

class SuccessDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that back presses and outside touches cannot dismiss the
        // dialog.
        isCancelable = false
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.success_dialog, container, false)

        val successMessage = v.findViewById<TextView>(R.id.successMessage)
        // If there are no arguments or no "message" key, the text is set to null and the view
        // shows nothing.
        successMessage.text = arguments?.getString("message")

        val closeDialog: Button = v.findViewById(R.id.closeDialog)

        closeDialog.setOnClickListener {
            dialog!!.dismiss()
        }

        return v
    }
    override fun getTheme(): Int {
        return R.style.TransparentDialog
    }
}
