/*
 * Muting is the whole effect of remove, and calling it again changes nothing.
 */
package docstore

import docquery.AsyncEventListener

/**
 * A listen in force; remove() stops its events.
 */
class SnapshotRegistration(private val listener: AsyncEventListener<*>) {
    fun remove() {
        listener.mute()
    }
}
