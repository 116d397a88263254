/*
 * Wraps a UUID, random when none is given, and prints it as 32 hex digits without dashes. Equality
 * and hash follow the UUID.
 */
package com.payu.crashlogger.request

import java.util.UUID

class EventId @JvmOverloads constructor(uuid: UUID? = null) {

    private val uuid = uuid ?: UUID.randomUUID()

    override fun toString() = uuid.toString().replace("-", "")

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so a subclass instance never equals an EventId.
        if (other?.javaClass != javaClass) return false
        return uuid.compareTo((other as EventId).uuid) == 0
    }

    override fun hashCode() = uuid.hashCode()
}
