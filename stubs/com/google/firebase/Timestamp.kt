// Part of the Firestore stand-in: Firebase's Timestamp, the value that a document's date is stored as.
package com.google.firebase

import java.util.Date

/**
 * A point in time as Firestore stores it: whole seconds since the epoch and the nanoseconds past them.
 */
class Timestamp(date: Date) {
    /**
     * Accepts any date, unlike Firebase, which rejects dates outside its supported range.
     */
    val seconds = Math.floorDiv(date.time, 1000L)
    val nanoseconds = (Math.floorMod(date.time, 1000L) * 1_000_000).toInt()
}
