/*
 * A form input that holds a nullable Joda DateTime and edits it with a date picker and an optional
 * time picker. createView inflates the layout, wires both text fields to their pickers, loads
 * initialValue and only then marks the input initialized. Every change goes through the value
 * setter, which redraws both fields and, once initialized, reports the change and asks the form to
 * re-run its hidden checks. The clearable flags choose between the clearable dialogs and the plain
 * platform ones, and mode controls whether the time field shows.
 */
package com.ixvaza.firehousescheduler.forms.inputs

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.ClearableDatePickerDialog
import com.ixvaza.firehousescheduler.common.ClearableTimePickerDialog
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.forms.FormInput
import org.joda.time.DateTime

class DateInput : FormInput, ClearableDatePickerDialog.ClearableDatePickerDialogListener,
    ClearableTimePickerDialog.ClearableTimePickerDialogListener {

    enum class Mode { DATE, DATETIME }

    override var layout: View? = null
    private var dateLayout: TextInputLayout? = null
    private var dateText: TextInputEditText? = null
    private var timeLayout: TextInputLayout? = null
    private var timeText: TextInputEditText? = null

    /**
     * The setter stores the value, redraws, and then notifies, so listeners see the updated
     * fields.
     */
    override var value: DateTime? = null
        set(value) {
            val oldValue = field
            field = value
            refreshDisplay()

            // False during createView's first assignment, so loading initialValue fires no
            // onChange and no hidden checks.
            if (initialized) {
                onChange(oldValue, value)
                section?.form?.triggerHiddenChecks()
            }
        }
    var initialValue: DateTime? = null

    /**
     * DATE shows only the date field; DATETIME adds the time field beside it.
     */
    var mode: Mode = Mode.DATETIME
        set(mode) {
            field = mode
            refreshDisplay()
        }

    /**
     * Whether each picker offers CLEAR, which sets the value to null.
     */
    var isAllowDateClearable: Boolean = true
    var isAllowTimeClearable: Boolean = true

    constructor(label: String, tag: Int, dateOnly: Boolean = false): super() {
        this.label = label
        this.tag = tag
        // The views do not exist yet, so the refreshDisplay this triggers changes nothing visible.
        if (dateOnly) this.mode = Mode.DATE
    }

    override val resourceId: Int
        get() { return R.layout.form_input_date }

    override fun onCreateView(rootView: View) {
        super.onCreateView(rootView)
        layout = rootView
    }

    override fun createView(): View {
        // Needs section, so the input must be added to a section before its view is built.
        val container = section!!.form.inflater.inflate(resourceId, null)

        dateLayout = container.findViewById(R.id.dateLayoutView)
        dateText = container.findViewById(R.id.dateText)
        timeLayout = container.findViewById(R.id.timeLayoutView)
        timeText = container.findViewById(R.id.timeText)
        dateText!!.setOnClickListener { showDatePicker() }
        timeText!!.setOnClickListener { showTimePicker() }

        onCreateView(container)
        onConfigure(container)

        // Runs after the fields are found so refreshDisplay can fill them, and before initialized
        // is set.
        value = initialValue
        initialized = true
        return container
    }

    protected fun showDatePicker() {
        val context = section?.form?.context ?: return
        // With no value the picker opens at the current date and time.
        val date = value ?: DateTime()
        // Joda months run 1-12, the picker's 0-11.
        if (isAllowDateClearable)
            ClearableDatePickerDialog(context, this, date.year, date.monthOfYear - 1, date.dayOfMonth).show()
        else
            DatePickerDialog(context, this, date.year, date.monthOfYear - 1, date.dayOfMonth).show()
    }

    protected fun showTimePicker() {
        val context = section?.form?.context ?: return
        val date = value ?: DateTime()
        val is24Hour = UserPreferences.shouldUse24HourFormat
        if (isAllowTimeClearable)
            ClearableTimePickerDialog(context, this, date.hourOfDay, date.minuteOfHour, is24Hour).show()
        else
            TimePickerDialog(context, this, date.hourOfDay, date.minuteOfHour, is24Hour).show()
    }

    /**
     * The picker's month 11 becomes Joda month 12 through month + 1.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // A new value starts at midnight; an existing one keeps its time of day.
        value = (value ?: DateUtils.beginningOfDay(DateTime())).withDate(year, month + 1, dayOfMonth)
    }

    override fun onDateClear(view: DatePicker) {
        value = null
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // With no value, picking 14:30 gives today at 14:30 with seconds and milliseconds zeroed.
        value = (value ?: DateTime()).withTime(hourOfDay, minute, 0, 0)
    }

    override fun onTimeClear() {
        value = null
    }

    override fun refreshDisplay() {
        dateLayout?.hint = label
        dateText?.setText(DateUtils.formatDate(value))
        timeText?.setText(DateUtils.formatTime(value))
        // In DATE mode only the date field stays visible, but a time picked earlier remains in
        // value.
        timeLayout?.visibility = if (mode == Mode.DATETIME) View.VISIBLE else View.GONE
    }
}
