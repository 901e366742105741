/*
 * Compares dotted version strings after reducing each to major.minor.patch, with missing parts
 * treated as zero.
 */
package com.rallezo.app.ui

internal fun compareVersions(left: String, right: String): Int {
    val l = left.toVersion()
    val r = right.toVersion()
    val size = maxOf(l.size, r.size)
    for (idx in 0 until size) {
        val lv = l.getOrElse(idx) { 0 }
        val rv = r.getOrElse(idx) { 0 }
        if (lv < rv) return -1
        if (lv > rv) return 1
    }
    return 0
}

internal fun normalizeVersionString(value: String?): String? {
    val text = value?.trim().orEmpty()
    if (text.isBlank()) return null
    // Drops build and pre-release suffixes, so 2.1.0-beta+7 becomes 2.1.0.
    val withoutMetadata = text.substringBefore('+').substringBefore('-')
    val parts = withoutMetadata.split('.').filter { it.isNotBlank() }
    if (parts.isEmpty()) return null
    val numbers = IntArray(4) { 0 }
    for (idx in 0 until minOf(parts.size, 4)) {
        numbers[idx] = parts[idx].toIntOrNull() ?: return null
    }
    return "${numbers[0]}.${numbers[1]}.${numbers[2]}"
}

private fun String.toVersion(): List<Int> {
    // Unparseable or blank input compares as 1.0.0.
    val normalized = normalizeVersionString(this) ?: "1.0.0"
    return normalized.split('.').map { it.toIntOrNull() ?: 0 }
}
