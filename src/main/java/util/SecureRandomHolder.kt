/*
 * A single SecureRandom, created the first time the object is used and shared by every caller.
 */
package util

import java.security.SecureRandom

object SecureRandomHolder {
    @JvmField
    val random = SecureRandom()
}
