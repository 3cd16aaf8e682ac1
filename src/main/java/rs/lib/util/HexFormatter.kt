/*
 * Collects small text helpers: hex rendering of strings, numbers and the current time, zero
 * padding, Unicode block tests for CJK and kana characters, capitalization, URL decoding and
 * compact count formatting. toHex delegates to toHexPadded, which builds its digits through
 * hexDigit, and formatCount picks a NumberScale bucket before formatting.
 */
package rs.lib.util

import rs.lib.AppLog
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.net.URLDecoder
import java.text.DecimalFormat
import java.util.Date
import java.util.Locale

object HexFormatter {
    private var trueText = "true"
    private var falseText = "false"

    fun encodeHex(source: String): String {
        val tmp = StringBuilder()
        val bytes = source.toByteArray()
        val n = bytes.size
        for (i in 0 until n) {
            // Each byte of the default-charset encoding is written with as few digits as it needs,
            // so 0x0A gives "a" and 0x41 gives "41".
            tmp.append(String.format("%x", bytes[i]))
        }
        return tmp.toString()
    }

    fun toHexPadded(n: Long, padLength: Int = 0): String? {
        // -1 returns null without logging; other negatives log a severe message and also return
        // null.
        if (n == -1L) {
            return null
        }
        if (n < 0) {
            AppLog.logSevere("hex(), negative number, n=" + n)
            return null
        }
        var tmp = ""
        var value = n
        // Digits are prepended from the least significant up, e.g. 255 gives 255 % 16 = 15 → "F",
        // then 15 → "FF"; zero skips the loop and yields "" unless padded.
        while (value != 0L) {
            tmp = hexDigit(value % 16)!! + tmp
            value = value / 16
        }
        // Padding only adds zeros: 255 with padLength 4 becomes "00FF", and a result already at or
        // beyond padLength is left as is.
        if (padLength != 0 && tmp.length < padLength) {
            val numZeroes = padLength - tmp.length
            for (i in 0 until numZeroes) {
                tmp = "0" + tmp
            }
        }
        return tmp
    }

    private fun hexDigit(d: Long): String? {
        if (d < 0 || d > 15) {
            AppLog.logSevere("D.getHexChar(), unexpected digit passed in, d=" + d)
            return null
        }
        if (d < 10) return "" + d
        if (d == 10L) return "A"
        if (d == 11L) return "B"
        if (d == 12L) return "C"
        if (d == 13L) return "D"
        if (d == 14L) return "E"
        if (d == 15L) return "F"
        return null
    }

    fun boolToText(value: Boolean): String {
        if (value) return trueText
        return falseText
    }

    fun currentTimeHex(): String {
        val tmp = java.lang.Long.toHexString(Date().time)
        return tmp
    }

    fun toTwoDigits(index: Int): String {
        val tmp = "" + index
        // Only a one-character result is padded, so 7 gives "07" while -7 and 123 pass unchanged.
        if (tmp.length == 1) return "0$tmp"
        return "" + index
    }

    fun containsCjk(s: String): Boolean {
        val list = s.toCharArray()
        for (c in list) {
            if (isCjkChar(c)) return true
        }
        return false
    }

    fun isCjkChar(c: Char): Boolean {
        var block = Character.UnicodeBlock.of(c)
        // Only these two blocks count; ideographs in other CJK blocks return false.
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) return true
        if (block == Character.UnicodeBlock.HANGUL_SYLLABLES) return true
        return false
    }

    fun isKanaChar(c: Char): Boolean {
        var block = Character.UnicodeBlock.of(c)
        if (block == Character.UnicodeBlock.HIRAGANA) return true
        if (block == Character.UnicodeBlock.KATAKANA) return true
        if (block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS) return true
        return false
    }

    fun capitalize(s: String?): String? {
        if (s == null) return null
        return s.substring(0, 1).uppercase(Locale.US) + s.substring(1)
    }

    fun containsString(array: Array<String>, s: String): Boolean {
        for (item in array) if (s == item) return true
        return false
    }

    fun urlDecode(str: String): String {
        try {
            // '+' becomes a space and %XX sequences decode as UTF-8; an unsupported charset
            // returns the input unchanged.
            return URLDecoder.decode(str, "utf-8")
        } catch (e: UnsupportedEncodingException) {
        }
        return str
    }

    fun formatCount(n: Long): String {
        return NumberScale.scaleFor(n).format(n)
    }

    fun toHex(n: Long): String? {
        return toHexPadded(n)
    }

    internal enum class NumberScale private constructor(scale: Int, formatter: DecimalFormat?) {
        MLRDS(1000000000, null), MILLIONS(1000000, DecimalFormat("#.##M")), THOUSANDS(1000, DecimalFormat("#.#k")), SMALL(0, null);
        var scale: Long
            private set
        private val formatter: DecimalFormat?


        init {
            this.scale = scale.toLong()
            this.formatter = formatter
            // FLOOR truncates instead of rounding, so 1999 shows as "1.9k" rather than "2k".
            if (formatter != null) formatter.roundingMode = RoundingMode.FLOOR
        }

        fun format(n: Long): String {
            var text: String
            if (this == SMALL) {
                // SMALL also receives negative counts, since no scale, including SMALL's 0, is at
                // or below a negative n.
                text = String.format("%d", n)
            } else if (this == MLRDS) {
                // Counts of a billion or more are shown only as the infinity sign.
                text = String.format("\u221E")
            } else {
                // e.g. 1234567 under MILLIONS gives 1.234567, floored to "1.23M"; the decimal
                // separator follows the default locale.
                text = formatter!!.format(n / scale.toDouble())
            }
            return text
        }

        companion object {
            // scales are ordered from largest to smallest, so the first match wins
            fun scaleFor(n: Long): NumberScale {
                for (scale in NumberScale.values()) {
                    if (scale.scale <= n) return scale
                }
                return NumberScale.SMALL
            }
        }
    }
}
