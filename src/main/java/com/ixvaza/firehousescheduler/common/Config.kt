/*
 * Provides the API base URL, read from the app's string resources through the application context
 * each time it is accessed.
 */
package com.ixvaza.firehousescheduler.common

import com.ixvaza.firehousescheduler.FirehouseSchedulerApplication
import com.ixvaza.firehousescheduler.R

class Config {

    companion object {
        val API_URL: String
            get() = FirehouseSchedulerApplication.appContext.resources.getString(R.string.api_url)
    }
}
