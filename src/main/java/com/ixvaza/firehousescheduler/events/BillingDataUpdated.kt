package com.ixvaza.firehousescheduler.events

// When billing data is updated
class BillingDataUpdated
