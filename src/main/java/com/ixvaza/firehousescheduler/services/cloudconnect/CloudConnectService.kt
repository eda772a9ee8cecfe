/*
 * Keeps one shared sync engine that pushes locally changed and deleted records to a remote sync
 * endpoint and pulls remote transactions back into the local database. The account, the last
 * status and the last successful date are saved together as one JSON blob in user preferences. The
 * last sync date and the last transaction id are kept in the config repository, under keys
 * suffixed with the user id. triggerSync decides on a background thread whether to sync now or
 * after a delay, then calls performSync. performSync, under a lock, either pushes (when anything
 * changed since the last sync date) or pulls (otherwise), posts events and triggers itself again
 * while more work remains.
 */
package com.ixvaza.firehousescheduler.services.cloudconnect

import android.net.Uri
import android.os.AsyncTask
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorribex.fluid.EntityQueryBuilder
import com.lorribex.fluid.querybuilder.update
import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.db
import com.ixvaza.firehousescheduler.common.Config
import com.ixvaza.firehousescheduler.common.DateUtils
import com.ixvaza.firehousescheduler.common.SafeJsonObject
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.common.Util
import com.ixvaza.firehousescheduler.common.Util.getSafeJsonArray
import com.ixvaza.firehousescheduler.common.Util.getSafeJsonBoolean
import com.ixvaza.firehousescheduler.common.Util.getSafeJsonDateTime
import com.ixvaza.firehousescheduler.common.Util.getSafeJsonLong
import com.ixvaza.firehousescheduler.common.Util.getSafeJsonObject
import com.ixvaza.firehousescheduler.common.Util.getSafeJsonString
import com.ixvaza.firehousescheduler.common.Util.putSafeJson
import com.ixvaza.firehousescheduler.data.SyncableEntity
import com.ixvaza.firehousescheduler.data.entities.CalendarEntity
import com.ixvaza.firehousescheduler.data.entities.CertificationEntity
import com.ixvaza.firehousescheduler.data.entities.ContactEntity
import com.ixvaza.firehousescheduler.data.entities.ContinuingEducationEntity
import com.ixvaza.firehousescheduler.data.entities.DeletedEntityEntity
import com.ixvaza.firehousescheduler.data.entities.EventEntity
import com.ixvaza.firehousescheduler.data.entities.EventTypeEntity
import com.ixvaza.firehousescheduler.data.entities.ExposureEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftScheduleEntity
import com.ixvaza.firehousescheduler.data.entities.ShiftTypeEntity
import com.ixvaza.firehousescheduler.data.entities.SystemCalendarEntity
import com.ixvaza.firehousescheduler.data.entities.WorkDayEntity
import com.ixvaza.firehousescheduler.data.repositories.ConfigRepository
import com.ixvaza.firehousescheduler.events.CloudConnectSyncCompleted
import com.ixvaza.firehousescheduler.events.CloudConnectSyncStatusUpdated
import com.ixvaza.firehousescheduler.events.CloudConnectSyncTransactionsApplied
import com.ixvaza.firehousescheduler.events.UserLoggedOut
import com.ixvaza.firehousescheduler.extensions.chunk
import com.ixvaza.firehousescheduler.services.EventBusService
import com.ixvaza.firehousescheduler.services.calendartransfer.EntityMapper
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import timber.log.Timber

/**
 * Reached through INSTANCE; the fields below hold sync state that every caller of that instance
 * shares.
 */
class CloudConnectService {

    companion object {

        /**
         * Taken from Holder, whose JVM class initialization builds the instance exactly once.
         */
        val INSTANCE = Holder.INSTANCE

        /**
         * Sent with every push as a form field and with every pull as a query parameter; a 409
         * reply to either is reported as ERROR_DATA_VERSION.
         */
        val CLOUD_CONNECT_SYNC_DATA_VERSION = 3

        /**
         * Delay in milliseconds (2 * 1000 = 2 seconds) used when triggerSync schedules a deferred
         * sync instead of running one.
         */
        val SYNC_DELAY: Long = 2 * 1000
    }

    private object Holder {
        internal val INSTANCE = CloudConnectService()
    }

    /**
     * Held for the whole sync body, so two syncs never compute deltas or move the cursors at the
     * same time.
     */
    val lockObject = Object()
    /**
     * Guards triggerSyncTimer and the decision in triggerSync between an immediate and a deferred
     * sync.
     */
    val triggerSyncLockObject = Object()
    /**
     * The pending deferred sync, if any; each trigger cancels and replaces it, and it clears
     * itself to null when it fires.
     */
    var triggerSyncTimer: Timer? = null
    /**
     * Kept only in memory and stamped at the start of every performSync; triggerSync compares it
     * against a 10-second window.
     */
    var lastPerformedSync: DateTime? = null

    val loadDepartmentMembersLockObject = Object()

    /**
     * Changed only by initialize, setUser and clearUser; its id decides whether sync runs at all
     * and names the per-user config keys.
     */
    var user: User = User()
        private set

    /**
     * Every assignment posts CloudConnectSyncStatusUpdated and rewrites the whole preferences
     * blob. initialize sets this before lastSuccessfulSyncDate, so that first write stores the
     * in-memory date, and the next assignment then overwrites it.
     */
    var lastSyncStatus: CloudConnectSyncStatus? = null
        set(value) {
            field = value
            EventBusService.sharedInstance.eventBus.post(CloudConnectSyncStatusUpdated())
            persist()
        }

    /**
     * Each assignment persists at once but posts no event; performSync sets it before
     * lastSyncStatus, so listeners reacting to the status event already see the new date.
     */
    var lastSuccessfulSyncDate: DateTime? = null
        set(value) {
            field = value
            persist()
        }

    /**
     * Scoped to the user id, so each account keeps its own push cursor; for user 42 the key reads
     * lastCloudConnectSyncDate_42.
     */
    val lastSyncDateConfigKey: String
        get() = "lastCloudConnectSyncDate_${user.id.toString()}"

    val lastSyncTransactionIdConfigKey: String
        get() = "lastCloudConnectSyncTransactionId_${user.id.toString()}"

    /**
     * Read from the config repository on every access; with no stored key it returns null, and the
     * next delta then includes every record.
     */
    val lastSyncDate: DateTime?
        get() {
            val configRepository = ConfigRepository()
            val lastSyncDate = configRepository.getStringForKey(lastSyncDateConfigKey)
            return if (lastSyncDate != null) DateTime(lastSyncDate) else null
        }

    /**
     * A missing key yields 0, so a first pull asks the server for transactions after id 0; a
     * stored value that is not a number makes toLong throw.
     */
    val lastSyncTransactionId: Long
        get() {
            val configRepository = ConfigRepository()
            val lastSyncTransactionId = configRepository.getStringForKey(lastSyncTransactionIdConfigKey)
            return lastSyncTransactionId?.toLong() ?: 0
        }

    val isCloudConnectEnabled: Boolean
        get() = user.id != 0L

    /**
     * Order in which getUpdatedEntities queries the tables, so the pushed entities array lists
     * records class by class in this order.
     */
    @Suppress("UNCHECKED_CAST")
    val syncableEntityClasses: List<KClass<SyncableEntity>> by lazy {
        listOf(
                CalendarEntity::class,
                ShiftScheduleEntity::class,
                ShiftTypeEntity::class,
                WorkDayEntity::class,
                ShiftEntity::class,
                EventTypeEntity::class,
                ContactEntity::class,
                EventEntity::class,
                CertificationEntity::class,
                ContinuingEducationEntity::class,
                ExposureEntity::class,
                SystemCalendarEntity::class
        ) as List<KClass<SyncableEntity>>
    }

    /**
     * Maps the entity_type strings found in pull transactions to their classes;
     * applySyncTransactions fails through !! on any type missing here.
     */
    @Suppress("UNCHECKED_CAST")
    val syncableEntityClassesIndexed: Map<String, KClass<SyncableEntity>> by lazy {
        hashMapOf(
                CalendarEntity.SYNCABLE_ENTITY_TYPE to CalendarEntity::class,
                ShiftScheduleEntity.SYNCABLE_ENTITY_TYPE to ShiftScheduleEntity::class,
                ShiftTypeEntity.SYNCABLE_ENTITY_TYPE to ShiftTypeEntity::class,
                WorkDayEntity.SYNCABLE_ENTITY_TYPE to WorkDayEntity::class,
                ShiftEntity.SYNCABLE_ENTITY_TYPE to ShiftEntity::class,
                EventTypeEntity.SYNCABLE_ENTITY_TYPE to EventTypeEntity::class,
                ContactEntity.SYNCABLE_ENTITY_TYPE to ContactEntity::class,
                EventEntity.SYNCABLE_ENTITY_TYPE to EventEntity::class,
                CertificationEntity.SYNCABLE_ENTITY_TYPE to CertificationEntity::class,
                ContinuingEducationEntity.SYNCABLE_ENTITY_TYPE to ContinuingEducationEntity::class,
                ExposureEntity.SYNCABLE_ENTITY_TYPE to ExposureEntity::class,
                SystemCalendarEntity.SYNCABLE_ENTITY_TYPE to SystemCalendarEntity::class
        ) as HashMap<String, KClass<SyncableEntity>>
    }

    /**
     * Restores the state written by persist; an empty blob leaves user, status and date as they
     * are. A malformed blob makes the parser throw to the caller.
     */
    fun initialize() {
        val cloudConnectData = UserPreferences.cloudConnectData
        if (cloudConnectData.isNotEmpty()) {
            val cloudConnectDataJson = JsonParser().parse(cloudConnectData).asJsonObject
            if (cloudConnectDataJson.has("user")) {
                val userJson = cloudConnectDataJson.get("user").asJsonObject
                user = User.fromJsonObject(userJson)
            } else {
                user = User()
            }

            val lastSyncStatusObject = getSafeJsonObject(cloudConnectDataJson, "lastSyncStatus")
            lastSyncStatus = if (lastSyncStatusObject != null) CloudConnectSyncStatus.fromJsonObject(lastSyncStatusObject) else null

            lastSuccessfulSyncDate = getSafeJsonDateTime(cloudConnectDataJson, "lastSuccessfulSyncDate")
        }
    }

    /**
     * Null removes the key, so the next delta runs from the beginning; a date is stored as RFC
     * 3339 text that lastSyncDate parses back.
     */
    fun setLastSyncDate(value: DateTime?) {
        val configRepository = ConfigRepository()
        if (value == null) {
            configRepository.removeByKey(lastSyncDateConfigKey)
        } else {
            configRepository.putStringForKey(lastSyncDateConfigKey, DateUtils.toRFC3339String(value))
        }
    }

    /**
     * Called inside the pull's database transaction; stored as decimal text and parsed back by
     * lastSyncTransactionId.
     */
    fun setLastSyncTransactionId(value: Long) {
        val configRepository = ConfigRepository()
        configRepository.putStringForKey(lastSyncTransactionIdConfigKey, value.toString())
    }

    /**
     * Replaces the whole user and persists; the cursor keys now follow the new id, so another
     * account reads its own stored cursors.
     */
    fun setUser(userId: Long, email: String, authToken: String) {
        user = User(userId, email, authToken)
        persist()
    }

    /**
     * Posts UserLoggedOut before persisting; the per-user cursor keys in the config repository are
     * left in place.
     */
    fun clearUser() {
        user = User()

        EventBusService.sharedInstance.eventBus.post(UserLoggedOut())

        persist()
    }

    /**
     * clearUser persists, then each property setter persists again, so the blob is written three
     * times, and setting lastSyncStatus also posts a status event.
     */
    fun clearAll() {
        clearUser()
        lastSuccessfulSyncDate = null
        lastSyncStatus = null
    }

    /**
     * Rebuilds the blob from scratch each time, so the stored JSON always mirrors the current
     * user, status and date; an absent status or date is passed as null.
     */
    private fun persist() {
        val cloudConnectDataJson = JsonObject()
        putSafeJson(cloudConnectDataJson, "user", user.toJsonObject())
        putSafeJson(cloudConnectDataJson, "lastSyncStatus", lastSyncStatus?.toJsonObject())
        putSafeJson(cloudConnectDataJson, "lastSuccessfulSyncDate", lastSuccessfulSyncDate)

        UserPreferences.cloudConnectData = cloudConnectDataJson.toString()
    }

    /**
     * With a completion, it cancels any pending timer and syncs at once. Without one, it syncs at
     * once unless the last sync started within the past 10 seconds, in which case it schedules a
     * sync after SYNC_DELAY. The work runs on AsyncTask's thread pool while triggerSyncLockObject
     * is held, so other triggers wait behind an immediate sync.
     */
    fun triggerSync(completion: (()-> Unit)? = null) {
        Timber.i("triggerSync")

        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                synchronized(triggerSyncLockObject) {
                    if (completion != null) {
                        Timber.i("trigger sync with completion")
                        if (triggerSyncTimer != null) {
                            Timber.i("cancel timer")
                            triggerSyncTimer!!.cancel()
                            triggerSyncTimer = null
                        }

                        performSync(completion)
                    } else {
                        Timber.i("trigger sync without completion")
                        // A sync that started 4 seconds ago is not before now minus 10 seconds, so
                        // a deferred sync is scheduled; one that started 15 seconds ago is before
                        // it, so the sync runs now.
                        if (lastPerformedSync != null && !lastPerformedSync!!.isBefore(DateTime().minusSeconds(10))) {
                            Timber.i("scheduling sync")
                            if (triggerSyncTimer != null) {
                                Timber.i("cancel timer")
                                triggerSyncTimer!!.cancel()
                                triggerSyncTimer = null
                            }

                            // A new Timer for each schedule; cancelling the previous one drops its
                            // pending task, so repeated triggers collapse into one sync.
                            triggerSyncTimer = Timer()
                            triggerSyncTimer?.schedule(object : TimerTask() {
                                override fun run() {
                                    Timber.i("sync timer elapsed")
                                    // Runs on the timer's thread without triggerSyncLockObject;
                                    // performSync still serializes on lockObject.
                                    triggerSyncTimer = null
                                    performSync()
                                }
                            }, SYNC_DELAY)
                        } else {
                            Timber.i("forcing sync now")
                            if (triggerSyncTimer != null) {
                                Timber.i("cancel timer")
                                triggerSyncTimer!!.cancel()
                                triggerSyncTimer = null
                            }

                            performSync()
                        }
                    }

                }

                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Does either a push or a pull per pass, never both. After releasing the lock it posts
     * CloudConnectSyncCompleted, runs the completion and, when more work is pending, calls
     * triggerSync again. Because lastPerformedSync was just stamped, that follow-up is deferred by
     * SYNC_DELAY.
     */
    private fun performSync(completion: (() -> Unit)? = null) {
        Timber.i("performSync")

        // Stamped before the enabled check, so even a skipped sync counts toward the debounce
        // window.
        lastPerformedSync = DateTime()
        var triggerMoreSync = false
        var numberOfTransactionsApplied = 0

        // A skipped sync still posts a completed event with 0 and runs the completion, so waiting
        // callers are released.
        if (!isCloudConnectEnabled) {
            Timber.i("Skip sync, cloud connect is not enabled")
            EventBusService.sharedInstance.eventBus.post(CloudConnectSyncCompleted(0))
            completion?.let { it() }
            return
        }

        synchronized(lockObject) {
            Timber.i("do the sync")

            var newLastSyncStatus: CloudConnectSyncStatus? = null
            // Taken before querying, so the window is (last sync date, this instant]; edits made
            // after it fall into the next window.
            val newLastSyncDate = DateTime()

            try {
                val existingLastSyncDate = lastSyncDate
                val updatedEntities = getUpdatedEntities(existingLastSyncDate, newLastSyncDate)
                val deletedEntities = getDeletedEntities(existingLastSyncDate, newLastSyncDate)

                Timber.i("Calculating sync delta: ${updatedEntities.size} entities updated, ${deletedEntities.size} entities deleted")

                // Local changes take priority: a pull happens only when nothing is pending
                // locally, so one pass never applies server data on top of unpushed edits.
                if (updatedEntities.isNotEmpty() || deletedEntities.isNotEmpty()) {
                    /*
                     * push changes
                     */
                    val (success, errorCode, errorDescription) = pushSyncData(buildSyncData(updatedEntities, deletedEntities))
                    if (success) {
                        // A successful push always asks for another pass, which will pull, or push
                        // edits made in the meantime.
                        triggerMoreSync = true

                        // The push cursor moves first; the tombstones just sent are then removed
                        // locally.
                        setLastSyncDate(newLastSyncDate)

                        // The error callback rethrows, which reaches the outer catch and records
                        // ERROR_GENERAL, while the cursor has already moved.
                        db().transaction({
                            deletedEntities.forEach { entity -> entity.delete() }
                        }, {
                            // success
                        }, { throwable ->
                            throw throwable
                        })

                        // A successful status carries newLastSyncDate, which the check below
                        // copies into lastSuccessfulSyncDate.
                        newLastSyncStatus = CloudConnectSyncStatus(null, null, newLastSyncDate, true)
                    } else {
                        // The sync date is not moved on failure, so the same delta is built and
                        // pushed again next time.
                        newLastSyncStatus = CloudConnectSyncStatus(errorCode, errorDescription)
                    }
                } else {
                    /*
                     * pull changes
                     */
                    val (success, errorCode, errorDescription, lastTransactionId, transactions, hasMoreTransactions) = pullSyncData(lastSyncTransactionId)
                    if (success) {
                        triggerMoreSync = hasMoreTransactions

                        newLastSyncStatus = CloudConnectSyncStatus(null, null, newLastSyncDate, hasMoreTransactions)

                        // An empty pull writes nothing, so both cursors stay where they were.
                        if (transactions.isNotEmpty()) {
                            // Applying, storing the id cursor and moving the date run in one
                            // database transaction; its error callback replaces the status with
                            // ERROR_GENERAL and cancels the follow-up sync.
                            db().transaction({
                                applySyncTransactions(transactions)

                                // A zero id from the server is not stored, so the previous cursor
                                // stays in place.
                                if (lastTransactionId != 0.toLong()) {
                                    setLastSyncTransactionId(lastTransactionId)
                                }

                                // Also moves the push window to this instant.
                                setLastSyncDate(newLastSyncDate)
                            }, {
                                // success
                                numberOfTransactionsApplied = transactions.size
                                // The count is set and posted only once the transaction succeeds;
                                // it is also sent in CloudConnectSyncCompleted.
                                EventBusService.sharedInstance.eventBus.post(CloudConnectSyncTransactionsApplied(numberOfTransactionsApplied))
                            }, { throwable ->
                                Timber.e(throwable, "Error applying transactions")
                                newLastSyncStatus = CloudConnectSyncStatus(CloudConnectSyncStatus.ERROR_GENERAL, throwable.message, newLastSyncDate)
                                triggerMoreSync = false
                            })
                        }
                    } else {
                        newLastSyncStatus = CloudConnectSyncStatus(errorCode, errorDescription)
                    }
                }

                // Only a status with a sync date and no error code moves lastSuccessfulSyncDate.
                if (newLastSyncStatus!!.syncDate != null) {
                    if (newLastSyncStatus!!.errorCode == null) {
                        lastSuccessfulSyncDate = newLastSyncStatus!!.syncDate
                    }
                }

                // Set after the success date, because listeners reload the screen as soon as the
                // status changes.
                lastSyncStatus = newLastSyncStatus
            } catch (e: Exception) {
                Timber.e(e, "Error performing sync")
                // Any exception becomes a general error status. triggerMoreSync keeps any value
                // set before the failure, so a push that succeeded before the tombstone cleanup
                // failed still schedules another pass.
                newLastSyncStatus = CloudConnectSyncStatus(CloudConnectSyncStatus.ERROR_GENERAL, e.message, newLastSyncDate)
                lastSyncStatus = newLastSyncStatus
            }
        }

        Timber.i("sync done")

        // Posted outside lockObject on every path through the sync, whether it succeeded or
        // failed.
        EventBusService.sharedInstance.eventBus.post(CloudConnectSyncCompleted(numberOfTransactionsApplied))

        completion?.let { it() }

        if (triggerMoreSync) {
            Timber.i("triggerMoreSync")
            triggerSync()
        }
    }

    /**
     * Works in three phases. It first collects every UUID it needs, grouped by entity type: each
     * transaction's own target, plus every record named by a key containing "__UUID". It then
     * loads those records in batched IN queries into entityIdMap, so references resolve without
     * one query per transaction. Finally it applies the transactions in list order.
     */
    private fun applySyncTransactions(transactions: List<SyncTransaction>) {
        if (transactions.isNotEmpty()) {

            // build map of entity_type -> entity_id for lookups
            val entityTypeUUIDMap = hashMapOf<String, ArrayList<String>>()

            for (transaction in transactions) {
                if (!entityTypeUUIDMap.containsKey(transaction.entityType)) {
                    entityTypeUUIDMap[transaction.entityType] = arrayListOf()
                }

                // Duplicates are skipped, so each UUID is queried once even when many transactions
                // touch it.
                if (!entityTypeUUIDMap[transaction.entityType]!!.contains(transaction.entityUUID)) {
                    entityTypeUUIDMap[transaction.entityType]!!.add(transaction.entityUUID)
                }

                val transactionData = transaction.transactionData
                if (transactionData != null) {
                    for ((key) in transactionData.entrySet()) {
                        // For example, the key eventType__UUID splits to eventType, maps to
                        // event_type, and its string value is queued for lookup. A JSON null
                        // reference is ignored. An unknown prefix throws and aborts the whole
                        // apply, which performSync turns into an error status.
                        if (key.contains("__UUID")) {
                            val entity = transactionData[key]!!

                            if (!entity.isJsonNull) {
                                val relatedEntityTypeKey = key.split("__").first()

                                // map the JSON key prefix to the related entity type
                                val relatedEntityType = when (relatedEntityTypeKey) {
                                    "contact" -> "contact"
                                    "event" -> "event"
                                    "calendar" -> "calendar"
                                    "eventType" -> "event_type"
                                    "exposure" -> "exposure"
                                    "continuingEducation" -> "continuing_education"
                                    "shift" -> "shift"
                                    "shiftType" -> "shift_type"
                                    "shiftSchedule" -> "shift_schedule"
                                    "certification" -> "certification"
                                    "workDay" -> "work_day"
                                    else -> throw RuntimeException("Unable to find related entity type ($relatedEntityTypeKey)")
                                }

                                if (!entityTypeUUIDMap.containsKey(relatedEntityType)) {
                                    entityTypeUUIDMap[relatedEntityType] = arrayListOf()
                                }

                                if (!entityTypeUUIDMap[relatedEntityType]!!.contains(entity.asString)) {
                                    entityTypeUUIDMap[relatedEntityType]!!.add(entity.asString)
                                }
                            }
                        }
                    }
                }
            }

            // Keyed by UUID alone across all types; holds only records that already exist locally,
            // and records saved below are added as they are created.
            val entityIdMap = hashMapOf<String, SyncableEntity?>()

            // run the lookup queries and populate entityIdMap
            entityTypeUUIDMap.forEach { (entityType, uuids) ->
                val entityClass = syncableEntityClassesIndexed[entityType]!!

                // UUIDs are queried in the groups produced by chunk(30) rather than in one IN
                // clause.
                uuids.chunk(30).forEach { uuidsChunk ->
                    EntityQueryBuilder(entityClass)
                            .whereIn("uuid", uuidsChunk)
                            .all()
                            .forEach { entity -> entityIdMap[entity.uuid!!] = entity }
                }
            }

            //  apply the transactions
            for (transaction in transactions) {
                // CREATE and SAVE take the same path: the loaded record is updated, or a blank one
                // of the transaction's type is created.
                if (transaction.operation == SyncTransaction.Operation.SAVE || transaction.operation == SyncTransaction.Operation.CREATE) {
                    try {
                        var entity = entityIdMap[transaction.entityUUID]

                        if (entity == null) {
                            entity = when (transaction.entityType) {
                                "shift" -> ShiftEntity()
                                "shift_type" -> ShiftTypeEntity()
                                "shift_schedule" -> ShiftScheduleEntity()
                                "calendar" -> CalendarEntity()
                                "contact" -> ContactEntity()
                                "event_type" -> EventTypeEntity()
                                "event" -> EventEntity()
                                "certification" -> CertificationEntity()
                                "continuing_education" -> ContinuingEducationEntity()
                                "exposure" -> ExposureEntity()
                                "system_calendar" -> SystemCalendarEntity()
                                "work_day" -> WorkDayEntity()
                                else -> throw RuntimeException("Unable to create entity type (${transaction.entityType}")
                            }
                        }

                        // Receives entityIdMap so the record can resolve its references by UUID; a
                        // transaction without data throws on !! and is caught below.
                        entity.setPropertiesFromJsonObject(transaction.transactionData!!, entityIdMap)
                        entity.save()

                        // Put back into the map so later transactions in the same batch that
                        // reference or update this UUID find it instead of creating a second copy.
                        entityIdMap[entity.uuid!!] = entity
                    } catch (e: Exception) {
                        // A failing transaction is logged and skipped; the rest of the batch still
                        // applies and the cursors still move.
                        Timber.w(e, "Error applying sync transaction (id=${transaction.transactionId})")
                    }
                } else if (transaction.operation == SyncTransaction.Operation.DELETE) {
                    // A delete for a record not found locally does nothing; an exception here is
                    // not caught and aborts the apply.
                    entityIdMap[transaction.entityUUID]?.delete()
                }
            }
        }
    }

    /**
     * For each class, it gathers the records whose lastUpdatedDate falls in (after, before],
     * comparing epoch milliseconds passed as strings. With after null, it returns every record up
     * to before. For the events table it also loads the calendar, contact and eventType relations.
     */
    private fun getUpdatedEntities(after: DateTime?, before: DateTime): List<SyncableEntity> {
        val updatedEntities = arrayListOf<SyncableEntity>()

        for (entityClass in syncableEntityClasses) {
            val entityQuery = EntityQueryBuilder(entityClass)
                    .where("lastUpdatedDate <= :end", Pair("end", before.millis.toString()))

            if (after != null) {
                entityQuery.where("lastUpdatedDate > :start", Pair("start", after.millis.toString()))
            }

            val info = db().model.getEntityInfo(entityClass.java)
            if (info.table == "events") {
                entityQuery.with("calendar")
                        .with("contact")
                        .with("eventType")
            }

            updatedEntities.addAll(entityQuery.all())
        }

        return updatedEntities
    }

    /**
     * Applies the same (after, before] window to deletedDate on the tombstone table.
     */
    private fun getDeletedEntities(after: DateTime?, before: DateTime): List<DeletedEntityEntity> {
        val entityQuery = EntityQueryBuilder(DeletedEntityEntity::class)
                .where("deletedDate <= :end", Pair("end", before.millis.toString()))

        if (after != null) {
            entityQuery.where("deletedDate > :start", Pair("start", after.millis.toString()))
        }

        return entityQuery.all()
    }

    /**
     * Builds an object with an entities array and a deleted array. Each update carries its date,
     * type, uuid and serialized data, while each tombstone carries only its date, type and uuid.
     * Both arrays are always present, even when empty.
     */
    private fun buildSyncData(updateEntities: List<SyncableEntity>, deletedEntities: List<DeletedEntityEntity>): JsonObject {
        val entitiesArray = JsonArray()

        for (entity in updateEntities) {
            val transactionJson = JsonObject()
            putSafeJson(transactionJson, "transaction_date", entity.lastUpdatedDate)
            putSafeJson(transactionJson, "entity_type", entity.syncableEntityType)
            putSafeJson(transactionJson, "entity_uuid", entity.uuid)
            putSafeJson(transactionJson, "transaction_data", entity.serialize(EntityMapper(), false))

            entitiesArray.add(transactionJson)
        }

        val deletedArray = JsonArray()

        for (deletedEntity in deletedEntities) {
            val deletedEntityJson = JsonObject()
            putSafeJson(deletedEntityJson, "entity_type", deletedEntity.entityType)
            putSafeJson(deletedEntityJson, "entity_uuid", deletedEntity.uuid)
            putSafeJson(deletedEntityJson, "transaction_date", deletedEntity.deletedDate)

            deletedArray.add(deletedEntityJson)
        }

        val syncDataJson = JsonObject()
        syncDataJson.add("entities", entitiesArray)
        syncDataJson.add("deleted", deletedArray)

        return syncDataJson
    }

    /**
     * Posts the data as a form to api_url + sync. A 2xx reply is a success and its body is
     * ignored. Otherwise 480 gives ERROR_VERIFICATION_REQUIRED, 409 gives ERROR_DATA_VERSION, any
     * other 4xx gives ERROR_AUTHENTICATION, and everything else gives ERROR_GENERAL.
     */
    fun pushSyncData(syncData: JsonObject): SyncPushResponse {
        var success = false
        var errorCode: String? = null
        var errorDescription: String? = null

        val client = Util.createDefaultHttpClientBuilder().build()

        val body = Util.createDefaultFormBodyBuilder()
                .add("data_version", CLOUD_CONNECT_SYNC_DATA_VERSION.toString())
                .add("data", syncData.toString())
                .build()

        val request = Util.createDefaultHttpRequestBuilder()
                .url(app().resources.getString(R.string.api_url) + "sync")
                .post(body)
                .build()

        try {
            // Only IOException is caught here; other exceptions reach the catch in performSync.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                success = true
            } else {
                errorCode = if (response.code in 400..499) {
                    when (response.code) {
                        480 -> {
                            errorDescription = "Account verification required"
                            CloudConnectSyncStatus.ERROR_VERIFICATION_REQUIRED
                        }
                        409 -> {
                            errorDescription = "Your Spark application is out of date, please update to continue using Cloud Connect"
                            CloudConnectSyncStatus.ERROR_DATA_VERSION
                        }
                        else -> {
                            errorDescription = "Authentication failure"
                            CloudConnectSyncStatus.ERROR_AUTHENTICATION
                        }
                    }
                } else {
                    errorDescription = "Server error (status ${response.code}"
                    CloudConnectSyncStatus.ERROR_GENERAL
                }
            }
            response.close()
        } catch (e: IOException) {
            Timber.e(e, "Network error")
            success = false
            errorCode = CloudConnectSyncStatus.ERROR_GENERAL
            errorDescription = e.message ?: "Error"
        }

        return SyncPushResponse(success, errorCode, errorDescription)
    }

    /**
     * Gets api_url + sync with data_version and last_transaction_id as query parameters; with
     * cursor 120 the query is data_version=3&last_transaction_id=120. It maps error statuses the
     * same way as pushSyncData.
     */
    fun pullSyncData(lastTransactionId: Long): SyncPullResponse {
        val transactions = arrayListOf<SyncTransaction>()

        val client = Util.createDefaultHttpClientBuilder().build()

        val request = Util.createDefaultHttpRequestBuilder()
                .url(Uri.parse(app().resources.getString(R.string.api_url) + "sync").buildUpon()
                        .appendQueryParameter("data_version", CloudConnectService.CLOUD_CONNECT_SYNC_DATA_VERSION.toString())
                        .appendQueryParameter("last_transaction_id", lastTransactionId.toString())
                        .toString())
                .get()
                .build()

        var jsonString: String

        try {
            val response = client.newCall(request).execute()
            // The body is read before the status check, and for a failed reply its text is
            // discarded.
            jsonString = response.body!!.string()
            if (!response.isSuccessful) {
                val errorCode: String
                val errorDescription: String?

                errorCode = if (response.code in 400..499) {
                    when (response.code) {
                        480 -> {
                            errorDescription = "Account verification required"
                            CloudConnectSyncStatus.ERROR_VERIFICATION_REQUIRED
                        }
                        409 -> {
                            errorDescription = "Your Spark application is out of date, please update to continue using Cloud Connect"
                            CloudConnectSyncStatus.ERROR_DATA_VERSION
                        }
                        else -> {
                            errorDescription = "Authentication failure"
                            CloudConnectSyncStatus.ERROR_AUTHENTICATION
                        }
                    }
                } else {
                    // A non-4xx failure is reported as a general server error.
                    errorDescription = "Server error (status ${response.code})"
                    CloudConnectSyncStatus.ERROR_GENERAL
                }

                // Failed pulls report id 0 and no transactions, so performSync stores nothing.
                return SyncPullResponse(false, errorCode, errorDescription, 0, transactions, false)
            }
        } catch (e: IOException) {
            Timber.e(e, "Network error")
            return SyncPullResponse(false, CloudConnectSyncStatus.ERROR_GENERAL, e.message ?: "Error", 0, transactions, false)
        }

        var newTransactionId: Long = 0
        var hasMoreTransactions = false

        try {
            val responseJson = JsonParser().parse(jsonString).asJsonObject
            // A reply without last_transaction_id throws here, and the catch below reports it as
            // ERROR_GENERAL.
            newTransactionId = getSafeJsonLong(responseJson, "last_transaction_id")!!
            hasMoreTransactions = getSafeJsonBoolean(responseJson, "has_more_transactions", false)

            getSafeJsonArray(responseJson, "entities")?.let { entityArray ->
                for (elem in entityArray) {
                    val entityJson = elem as JsonObject

                    // Any operation other than create, including a missing one, is treated as
                    // SAVE.
                    val operation = if (getSafeJsonString(entityJson, "operation") == "create") SyncTransaction.Operation.CREATE else SyncTransaction.Operation.SAVE
                    val transaction = SyncTransaction.fromJson(entityJson, operation)

                    transactions.add(transaction)
                }
            }

            // Deletes are appended after all saves, so within one batch they apply last.
            getSafeJsonArray(responseJson, "deleted")?.let { deleteArray ->
                for (elem in deleteArray) {
                    val deleteJson = elem as JsonObject

                    transactions.add(SyncTransaction.fromJson(deleteJson, SyncTransaction.Operation.DELETE))
                }
            }

            return SyncPullResponse(true, null, null, newTransactionId, transactions, hasMoreTransactions)
        } catch (e: Exception) {
            // A parse failure returns success false, so performSync discards any transactions
            // parsed before the error.
            return SyncPullResponse(false, CloudConnectSyncStatus.ERROR_GENERAL, e.message ?: "Error", newTransactionId, transactions, hasMoreTransactions)
        }
    }

    /**
     * Replaces the department contact list from the server. It marks every contact that has a
     * serverId as deleted, then restores and renames the returned members and inserts any new
     * ones, all in one database transaction. It blocks the calling thread and calls completion
     * exactly once, passing true only when that transaction succeeded.
     */
    fun loadDepartmentMembers(completion: (success: Boolean) -> Unit = {}) = runBlocking {
        var success = false
        try {

            val request = Util.createDefaultHttpRequestBuilder()
                    .url(Uri.parse(Config.API_URL).buildUpon().appendPath("members").appendPath("department-members").toString())
                    .get()
                    .build()

            val response = Util.createDefaultHttpClientBuilder().build().newCall(request).execute()
            // The body is parsed before the status check, so an error reply that is not JSON
            // throws and lands in the catch below.
            val responseJson = JsonParser().parse(response.body!!.string()).asJsonObject

            if (response.isSuccessful) {
                db().transaction({
                    //  Update all existing department contacts to being deleted
                    update("contacts")
                            .set("deletedDate", DateTime.now().millis.toString())
                            .whereNotNull("serverId")
                            .execute()

                    //  Bring in the new department members
                    val membersArray = responseJson.getAsJsonArray("members")
                    // Members are matched by uuid; existing contacts get only deletedDate and name
                    // updated, and contacts missing from the reply stay marked deleted.
                    for (memberJsonElement in membersArray) {
                        val memberJson = SafeJsonObject(memberJsonElement.asJsonObject)

                        val contactEntity = EntityQueryBuilder(ContactEntity::class)
                                .where("uuid", memberJson.string("uuid")!!)
                                .first()

                        if (contactEntity != null) {
                            //  Update the contact info & remove the deletedDate (which was set above)
                            contactEntity.deletedDate = null
                            contactEntity.name = memberJson.string("name")
                            contactEntity.save()
                        } else {
                            //  Bring in the new contact
                            val newContactEntity = ContactEntity()
                            newContactEntity.name = memberJson.string("name")
                            newContactEntity.uuid = memberJson.string("uuid")
                            newContactEntity.serverId = memberJson.long("id")
                            newContactEntity.save()
                        }
                    }
                }, {
                    success = true
                }, { throwable ->
                    Timber.e(throwable, "Error processing department members")
                })
            } else {
                Timber.e("Error parsing department members")
            }
        } catch (e: Exception) {
            Timber.e(e, "Error loading department members")
        }

        completion(success)
    }

}
