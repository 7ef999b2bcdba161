package tv.own.owntv.ui.components

/**
 * A count short enough for a list row: 999 stays as it is, 1234 becomes "1.2k", 12345 "12k" and
 * 1234567 "1.2M". Rounds down, so a label never claims more than there is.
 */
fun formatCount(count: Int): String = when {
    count < 1_000 -> count.toString()
    count < 1_000_000 -> compact(count, 1_000, "k")
    else -> compact(count, 1_000_000, "M")
}

private fun compact(count: Int, unit: Int, suffix: String): String {
    val whole = count / unit
    if (whole >= 10) return "$whole$suffix"
    val tenth = count % unit / (unit / 10)
    return if (tenth == 0) "$whole$suffix" else "$whole.$tenth$suffix"
}
