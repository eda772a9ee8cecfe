/*
 * Collects the email step of the forgot-password flow. The field is prefilled from
 * UserPreferences.lastUsedEmail. Each proceed tap clears the old error and then either flags empty
 * input or saves the email and passes it to the listener given to the constructor.
 */
package com.ixvaza.firehousescheduler.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.UserPreferences

/**
 * An instance made through the generated no-argument constructor has a null listener, so a valid
 * submit is saved but goes no further.
 */
class ForgotPasswordEmailFragment(val interactionListener: InteractionListener? = null) : Fragment() {

    interface InteractionListener {
        fun onEmailSubmitted(email: String)
    }

    private lateinit var emailEditText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootLayout = inflater.inflate(R.layout.fragment_forgot_password_email, container, false)

        emailEditText = rootLayout.findViewById(R.id.emailEditText)
        // Prefilling means a returning user usually just taps proceed.
        emailEditText.setText(UserPreferences.lastUsedEmail)

        rootLayout.findViewById<View>(R.id.proceedButton).setOnClickListener {
            clearErrors()

            val email = emailEditText.text.toString()
            // Only emptiness is checked, with no trimming or format test, so text such as " " is
            // accepted.
            if (email.isEmpty()) {
                emailEditText.error = "Email is required"
            } else {
                // Saved before the callback, so the preference updates even when no listener is
                // set.
                UserPreferences.lastUsedEmail = email
                interactionListener?.onEmailSubmitted(email)
            }
        }

        return rootLayout
    }

    private fun clearErrors() {
        emailEditText.error = null
    }
}
