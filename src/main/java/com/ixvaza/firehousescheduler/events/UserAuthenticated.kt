package com.ixvaza.firehousescheduler.events

// When a user has been authenticated
class UserAuthenticated(val userId: Long, val email: String)
