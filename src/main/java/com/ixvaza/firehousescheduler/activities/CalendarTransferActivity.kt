/*
 * Shows a two-page screen for sharing calendars. The Create page picks a calendar and a transfer
 * type and hands them to CalendarTransferService.transfer, then offers the returned code by SMS or
 * e-mail. The Import page passes a typed code to CalendarTransferService.import. onCreate links a
 * ViewPager to SectionsPagerAdapter, which gives each page a CurrentFragment holding its index in
 * the "tab" argument. createForm reads that index to decide which section to build, and onResume
 * reloads the calendar select by its tag, so calendars added meanwhile show up.
 */
package com.ixvaza.firehousescheduler.activities

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.databinding.ActivityCalendarTransferBinding
import com.ixvaza.firehousescheduler.forms.Form
import com.ixvaza.firehousescheduler.forms.FormFragment
import com.ixvaza.firehousescheduler.forms.FormSection
import com.ixvaza.firehousescheduler.forms.inputs.ButtonInput
import com.ixvaza.firehousescheduler.forms.inputs.SelectInput
import com.ixvaza.firehousescheduler.forms.inputs.TextInput
import com.ixvaza.firehousescheduler.services.CalendarService
import com.ixvaza.firehousescheduler.services.CalendarTransferService

class CalendarTransferActivity : BaseActivity() {

	companion object {
		/**
		 * Tags let inputs built in createForm be found later; onResume looks up the calendar
		 * select by FORM_TAG_TRANSFER_CALENDAR.
		 */
		private const val FORM_TAG_TRANSFER_CALENDAR = 10
		private const val FORM_TAG_TRANSFER_TYPE = 20
		private const val FORM_TAG_TRANSFER_CODE = 30
	}

	private lateinit var binding: ActivityCalendarTransferBinding
	private lateinit var sectionsPagerAdapter: SectionsPagerAdapter

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		binding = ActivityCalendarTransferBinding.inflate(layoutInflater)
		setContentView(binding.root)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		// setupWithViewPager takes each tab's label from the adapter's getPageTitle.
		sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
		binding.container.adapter = sectionsPagerAdapter
		val tabs: TabLayout = findViewById(R.id.tabs)
		tabs.setupWithViewPager(binding.container)
	}

	/**
	 * One fragment class serves both pages; the "tab" argument set in getItem decides which form
	 * it builds.
	 */
	class CurrentFragment: FormFragment() {

		override fun onResume() {
			super.onResume()

			// Refresh the calendar list and preselect the active calendar
			(form.findInputByTag(FORM_TAG_TRANSFER_CALENDAR))?.also { input ->
				val calendarInput = input as SelectInput

				// Options pair each calendar id with its title; the !! throws if a stored calendar
				// lacks either.
				calendarInput.options = EntityQueryBuilder(CalendarEntity::class).all().map { Pair(it.id!!, it.title!!) }
				// If there is no active calendar or its id isn't in the list, the value becomes
				// null, which Submit treats as no selection.
				calendarInput.value = calendarInput.options.find { it.first == CalendarService.sharedInstance.activeSchedulerCalendar?.calendarEntity?.id }?.first
			}
		}

		override fun createForm(): Form {
			val form = Form(requireActivity(), layoutInflater)
			// requireArguments throws when arguments are absent; getItem always sets them.
			val tab = requireArguments().getInt("tab")

			if (tab == 0) {
				FormSection("Create a new Calendar Transfer", form).apply {
					hidesFooter = false
					footerText = """
					'Calendar Only' includes only the selected calendar, event types, shift types, shift schedules, work days, and shifts

					'Calendar + Data' includes all items in 'Calendar Only', in addition to events, trade partners, certifications, exposures and continuing education entries.
				""".trimIndent()
				}.also {
					form.addSection(it)

					val typeInput = SelectInput("Transfer Selection", FORM_TAG_TRANSFER_TYPE).apply {
						options = listOf(
								Pair(CalendarTransferService.TransferType.CalendarPlusData, "Calendar + Data"),
								Pair(CalendarTransferService.TransferType.CalendarOnly, "Calendar Only")
						)

						// Preselected so the cast to TransferType in the Submit handler has a
						// value to work on.
						initialValue = CalendarTransferService.TransferType.CalendarPlusData
					}
					it.addInput(typeInput)

					val calendarInput = SelectInput("Select Calendar", FORM_TAG_TRANSFER_CALENDAR).apply {
						options = EntityQueryBuilder(CalendarEntity::class).all().map { Pair(it.id!!, it.title!!) }
						initialValue = options.find { it.first == CalendarService.sharedInstance.activeSchedulerCalendar?.calendarEntity?.id }?.first
					}
					it.addInput(calendarInput)

					val submitButton = ButtonInput("Submit", 0).apply {
						onClick = {
							when {
								// Null when no calendar exists or none is chosen; tapping OK opens
								// CalendarEditActivity, and onResume refreshes the options on
								// return.
								calendarInput.value == null -> {
									Util.showAlert(
											requireActivity(),
											"Error",
											"You must select a calendar to transfer, if you have no calendars, you must first add one.\n\nTap 'OK' to add a calendar, otherwise tap 'Cancel'",
											true,
											{ _, _ ->
												Intent(activity, CalendarEditActivity::class.java).also {
													startActivity(it)
												}
											}
									)
								}
								else -> {
									// Option keys are calendar ids, hence the Long cast; the first
									// callback receives the transfer code, the second runs on
									// failure.
									CalendarTransferService.sharedInstance.transfer(
											calendarInput.value as Long,
											typeInput.value as CalendarTransferService.TransferType,
											{ code ->
												AlertDialog.Builder(requireActivity()).run {
													setTitle("Transfer Complete! Your code is $code")
													setNeutralButton("Cancel", null)

													// which is the index in the items array: 0 is SMS
													// and 1 is e-mail, so reordering the array means
													// reordering these cases.
													setItems(arrayOf("Send as Text Message", "Send as E-Mail")) { dialog, which ->
														when (which) {
															0 -> {
																Intent(Intent.ACTION_VIEW).run {
																	// An sms: URI with no recipient leaves choosing a
																	// contact to the messaging app; the text goes in the
																	// sms_body extra.
																	data = Uri.parse("sms:")
																	putExtra("sms_body", "Spark calendar code $code has been shared with you!")
																	startActivity(this)
																}
															}
															1 -> {
																Intent(Intent.ACTION_SENDTO).run {
																	// A mailto URI with an empty address limits
																	// ACTION_SENDTO to e-mail apps, and the chooser lets
																	// the user pick one.
																	data = Uri.fromParts("mailto", "", null)
																	putExtra(Intent.EXTRA_SUBJECT, "Spark Calendar Transfer")
																	putExtra(Intent.EXTRA_TEXT, "Spark calendar code $code has been shared with you!")
																	startActivity(Intent.createChooser(this, "Send Email"))
																}
															}
														}

														dialog.dismiss()
													}
												}.create().also {
													it.show()
												}
											},
											{
												Util.showAlert(
														requireActivity(),
														"Error",
														"There was an error processing your request, please try again later"
												)
											}
									)



								}
							}
						}
					}
					it.addInput(submitButton)
				}
			} else if (tab == 1) {
				FormSection("Import a calendar", form).also {
					form.addSection(it)

					val typeInput = TextInput("Transfer Code", FORM_TAG_TRANSFER_CODE).apply {
						it.addInput(this)
					}

					val importButton = ButtonInput("Import", 0).apply {
						onClick = {
							when {
								// Only a non-empty code is sent to import; an empty one falls to
								// the validation alert.
								typeInput.value!!.isNotEmpty() -> {
									CalendarTransferService.sharedInstance.import(
											typeInput.value ?: "",
											{
												// After a successful import, tapping the alert's
												// button finishes the activity and returns to the
												// previous screen.
												Util.showAlert(requireActivity(), "Success", "Calendar import was successful!", false, { _, _ ->
													activity?.finish()
												})
											},
											{ error ->
												Util.showAlert(requireActivity(), "Error", error)
											}
									)
								}
								else -> {
									Util.showAlert(requireActivity(), "Validation Error", "Transfer code is required")
								}
							}
						}
					}
					it.addInput(importButton)
				}
			}

			return form
		}
	}

	inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

		override fun getItem(position: Int): Fragment {
			// FragmentPagerAdapter calls getItem only when the manager holds no fragment for that
			// position, and the page index reaches the fragment only through these arguments.
			CurrentFragment().apply {
				arguments = Bundle().apply {
					putInt("tab", position)
				}

				return this
			}
		}

		override fun getPageTitle(position: Int): CharSequence? {
			return when (position) {
				0 -> "Create"
				1 -> "Import"
				else -> null
			}
		}

		override fun getCount(): Int {
			// Must match the titles in getPageTitle and the tab branches in createForm.
			return 2
		}
	}
}
