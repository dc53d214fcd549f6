package ir.pelnero.thermalinvoice

/**
 * The string with Persian (U+06F0..U+06F9) and Arabic-Indic (U+0660..U+0669) digits turned into
 * 0..9; every other character stays as it is.
 */
val String.toEnNumbers: String
    get() = map { char ->
        when (char) {
            in '\u06F0'..'\u06F9' -> '0' + (char - '\u06F0')
            in '\u0660'..'\u0669' -> '0' + (char - '\u0660')
            else -> char
        }
    }.joinToString("")
