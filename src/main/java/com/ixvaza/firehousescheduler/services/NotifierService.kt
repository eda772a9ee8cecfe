/*
 * Keeps a background TCP connection to a notifier host while cloud connect is enabled, and reacts
 * to short server messages. start() launches a worker thread. In a loop, the worker connects and
 * sends a NUL-terminated "user:<id>:<deviceToken>" line. It then reads bytes up to each NUL and
 * dispatches the message: "sync" triggers a cloud sync, "billing" resubmits local purchase
 * receipts when the cloud billing adapter is active, and "ping:x" is answered with "pong:x".
 * stop() closes the socket and sets the volatile flag that the loop checks before each connection
 * attempt. The worker field ties the loop to the most recently started thread.
 */
package com.ixvaza.firehousescheduler.services

import com.ixvaza.firehousescheduler.R
import com.ixvaza.firehousescheduler.app
import com.ixvaza.firehousescheduler.common.UserPreferences
import com.ixvaza.firehousescheduler.services.billing.BillingManager
import com.ixvaza.firehousescheduler.services.billing.cloud.CloudBillingAdapter
import com.ixvaza.firehousescheduler.services.cloudconnect.CloudConnectService
import timber.log.Timber
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.Charset

class NotifierService {
    /**
     * Starts as true, so the service stays idle until start(). It is volatile because the worker
     * thread reads it and callers write it.
     */
    @Volatile
    private var stop = true
    private var socket: Socket? = null
    /**
     * Identifies the thread that currently owns the loop. A thread whose reference was replaced by
     * a later run() leaves the loop and skips the final cleanup.
     */
    @Volatile
    private var worker: Thread? = null

    companion object {
        val INSTANCE: NotifierService
            get() = Holder.instance
    }

    private object Holder {
        internal val instance = NotifierService()
    }

    /**
     * Does nothing while a loop is already running, that is, while stop is false.
     */
    fun start() {
        Timber.i("Starting service")
        if (!stop) {
            return
        }

        stop = false
        run()
    }

    private fun run() {
        val t = Thread {
            // The outer label lets the inner read loop jump straight back to a fresh connection.
            outer@ while (!stop && worker === Thread.currentThread()) {
                // While cloud connect is disabled, the loop only checks again every 5 seconds.
                if (CloudConnectService.INSTANCE.isCloudConnectEnabled) {
                    try {
                        // Any previous socket is closed before it is replaced. A failure to close
                        // is only logged.
                        try {
                            socket?.close()
                        } catch (e: Exception) {
                            Timber.e(e, "Error closing socket")
                        }
                        socket = Socket()
                        socket!!.tcpNoDelay = true
                        socket!!.keepAlive = true
                        // A 30 s read timeout turns a silent connection into
                        // SocketTimeoutException, which the read loop treats as "keep waiting",
                        // not as an error.
                        socket!!.soTimeout = 30000

                        socket!!.connect(
                            InetSocketAddress(
                                app().resources.getString(R.string.sync_notifier_host),
                                app().resources.getInteger(R.integer.sync_notifier_port)
                            )
                        )

                        val reader = socket!!.getInputStream()
                        val writer = socket!!.getOutputStream()
                        // This registration identifies the user and device. The NUL byte written
                        // after it is the message delimiter in both directions.
                        val msg =
                            "user:${CloudConnectService.INSTANCE.user.id}:${UserPreferences.deviceToken}"
                        writer.write(msg.toByteArray(Charset.forName("UTF-8")))
                        writer.write('\u0000'.toInt())
                        writer.flush()
                        // Collects the characters of the message currently being received.
                        var buf = StringBuilder()
                        while (true) {
                            val next: Int
                            try {
                                next = reader.read()
                            } catch (e: SocketTimeoutException) {
                                // No data within the read timeout; keep listening
                                continue
                            }

                            if (next == -1) {
                                // Connection closed by the server; reconnect right away
                                continue@outer
                            }

                            // A NUL byte ends a message. The buffer is reset before dispatch, so
                            // the next message starts empty. Unrecognised messages are ignored.
                            if (next == 0) {
                                val response = buf.toString()
                                buf = StringBuilder()

                                when {
                                    response == "sync" -> CloudConnectService.INSTANCE.triggerSync {}

                                    response == "billing" -> {
                                        if (BillingManager.INSTANCE.billingAdapter is CloudBillingAdapter) {
                                            val adapter =
                                                BillingManager.INSTANCE.billingAdapter as CloudBillingAdapter
                                            adapter.submitAllLocalPurchaseReceiptsAsync()
                                        }
                                    }

                                    response.startsWith("ping:") -> {
                                        try {
                                            // A reply is sent only when there is exactly one
                                            // colon. For example, "ping:42" splits into
                                            // ["ping","42"] and gets the reply "pong:42", while
                                            // "ping:a:b" yields three parts and gets no reply.
                                            val parts = response.split(":")
                                            if (parts.size == 2) {
                                                val pongMessage = "pong:${parts[1]}"
                                                writer.write(pongMessage.toByteArray(Charset.forName("UTF-8")))
                                                writer.write('\u0000'.toInt())
                                                writer.flush()
                                            }
                                        } catch (e2: Exception) {
                                            // A failed pong is only logged, and the read loop
                                            // keeps going.
                                            Timber.e(e2, "Error sending pong")
                                        }
                                    }
                                }
                                continue
                            }

                            // Once more than 64 characters are buffered, they are discarded
                            // together with the current byte. Bytes after that collect as a new
                            // message up to the next NUL.
                            if (buf.length > 64) {
                                Timber.e("Buffer overflow")
                                buf = StringBuilder()
                                continue
                            }

                            // Each byte is decoded on its own, so a multi-byte UTF-8 character
                            // does not come through as itself.
                            buf.append(String(byteArrayOf(next.toByte()), Charset.forName("UTF-8")))
                        }
                    } catch (e: Exception) {
                        // Connection failed; retry after the delay below
                    }

                    // After a failure, the loop waits 5 minutes (300000 ms) before retrying. A
                    // clean close from the server (-1) instead reconnects at once.
                    Thread.sleep(300000)
                } else {
                    Thread.sleep(5000)
                }
            }

            // A superseded thread leaves the socket and the flag to the newer worker.
            if (worker !== Thread.currentThread()) {
                return@Thread
            }
            try {
                socket?.close()
            } catch (e: Exception) {
                Timber.e(e, "Error closing socket")
            } finally {
                // Resetting stop to true in finally lets a later start() launch a new worker.
                socket = null
                stop = true
            }
        }

        worker = t
        t.start()
    }

    /**
     * Closing the socket makes a blocked read throw. The worker then falls into its catch and
     * sleeps, and it exits at the next loop check.
     */
    fun stop() {
        Timber.i("Stopping service")
        try {
            socket?.close()
        } catch (e: Exception) {
            Timber.e(e, "Error stopping")
        }

        stop = true
        socket = null
    }
}
