package com.ixvaza.firehousescheduler.events

// When a remote notification has been received
class RemoteNotificationReceived
