/*
 * Collects the code step of the forgot-password flow and passes it to the listener given to the
 * constructor. Each proceed tap first clears the previous error. Empty input gets an error message
 * on the field; any other input goes to onCodeSubmitted.
 */
package com.ixvaza.firehousescheduler.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.ixvaza.firehousescheduler.R

/**
 * The listener is a constructor argument rather than a fragment argument. An instance made through
 * the generated no-argument constructor has a null listener, and proceed taps then only validate.
 */
class ForgotPasswordCodeFragment(val interactionListener: InteractionListener? = null) : Fragment() {

    interface InteractionListener {
        fun onCodeSubmitted(code: String)
    }

    private lateinit var codeEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootLayout = inflater.inflate(R.layout.fragment_forgot_password_code, container, false)

        codeEditText = rootLayout.findViewById(R.id.codeEditText)

        rootLayout.findViewById<View>(R.id.proceedButton).setOnClickListener {
            clearErrors()

            // The text is not trimmed, so a code made only of spaces passes the empty check.
            val code = codeEditText.text.toString()
            if (code.isEmpty()) {
                codeEditText.error = "Code is required"
            } else {
                interactionListener?.onCodeSubmitted(code)
            }
        }

        return rootLayout
    }

    private fun clearErrors() {
        codeEditText.error = null
    }

}
