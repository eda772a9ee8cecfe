/*
 * Event carrying the newly created shift schedule template entity instance.
 */
package com.ixvaza.firehousescheduler.events

import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleTemplateEntity

class ShiftScheduleTemplateCreated(val shiftScheduleTemplate: ShiftScheduleTemplateEntity)
