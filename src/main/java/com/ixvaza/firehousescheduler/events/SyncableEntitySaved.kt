package com.ixvaza.firehousescheduler.events

// When a syncable entity has been updated and should initiate a sync
class SyncableEntitySaved
