/*
 * Collects a new password twice, validates both fields on each tap of the proceed button, and
 * passes the password to the optional listener only when validation passes. Errors appear on the
 * EditText fields themselves. They are cleared at the start of every tap, so an old message never
 * stays after the entry is corrected.
 */
package com.ixvaza.firehousescheduler.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.ixvaza.firehousescheduler.R

class ForgotPasswordResetFragment(val interactionListener: InteractionListener? = null) : Fragment() {

    private lateinit var passwordEditText: EditText
    private lateinit var repeatPasswordEditText: EditText

    interface InteractionListener {
        fun onPasswordResetSubmitted(password: String)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_forgot_password_reset, container, false)

        passwordEditText = rootView.findViewById(R.id.passwordEditText)
        repeatPasswordEditText = rootView.findViewById(R.id.repeatPasswordEditText)
        val proceedButton = rootView.findViewById<View>(R.id.proceedButton)
        // Every check runs before the decision, so one tap can mark several fields. With no
        // listener set, a valid submission does nothing.
        proceedButton.setOnClickListener {
            clearErrors()
            val password = passwordEditText.text.toString()
            val repeatPassword = repeatPasswordEditText.text.toString()
            var hasError = false
            if (password.isEmpty()) {
                hasError = true
                passwordEditText.error = "Password is required"
            }
            if (repeatPassword.isEmpty()) {
                hasError = true
                repeatPasswordEditText.error = "You must enter your password again"
            } else if (repeatPassword != password) {
                hasError = true
                repeatPasswordEditText.error = "The two entered password do not match"
            }
            if (!hasError) {
                interactionListener?.onPasswordResetSubmitted(passwordEditText.text.toString())
            }
        }

        return rootView
    }

    private fun clearErrors() {
        passwordEditText.error = null
        repeatPasswordEditText.error = null
    }
}
