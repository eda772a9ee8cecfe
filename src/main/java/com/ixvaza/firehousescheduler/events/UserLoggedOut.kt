package com.ixvaza.firehousescheduler.events

// When the logged in user has logged out of the app
class UserLoggedOut
