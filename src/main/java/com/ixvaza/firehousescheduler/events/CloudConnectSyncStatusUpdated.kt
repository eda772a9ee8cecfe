package com.ixvaza.firehousescheduler.events

// When the CloudConnect sync info has updated
class CloudConnectSyncStatusUpdated
