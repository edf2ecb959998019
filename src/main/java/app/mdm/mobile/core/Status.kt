/*
 * Defines the states of an item with their stored keys; of maps an unknown or null key to FAILED.
 */
package app.mdm.mobile.core

enum class Status(val key: String) {

    QUEUED("queued"),

    RUNNING("running"),

    PAUSED("paused"),

    WAITING("waiting"),

    FAILED("failed"),

    DONE("done");

    companion object {

        fun of(key: String?): Status = entries.firstOrNull { it.key == key } ?: FAILED
    }
}
