package com.ixvaza.firehousescheduler.events

// When a CloudConnect sync has completed
class CloudConnectSyncCompleted(val numberOfTransactionsApplied: Int)
