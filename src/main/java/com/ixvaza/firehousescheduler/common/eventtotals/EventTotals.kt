/*
 * Holds hours earned and used plus a base amount, derives a signed net balance from them, and
 * renders each figure as a coloured Spanned string in hours or days. The sign of the net picks the
 * colour through the shared companion helper.
 */
package com.ixvaza.firehousescheduler.common.eventtotals

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan

import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity

class EventTotals(
        var hoursUsed: Double = 0.0,
        var hoursEarned: Double = 0.0
) {

    /**
     * Added into hoursTotalReal; it stays at zero unless set from outside, as EventTotalsTree does
     * for its grand totals.
     */
    var baseHours: Double = 0.0

    /**
     * Magnitude only, so the text methods never print a minus sign; the sign lives on in
     * hoursTotalReal and picks the colour, e.g. base 10, earned 5, used 20 gives -5, shown as 5.00
     * in the negative colour.
     */
    val hoursTotal: Double
        get() = Math.abs(hoursTotalReal)

    val hoursTotalReal: Double
        get() = baseHours + hoursEarned - hoursUsed

    val textColor: Int
        get() = textColorForValue(hoursTotalReal)

    fun getSpannableHoursEarnedDescription(includeLabel: Boolean, statUnit: EventTypeEntity.StatUnit): Spanned {
        // Days divides by 24, so 36 hours prints as + 1.50.
        var stringValueDescription = String.format("+ %.2f", if (statUnit == EventTypeEntity.StatUnit.Days) hoursEarned / 24.0 else hoursEarned)
        if (includeLabel) {
            stringValueDescription += if (statUnit == EventTypeEntity.StatUnit.Days) " days(s)" else " hour(s)"
        }
        val stringValue = SpannableString(stringValueDescription)
        stringValue.setSpan(ForegroundColorSpan(Util.positiveTextColor), 0, stringValueDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return stringValue
    }

    fun getSpannableHoursUsedDescription(includeLabel: Boolean, statUnit: EventTypeEntity.StatUnit): Spanned {
        var stringValueDescription = String.format("- %.2f", if (statUnit == EventTypeEntity.StatUnit.Days) hoursUsed / 24.0 else hoursUsed)
        if (includeLabel) {
            stringValueDescription += if (statUnit == EventTypeEntity.StatUnit.Days) " days(s)" else " hour(s)"
        }
        val stringValue = SpannableString(stringValueDescription)
        stringValue.setSpan(ForegroundColorSpan(Util.negativeTextColor), 0, stringValueDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return stringValue
    }

    fun getSpannableHoursTotalDescription(includeLabel: Boolean, statUnit: EventTypeEntity.StatUnit): Spanned {
        var stringValueDescription = String.format("%.2f", if (statUnit == EventTypeEntity.StatUnit.Days) hoursTotal / 24.0 else hoursTotal)
        if (includeLabel) {
            stringValueDescription += if (statUnit == EventTypeEntity.StatUnit.Days) " days(s)" else " hour(s)"
        }
        val stringValue = SpannableString(stringValueDescription)
        // The colour comes from the signed value because the printed number is absolute.
        stringValue.setSpan(ForegroundColorSpan(textColorForValue(hoursTotalReal)), 0, stringValueDescription.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return stringValue
    }

    companion object {

        fun textColorForValue(value: Double): Int {
            // Negative, zero and positive map to the three Util colours; any other comparison
            // result falls back to the negative colour.
            return when (value.compareTo(0)) {
                -1 -> Util.negativeTextColor
                0 -> Util.neutralTextColor
                1 -> Util.positiveTextColor
                else -> Util.negativeTextColor
            }
        }
    }
}
