/*
 * Defines the app's database connection. It passes the connection name and database file to the
 * fluid base connection and creates its open helper on demand. In onConfigure it registers the
 * value transformers and each listed entity class with the model, then validates the model.
 * hasCalendars runs a one-row query against the calendars table to tell whether any calendar
 * exists. An entity class must be registered here to be part of the validated model.
 */
package com.ixvaza.firehousescheduler.data

import android.content.Context
import com.lorribex.fluid.BaseDatabaseConnection
import com.lorribex.fluid.querybuilder.select
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ConfigEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.data.entities.DeletedEntityEntity
import com.ixvaza.firehousescheduler.data.entities.DepartmentShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.data.entities.LocalNotificationEntity
import com.ixvaza.firehousescheduler.data.entities.RemoteNotificationEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleTemplateEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.SyncedEventEntity
import com.ixvaza.firehousescheduler.data.entities.SystemCalendarEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.data.transformers.AccrualPeriodTransformer
import com.ixvaza.firehousescheduler.data.transformers.AccrualVariantTransformer
import com.ixvaza.firehousescheduler.data.transformers.StatUnitTransformer

class SparkDatabaseConnection(context: Context): BaseDatabaseConnection(
    context,
    CONNECTION_NAME,
    "firehouse_scheduler.db",
    null,
    8){

  /**
   * The helper is built on first access, not in the constructor, and then reused; it receives this
   * connection and the context.
   */
  override val openHelper: SparkDatabaseOpenHelper by lazy {
    SparkDatabaseOpenHelper(this, context, null)
  }

  /**
   * Transformers for the AccrualPeriod, AccrualVariant and StatUnit types are registered first,
   * then the entity classes. validate() runs last so it checks the model with every registration
   * in place, and a registration placed after it would miss that check.
   */
  override fun onConfigure() {
    super.onConfigure()

    model.registerTransformer(AccrualPeriodTransformer())
    model.registerTransformer(AccrualVariantTransformer())
    model.registerTransformer(StatUnitTransformer())

    model.registerEntityClass(CalendarEntity::class.java)
    model.registerEntityClass(CertificationEntity::class.java)
    model.registerEntityClass(ConfigEntity::class.java)
    model.registerEntityClass(ContactEntity::class.java)
    model.registerEntityClass(ContinuingEducationEntity::class.java)
    model.registerEntityClass(EventEntity::class.java)
    model.registerEntityClass(EventTypeEntity::class.java)
    model.registerEntityClass(ExposureEntity::class.java)
    model.registerEntityClass(LocalNotificationEntity::class.java)
    model.registerEntityClass(RemoteNotificationEntity::class.java)
    model.registerEntityClass(ShiftEntity::class.java)
    model.registerEntityClass(ShiftScheduleEntity::class.java)
    model.registerEntityClass(ShiftTypeEntity::class.java)
    model.registerEntityClass(SyncedEventEntity::class.java)
    model.registerEntityClass(WorkDayEntity::class.java)
    model.registerEntityClass(ShiftScheduleTemplateEntity::class.java)
    model.registerEntityClass(DeletedEntityEntity::class.java)
    model.registerEntityClass(SystemCalendarEntity::class.java)
    model.registerEntityClass(DepartmentShiftScheduleEntity::class.java)
    model.validate()
  }

  /**
   * The query is limited to one row because only existence matters. On an empty result moveToFirst
   * fails and the cursor sits after the last row, so isAfterLast is true and the result is false;
   * with one row, isAfterLast is false and the result is true. The cursor is closed before the
   * method returns.
   */
  val hasCalendars: Boolean get() {
    val cursor = select().from("calendars").setMaxResults(1).execute()
    cursor.moveToFirst()
    val exists = !cursor.isAfterLast
    cursor.close()
    return exists
  }

  companion object {
    /**
     * This name is also passed to the base constructor as this connection's name.
     */
    val CONNECTION_NAME = "SparkDatabaseConnection"
  }
}
