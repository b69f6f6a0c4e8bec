/*
 * Checks that BEconfig.getMessage fills placeholders and colours the default messages, and how
 * CustomColorParser splits text into styled runs. colorOf finds the single child run with exactly
 * the given text and returns its RGB, or null for a run without colour. It fails if no run
 * matches, or if several do.
 */
package org.velbenia

import net.minecraft.class_2561
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.velbenia.utils.CustomColorParser

class MessageTest {
    @BeforeEach
    fun start() = freshStart()

    private fun colorOf(text: class_2561, run: String) =
        text.method_10855().single { it.string == run }.method_10866().method_10973()?.method_27716()

    @Test
    fun paymentSuccess() {
        val text = BEconfig.getMessage("paymentSuccess", "amount" to "10", "player" to "Alex")
        assertEquals("Successfully paid 10 to Alex!", text.string)
        assertEquals(0x95F151, colorOf(text, "Successfully paid"))
        assertEquals(0xF9FDCB, colorOf(text, "10"))
    }

    @Test
    fun balanceHeader() {
        val text = BEconfig.getMessage("balanceHeader")
        assertEquals("Balance:", text.string)
        assertEquals(0xFFAA00, colorOf(text, "Balance"))
        assertEquals(0x555555, colorOf(text, ":"))
    }

    @Test
    fun formattingRules() {
        val boldThenGold = CustomColorParser.processAllFormats("&lBold&6Gold")
        // A colour code after bold replaces the whole style, so Gold is not bold.
        assertTrue(boldThenGold.method_10855()[0].method_10866().method_10984())
        assertFalse(boldThenGold.method_10855()[1].method_10866().method_10984())
        assertEquals(0xFFAA00, colorOf(boldThenGold, "Gold"))

        val nested = CustomColorParser.processAllFormats("&8a <#d1d1d1>b</#> c")
        assertEquals("a b c", nested.string)
        assertEquals(0xD1D1D1, colorOf(nested, "b"))
        // After </#>, the dark grey from &8 returns for the rest.
        assertEquals(0x555555, colorOf(nested, " c"))

        // &r returns to the empty style, so y has no colour, and a lone ampersand stays as text.
        assertNull(colorOf(CustomColorParser.processAllFormats("&6x&ry"), "y"))
        assertEquals("a & b", CustomColorParser.processAllFormats("a & b").string)
    }

    @Test
    fun unknownKeyGivesEmptyText() {
        // An unknown key yields an empty text with no runs rather than failing.
        val text = BEconfig.getMessage("noSuchMessage")
        assertEquals("", text.string)
        assertTrue(text.method_10855().isEmpty())
    }
}
