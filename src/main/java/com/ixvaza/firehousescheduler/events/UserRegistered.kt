package com.ixvaza.firehousescheduler.events

// When a new user account has been registered
class UserRegistered(val userId: Long, val userEmail: String)
