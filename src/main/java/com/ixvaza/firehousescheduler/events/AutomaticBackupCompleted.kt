package com.ixvaza.firehousescheduler.events

// When an automatic backup is completed
class AutomaticBackupCompleted(val filename: String)
