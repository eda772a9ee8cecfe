/*
 * Two contacts count as equal when their ids match, so null contacts and null ids also compare
 * equal.
 */
package com.ixvaza.firehousescheduler.activities

import com.ixvaza.firehousescheduler.data.entities.ContactEntity

object ContactIdEquality: Function2<ContactEntity?, ContactEntity?, Boolean> {
    override fun invoke(p1: ContactEntity?, p2: ContactEntity?): Boolean {
        return p1?.id == p2?.id
    }
}
