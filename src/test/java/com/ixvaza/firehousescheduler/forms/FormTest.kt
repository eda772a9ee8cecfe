/*
 * Builds a Form in setUp with a visible Details section of text, date and info inputs, plus a
 * section whose hiddenWhen always returns true, then adds the built view to the activity's layout.
 * The tests check the built views, the date input's picker dialog with its positive and negative
 * buttons, and FormHelper.validateAndShowErrors with an empty and then a filled required field.
 * JUnit runs setUp before each test, so every test gets a fresh activity and form.
 */
package com.ixvaza.firehousescheduler.forms

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.ClearableDatePickerDialog
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.InfoInput
import com.ixvaza.firehousescheduler.forms.inputs.LabelInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import com.lorribex.fluid.DatabaseRepository
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FormTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var form: Form
    private lateinit var name: TextInput
    private lateinit var date: DateInput
    private lateinit var hiddenSection: FormSection
    /**
     * A fixed date and time, so the displayed date text and the kept time of day can be compared
     * exactly.
     */
    private val start = DateTime(2024, 3, 5, 9, 30)

    /** Builds the form the way FormActivity.attachForm does, into activity_generic_edit. */
    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setContentView(R.layout.activity_generic_edit)
        form = Form(activity, activity.layoutInflater)

        val details = form.createSection("Details")
        // The second argument is the tag that findInputByTag searches; tags 1 to 4 are unique
        // within this form.
        name = TextInput("Name", 1).apply { validator = Validation.required("Name is required") }
        date = DateInput("Date", 2).apply { initialValue = start }
        details.addInput(name)
        details.addInput(date)
        // value1View shows the pair's first value; the second is null.
        details.addInput(InfoInput("Status", 3).apply { initialValue = Pair("Active", null) })

        hiddenSection = form.createSection("Hidden").apply { hiddenWhen = { true } }
        // Would fail validation if hidden sections were validated.
        hiddenSection.addInput(LabelInput("Never shown", 4).apply { validator = Validation.required("hidden") })

        // The tests read each section and input layout with !!, which relies on build() having
        // created them here.
        activity.findViewById<ViewGroup>(R.id.activity_generic_edit)!!.addView(form.build())
    }

    @After
    fun tearDown() = DatabaseRepository.clear()

    @Test
    fun buildsVisibleViewsAndHidesHiddenSection() {
        // isShown is true only when the view and every parent up to the window are visible.
        assertTrue(form.sections[0].layout!!.isShown)
        assertFalse(hiddenSection.layout!!.isShown)
        val header = form.sections[0].layout!!.findViewById<TextView>(R.id.sectionHeader)!!
        assertEquals("Details", header.text.toString())
        assertEquals("Active", form.findInputByTag(3)!!.layout!!.findViewById<TextView>(R.id.value1View)!!.text.toString())
        assertEquals(DateUtils.formatDate(start), date.layout!!.findViewById<TextView>(R.id.dateText)!!.text.toString())
        // No option on date turns the time row on, so this checks that it is shown by default.
        assertTrue(date.layout!!.findViewById<View>(R.id.timeLayoutView)!!.isShown)
    }

    @Test
    fun dateInputReturnsDateTimeSetAndCanBeClearedToNull() {
        val later = DateTime(2025, 1, 2, 15, 45)
        date.value = later
        assertEquals(later, date.value)

        // Picking a day keeps the time of day.
        date.layout!!.findViewById<View>(R.id.dateText)!!.performClick()
        var picker = ShadowDialog.getLatestDialog() as ClearableDatePickerDialog
        // DatePickerDialog months are zero-based, so 6 is July. Hence the expected 2025-07-20,
        // which keeps the 15:45 set earlier.
        picker.updateDate(2025, 6, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs whatever the dialog's click posted before the value is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DateTime(2025, 7, 20, 15, 45), date.value)

        date.layout!!.findViewById<View>(R.id.dateText)!!.performClick()
        picker = ShadowDialog.getLatestDialog() as ClearableDatePickerDialog
        // The negative button clears the date rather than cancelling, so the value becomes null.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(date.value)
    }

    @Test
    fun validationReportsEmptyRequiredField() {
        var valid = false
        val listener = object : FormHelper.OnValidateListener {
            override fun onValid() { valid = true }
        }
        FormHelper.validateAndShowErrors(form, listener)
        assertFalse(valid)
        // Only the empty Name field is reported; the hidden section's required label produces no
        // message.
        assertEquals("Name is required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        name.setValue("Pat")
        FormHelper.validateAndShowErrors(form, listener)
        // With Name filled, validation succeeds even though the hidden section's label is still
        // empty.
        assertTrue(valid)
    }
}
