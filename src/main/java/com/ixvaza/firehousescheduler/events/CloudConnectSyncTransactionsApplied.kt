package com.ixvaza.firehousescheduler.events

// When the CloudConnect sync info has been applied to local entities from transactions
class CloudConnectSyncTransactionsApplied(val numberOfTransactionsApplied: Int)
