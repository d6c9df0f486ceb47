package com.solverex.social

class FACEBOOK_BACKUP_CONSTANTS {
    companion object {
        /**
         * Every Graph request is built on this base, so this sets the API version for all calls.
         * System property facebook.graph.url points it elsewhere.
         */
        val FACEBOOK_GRAPH_URL: String get() = System.getProperty("facebook.graph.url") ?: "https://graph.facebook.com/v13.0"

        // backend api
        const val FACEBOOOK_LLT_URL =
            "https://backup-api.example/api/FacebookLLT"

        // events
        const val FACEBOOK_ON_PROGRESS = "FACEBOOK_ON_PROGRESS"
        const val FACEBOOK_ON_COMPLETED = "FACEBOOK_ON_COMPLETED"
        const val FACEBOOK_ON_CANCELLED = "FACEBOOK_ON_CANCELLED"
        const val FACEBOOK_ON_ERROR = "FACEBOOK_ON_ERROR"

        /**
         * Event names for starting and stopping the photo backup.
         */
        const val EVENT_START_FACEBOOK_BACKUP_PHOTOS = "EVENT_START_FACEBOOK_BACKUP_PHOTOS"
        const val EVENT_STOP_FACEBOOK_BACKUP_PHOTOS = "EVENT_STOP_FACEBOOK_BACKUP_PHOTOS"
    }
}
