// Part of the Firebase stand-ins: the lines of stubs/firebase-seed.txt of one kind, split into words.
package com.google.firebase

internal fun seedLines(kind: String): List<List<String>> {
    val seed = object {}.javaClass.getResourceAsStream("/firebase-seed.txt") ?: return emptyList()
    return seed.bufferedReader().readLines().map { it.trim().split(Regex("\\s+")) }.filter { it[0] == kind }
}
