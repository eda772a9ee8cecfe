/*
 * Keeps one in-memory FIFO queue of notifications parsed from JSON and exposes it through
 * companion functions backed by a lazily created singleton. enqueueNotification drops a
 * notification whose id is already queued or already has a stored RemoteNotificationEntity.
 * dequeueNotification removes the head. markNotificationRead saves such an entity with the current
 * time, and that saved record is what later blocks the same id from being queued again. All three
 * functions lock the same queue object, so they serialize against each other.
 */
package com.ixvaza.firehousescheduler.services

import com.google.gson.JsonObject
import com.lorribex.fluid.EntityQueryBuilder
import com.ixvaza.firehousescheduler.data.entities.RemoteNotificationEntity
import org.joda.time.DateTime
import java.util.LinkedList

class NotificationService {
    /**
     * Gson's get returns null for an absent key, so a JSON object missing id, title, message or
     * type throws while it is being parsed.
     */
    class Notification(obj: JsonObject) {
        val id: Long
        val title: String
        val message: String
        val type: String
        val options = HashMap<String, String>()

        init {
            this.id = obj.get("id").asLong
            this.title = obj.get("notification_title").asString
            this.message = obj.get("notification_message").asString
            this.type = obj.get("notification_type").asString
            // Options are optional and are copied only when they form a JSON object. Each value is
            // read with asString, so a nested object or array value throws.
            if (obj.has("notification_options")) {
                val options = obj.get("notification_options")
                if (options is JsonObject) {
                    options.entrySet().forEach { e ->
                        this.options.put(e.key, e.value.asString)
                    }
                }
            }
        }
    }

    companion object {
        fun enqueueNotification(notification: Notification) {
            val queue = Holder.instance.notificationQueue
            synchronized(queue) {
                // A duplicate of a notification that is still waiting is ignored, so each id
                // appears at most once in the queue.
                if (queue.any { it.id == notification.id }) {
                    return
                }

                // Skip notifications that were already displayed earlier
                val entity = EntityQueryBuilder(RemoteNotificationEntity::class).where(
                        "notificationId",
                        notification.id.toString()).first()
                if (entity != null) {
                    return
                }
                queue.add(notification)
            }
        }

        /**
         * Returns null when the queue is empty, because LinkedList.poll returns null in that case.
         */
        fun dequeueNotification(): Notification? {
            val queue = Holder.instance.notificationQueue
            return synchronized(queue) {
                queue.poll()
            }
        }

        /**
         * This does not remove anything from the queue. It only records the id, so later enqueue
         * calls for that id are skipped. Holding the queue lock keeps the save ordered against
         * enqueue's lookup.
         */
        fun markNotificationRead(notification: Notification) {
            val queue = Holder.instance.notificationQueue
            synchronized(queue) {
                val entity = RemoteNotificationEntity()
                entity.notificationId = notification.id
                entity.dateDisplayed = DateTime()
                entity.save()
            }
        }
    }

    private object Holder {
        internal val instance = NotificationService()
    }

    /**
     * LinkedList is not thread-safe by itself, so every access goes through synchronized(queue).
     */
    private val notificationQueue = LinkedList<Notification>()
}
