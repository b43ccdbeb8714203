/*
 * Checks how many minutes getDuration counts and that customFormat parses its text before
 * formatting it.
 */
package com.fenlara.app

import com.fenlara.app.utils.customFormat
import com.fenlara.app.utils.getDuration
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Date

class ExtensionFunctionsTest {
    @Test
    fun durationInWholeMinutesTowardZero() {
        // 150 s is 2.5 minutes. The first date minus the second truncates to 2, and the reverse
        // truncates to -2, not -3.
        assertEquals(2L, getDuration(Date(150_000), Date(0)))
        assertEquals(-2L, getDuration(Date(0), Date(150_000)))
    }

    @Test
    fun customFormatParsesThenFormats() {
        // The text is parsed as a number and then formatted with the pattern, so 3.14159 becomes
        // 3.14.
        assertEquals("3.14", customFormat("0.00", "3.14159"))
    }

    @Test(expected = NumberFormatException::class)
    fun customFormatRejectsText() {
        customFormat("0.00", "abc")
    }
}
