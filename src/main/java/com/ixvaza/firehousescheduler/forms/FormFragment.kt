package com.ixvaza.firehousescheduler.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

abstract class FormFragment : Fragment() {
    // Define the inputs that will go in this fragment
    protected lateinit var form: Form

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Build all of the views for the fragment
        form = createForm()
        // Every onCreateView builds a new Form and replaces the earlier one. form is unset until
        // the first call.
        return form.build()
    }

    // Defines the inputs that will go in this fragment
    abstract fun createForm() : Form
}
