/*
 * Edits one shift schedule as a form: its start date, the colors and labels of the calendar's
 * shift types, the off-shift color, and a numbered, deletable list of work days whose segments
 * each hold one shift. The schedule proxy arrives through ObjectStore under an argument key in
 * onCreateView, and createForm builds inputs whose handlers write shift names, colors and shift
 * assignments straight into the proxies as the user acts. save validates, copies the start date,
 * renumbers surviving work days, appends the schedule to the calendar only when new, then reports
 * to the host listener. Every shift segment uses presentShiftSelectionDialog to pick a shift type
 * or Off.
 */
package com.ixvaza.firehousescheduler.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.activities.CalendarEditActivity
import com.ixvaza.firehousescheduler.activities.CalendarEditFragmentInterface
import com.ixvaza.firehousescheduler.activities.CalendarEditInteractionInterface
import com.ixvaza.firehousescheduler.common.FormHelper
import com.ixvaza.firehousescheduler.common.ObjectStore
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormFragment
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.ColorPickerInput
import com.ixvaza.firehousescheduler.forms.inputs.DateInput
import com.ixvaza.firehousescheduler.forms.inputs.SegmentedInput
import com.ixvaza.firehousescheduler.forms.validation.Validation
import org.joda.time.DateTime

class CalendarEditShiftScheduleFragment : FormFragment(), CalendarEditFragmentInterface {
    /**
     * Assigned in onAttach; save and delete call it, so they need the fragment attached to a host
     * implementing the interface.
     */
    lateinit var listener: CalendarEditInteractionInterface

    /**
     * Read from ObjectStore in onCreateView and then read by createForm, activate and both segment
     * builders.
     */
    lateinit var shiftScheduleProxy: CalendarEditActivity.ShiftScheduleProxy
    var isEdit = false
    /**
     * Segment count for newly added work days; the loop over existing work days overwrites it with
     * the shift count of the last non-deleted one, so it stays 1 only when none exist.
     */
    var numShifts = 1

    /**
     * Lazy, so the first read casts the activity; that read must come while the fragment is
     * attached to a CalendarEditActivity.
     */
    val calendarProxy: CalendarEditActivity.CalendarProxy by lazy {  (activity as CalendarEditActivity).calendarProxy }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the argument is missing, let yields null and the cast to the non-null proxy type
        // throws.
        shiftScheduleProxy = requireArguments().getString(ARG_KEY_SHIFT_SCHEDULE_PROXY)?.let { ObjectStore.sharedInstance.get(it) }
            as CalendarEditActivity.ShiftScheduleProxy
        isEdit = requireArguments().getBoolean(ARG_KEY_IS_EDIT)

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast on a host that cannot receive save and delete callbacks.
        if (context is CalendarEditInteractionInterface)
            listener = context
        else
            throw RuntimeException("Context must implement CalendarEditInteractionInterface")
    }

    override fun activate() {
        // The title follows whether the entity has an id, while the delete item follows isEdit;
        // the two are set independently.
        requireActivity().title = if (shiftScheduleProxy.shiftScheduleEntity.id != null)
            "Edit Shift Schedule"
        else
            "Add Shift Schedule"
    }

    override fun onResume() {
        super.onResume()

        // Reapplies the title each time the fragment returns to the foreground.
        activate()
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Delete is offered only when editing an existing schedule.
        menu.findItem(R.id.deleteButton)?.isVisible = isEdit
        menu.findItem(R.id.saveButton)?.title = "Done"
    }

    /**
     * Repeats the same menu rules as onCreateOptionsMenu so both menu paths show the same items.
     */
    override fun prepareOptionsMenu(menu: Menu) {
        menu.findItem(R.id.deleteButton)?.isVisible = isEdit
        menu.findItem(R.id.saveButton)?.title = "Done"
    }

    override fun save() {
        FormHelper.validateAndShowErrors(form, object: FormHelper.OnValidateListener {
            override fun onValid() {
                // The forced unwrap relies on the required validator having passed, so the start
                // date input holds a DateTime.
                shiftScheduleProxy.shiftScheduleEntity.startDate = form.findInputByTag(FORM_TAG_START_DATE)!!.value as DateTime
                // Deleted work days are skipped, so orders stay contiguous: for rows A, B
                // (deleted), C, A gets 0 and C gets 1 while B keeps its old value.
                shiftScheduleProxy.workDays.filter { !it.isDeleted } .forEachIndexed { index, workDayProxy ->
                    workDayProxy.workDayEntity.displayOrder = index
                }
                // Only a new schedule is appended to the calendar's list; in edit mode the list is
                // left as is.
                if (!isEdit)
                    calendarProxy.shiftSchedules.add(shiftScheduleProxy)
                listener.onSaveClicked(this@CalendarEditShiftScheduleFragment)
            }
        })
    }

    override fun delete() {
        // Nothing changes unless the user confirms; then the proxy is only flagged deleted and the
        // listener decides what follows.
        Util.showAlert(requireActivity(), "Delete Shift Schedule", "Are you sure you wish to delete this shift schedule?", true, { _, _ ->
            shiftScheduleProxy.isDeleted = true
            listener.onDeleteClicked(this)
        })
    }

    override fun createForm(): Form {
        val form = Form(requireContext(), requireActivity().layoutInflater)

        val scheduleSection = form.createSection("Shift Schedule Details")

        val startDate = DateInput("Start Date", FORM_TAG_START_DATE, true)
        startDate.validator = Validation.required("Start Date is required")
        // Wraps the stored date in a new DateTime; when unset it stays null and the required
        // validator blocks save.
        startDate.initialValue = if (shiftScheduleProxy.shiftScheduleEntity.startDate != null)
            DateTime(shiftScheduleProxy.shiftScheduleEntity.startDate)
        else
            null

        scheduleSection.addInput(startDate)

        val shiftTypeSection = form.createSection("Shift Types")

        val shiftTypeLabels = ButtonInput("Set Shift Labels", 20)
        shiftTypeLabels.onClick = {
            AlertDialog.Builder(requireActivity())
                .setNeutralButton("Cancel", null)
                .setItems(arrayOf("Numbers", "Letters"), { dialog, which ->
                    when (which) {
                        // Numbers rename shift types by position, so three types become 1, 2 and
                        // 3.
                        0 -> {
                            calendarProxy.shiftTypes.forEachIndexed { index, shiftTypeProxy ->
                                val input = shiftTypeSection.inputs.firstOrNull { it.userInfo == shiftTypeProxy } as ColorPickerInput
                                shiftTypeProxy.shiftTypeEntity.name = (index + 1).toString()
                                input.label = "Shift ${shiftTypeProxy.shiftTypeEntity.name}"
                                input.refreshDisplay()
                            }
                        }
                        1 -> {
                            calendarProxy.shiftTypes.forEachIndexed { index, shiftTypeProxy ->
                                val input = shiftTypeSection.inputs.firstOrNull { it.userInfo == shiftTypeProxy } as ColorPickerInput
                                // Letters map by position, index 0 to A and index 2 to C.
                                shiftTypeProxy.shiftTypeEntity.name = ('A'..'Z').toList()[index].toString()
                                input.label = "Shift ${shiftTypeProxy.shiftTypeEntity.name}"
                                input.refreshDisplay()

                            }
                        }
                    }
                    dialog.dismiss()
                })
                .create()
                .show()
        }

        shiftTypeSection.addInput(shiftTypeLabels)

        // One picker per shift type, tagged with its proxy so the label dialog and color changes
        // can find it.
        calendarProxy.shiftTypes.forEachIndexed { i, shiftTypeProxy ->
            val label = if (shiftTypeProxy.shiftTypeEntity.name.isNullOrBlank())
                ""
            else
                "Shift ${shiftTypeProxy.shiftTypeEntity.name}"

            val colorPicker = ColorPickerInput(label)
            // Requires every shift type to carry a hex color.
            colorPicker.initialValue = Util.hexStringToColor(shiftTypeProxy.shiftTypeEntity.hexColor!!)
            colorPicker.userInfo = shiftTypeProxy

            // After storing the color, every work-day row is repainted; segment index equals shift
            // index because rows are built in shift order.
            colorPicker.onChange = { _, newValue ->
                shiftTypeProxy.shiftTypeEntity.hexColor = Util.hexStringFromColor(newValue as Int)

                form.allInputs().filter { it.userInfo is CalendarEditActivity.WorkDayProxy }
                    .forEach { input ->
                        (input.userInfo as CalendarEditActivity.WorkDayProxy).shifts.forEachIndexed { index, shiftProxy ->
                            val button = (input as SegmentedInput).segments[index] as AppCompatButton
                            // A null shift type means the shift is off and uses the calendar's
                            // off-shift color.
                            val shiftType = shiftProxy.shiftEntity.shiftType.get() as ShiftTypeEntity?
                            button.text = shiftType?.name ?: "Off"
                            button.setBackgroundTintList(ColorStateList.valueOf(if (shiftType == null)
                                Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor)!!
                            else
                                Util.hexStringToColor(shiftType.hexColor!!)!!))
                        }
                    }
            }
            shiftTypeSection.addInput(colorPicker)
        }

        val offShiftColorPicker = ColorPickerInput("Off", 70)
        // Falls back to a fixed default color when the stored off-shift color does not parse.
        offShiftColorPicker.initialValue = Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor) ?: 0xFFCCCCCC.toInt()

        // Only stores the new color; the segments already drawn keep their current tint until
        // repainted.
        offShiftColorPicker.onChange = { _, newValue ->
            calendarProxy.calendarEntity.offShiftHexColor = Util.hexStringFromColor(newValue as Int)
        }
        shiftTypeSection.addInput(offShiftColorPicker)

        val workDaysSection = form.createSection("Work Days")

        // A headerless section added straight to the form that holds one numbered, deletable row
        // per work day.
        val workDaysList = FormSection("", form)
        workDaysList.hidesHeader = true
        workDaysList.deletableInputs = true
        workDaysList.numberedInputs = true

        form.addSection(workDaysList)

        val addWorkDay = ButtonInput("Add a Work Day", FORM_TAG_ADD_WORK_DAY)
        // The check sits on the add button because the rows themselves carry no validator; with no
        // rows in the list, save fails.
        addWorkDay.validator = Validation.custom{ value, result ->
            if (workDaysList.inputs.count() < 1)
                result.addError("At least one work day is required")

            result
        }
        workDaysSection.addInput(addWorkDay)

        // A new work day is attached to this schedule and gets numShifts shifts, all starting with
        // no shift type.
        addWorkDay.onClick = {
            val workDayProxy = CalendarEditActivity.WorkDayProxy(WorkDayEntity())
            workDayProxy.workDayEntity.shiftSchedule.attach(shiftScheduleProxy.shiftScheduleEntity)
            shiftScheduleProxy.workDays.add(workDayProxy)

            val shiftSegments = mutableListOf<SegmentedInput.SegmentConfig>()

            // New work days start with every shift set to "Off"
            for (t in 0 until numShifts) {
                val shiftProxy = CalendarEditActivity.ShiftProxy(ShiftEntity())
                workDayProxy.shifts.add(shiftProxy)

                shiftProxy.shiftEntity.workDay.attach(workDayProxy.workDayEntity)
                // Shifts are ordered 0 to numShifts minus one, matching their segment positions.
                shiftProxy.shiftEntity.displayOrder = t

                val color = Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor)!!
                // Each segment updates both its own button and the shift entity it is bound to;
                // the segment index argument is unused.
                shiftSegments.add(SegmentedInput.SegmentConfig("Off", color, onClick = { segmentIndex, view ->
                    presentShiftSelectionDialog { newShiftType ->
                        view.setBackgroundTintList(if (newShiftType == null)
                            ColorStateList.valueOf(Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor)!!)
                        else
                            ColorStateList.valueOf(Util.hexStringToColor(newShiftType.shiftTypeEntity.hexColor!!)!!))

                        view.text = newShiftType?.shiftTypeEntity?.name ?: "Off"
                        // Attaching null clears the shift type, which is how Off is stored.
                        shiftProxy.shiftEntity.shiftType.attach(newShiftType?.shiftTypeEntity)
                    }
                }, userInfo = shiftProxy))

            }
            val shiftSegmentsInput = SegmentedInput(shiftSegments, 0)
            shiftSegmentsInput.userInfo = workDayProxy
            shiftSegmentsInput.onDelete = {
                workDayProxy.isDeleted = true
                true
            }

            workDaysList.addInput(shiftSegmentsInput)
        }

        // Rows for existing work days are built in list order, skipping those already flagged
        // deleted.
        for (workDayProxy in shiftScheduleProxy.workDays.filter { !it.isDeleted }) {
            numShifts = workDayProxy.shifts.count()

            // Each segment starts with the label and color of the shift's current type, or Off.
            val shiftSegments = workDayProxy.shifts.map { shiftProxy ->
                val shiftType = shiftProxy.shiftEntity.shiftType.get() as ShiftTypeEntity?
                SegmentedInput.SegmentConfig(shiftType?.name ?: "Off", (if (shiftType == null)
                    Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor)
                else
                    Util.hexStringToColor(shiftType.hexColor!!))!!,
                    onClick = { segmentIndex, view ->
                            presentShiftSelectionDialog { selectedShiftType ->
                                view.setBackgroundTintList(if (selectedShiftType == null)
                                    ColorStateList.valueOf(Util.hexStringToColor(calendarProxy.calendarEntity.offShiftHexColor)!!)
                                else
                                    ColorStateList.valueOf(Util.hexStringToColor(selectedShiftType.shiftTypeEntity.hexColor!!)!!))

                                view.text = selectedShiftType?.shiftTypeEntity?.name ?: "Off"
                                shiftProxy.shiftEntity.shiftType.attach(selectedShiftType?.shiftTypeEntity)
                            }
                        },
                    userInfo = shiftProxy)

            }

            val shiftSegmentsInput = SegmentedInput(shiftSegments, 0)
            shiftSegmentsInput.userInfo = workDayProxy
            // Deleting a row only flags the work day, so save's renumbering leaves it out.
            shiftSegmentsInput.onDelete = {
                workDayProxy.isDeleted = true
                true
            }

            workDaysList.addInput(shiftSegmentsInput)
        }

        return form
    }

    /**
     * Lists the shift type names in calendar order plus a trailing Off; with three types,
     * positions 0 to 2 pick a type and position 3 passes null.
     */
    internal fun presentShiftSelectionDialog(optionSelected: (CalendarEditActivity.ShiftTypeProxy?) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle("Select Shift Type")
            .setNeutralButton("Cancel", null)
            // The trailing "Off" entry selects no shift type
            .setItems((calendarProxy.shiftTypes.map { it.shiftTypeEntity.name } + "Off").toTypedArray(), { dialog, which ->
                optionSelected.invoke(if (which == calendarProxy.shiftTypes.size)
                    null
                else
                    calendarProxy.shiftTypes[which])
                // Dismisses after the callback has already applied the choice.
                dialog.dismiss()
            })
            .create()
            .show()
    }

    /**
     * Input tags identify form inputs for lookup; the argument keys name the entries read in
     * onCreateView.
     */
    companion object {
        private const val FORM_TAG_START_DATE = 1
        private const val FORM_TAG_ADD_WORK_DAY = 10
        const val ARG_KEY_SHIFT_SCHEDULE_PROXY = "shiftScheduleProxy"
        const val ARG_KEY_IS_EDIT = "isEdit"
    }
}
