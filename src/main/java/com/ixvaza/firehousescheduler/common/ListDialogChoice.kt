/*
 * Data class pairing display text with an arbitrary value, where equality compares both.
 */
package com.ixvaza.firehousescheduler.common

data class ListDialogChoice(val text: String, val value: Any)
