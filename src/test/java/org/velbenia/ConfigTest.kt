/*
 * Tests BEconfig against a real config folder on disk. Before each test, freshStart wipes the
 * folder and runs KnotServer.main, which calls the mod's entry points, so the defaults are written
 * anew. editConfig changes the JSON file, and the tests then reload to see how BEconfig merges it.
 * These helpers are top-level, so DatabaseTest and MessageTest reuse them.
 */
package org.velbenia

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.loader.impl.launch.knot.KnotServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.math.BigDecimal
import java.util.UUID

/**
 * Relative path, resolved against the working directory of the test run.
 */
val configFile = File("config/velbenia/config.json")

/** Starts the mod in an empty folder, through the loader stand-in. */
fun freshStart() {
    File("config").deleteRecursively()
    KnotServer.main(emptyArray())
}

fun readJson(file: File): JsonObject = JsonParser.parseString(file.readText()).asJsonObject

fun editConfig(edit: JsonObject.() -> Unit) = configFile.writeText(readJson(configFile).apply(edit).toString())

class ConfigTest {
    @BeforeEach
    fun start() = freshStart()

    @Test
    fun firstStartWritesTheDefaults() {
        val written = readJson(configFile)
        val economy = written.getAsJsonArray("economy").map { it.asJsonObject }
        assertEquals(listOf("cobblecoins", "goldcoins"), economy.map { it["currencyType"].asString })
        assertTrue(economy[0]["isPrimary"].asBoolean)
        assertTrue(written["localSave"].asBoolean)
        assertFalse(written["databaseSave"].asBoolean)
    }

    @Test
    fun reloadMergesDefaultsAndKeepsEdits() {
        // An empty economy array is treated as missing: the reload restores both default
        // currencies and writes them back to the file.
        editConfig { add("economy", JsonArray()) }
        assertEquals(listOf("cobblecoins", "goldcoins"), BEconfig.reloadConfig().economy.map { it.currencyType })
        assertEquals(2, readJson(configFile).getAsJsonArray("economy").size())
        // Removed keys come back both in the returned config and in the file.
        editConfig { remove("commands"); remove("economy"); remove("messages") }
        BEconfig.reloadConfig().let { assertEquals(listOf("beco", "eco"), it.commands); assertEquals(2, it.economy.size) }
        assertTrue("paymentSuccess" in readJson(configFile).getAsJsonObject("messages").keySet())

        // Non-empty edits win over defaults. Since nothing had to be merged, the file text must
        // stay exactly as written.
        editConfig {
            add("commands", JsonArray().apply { add("money") })
            getAsJsonObject("messages").addProperty("noValid", "&cNo!")
            getAsJsonArray("economy").apply { remove(1) }[0].asJsonObject.addProperty("currencyType", "gems")
        }
        val edited = configFile.readText()
        val config = BEconfig.reloadConfig()
        assertEquals(listOf("money"), config.commands)
        assertEquals("&cNo!", config.messages.noValid)
        assertEquals(listOf("gems"), config.economy.map { it.currencyType })
        assertEquals(edited, configFile.readText(), "nothing merged, so the file is not rewritten")
    }

    @Test
    fun localBalances() {
        val player = UUID.randomUUID()
        // Data for a currency exists only once getBalance creates it, with that currency's start
        // of 500, one currency at a time.
        assertFalse(BEconfig.hasUserData(player, "cobblecoins"))
        assertEquals(BigDecimal(500), BEconfig.getBalance(player, "cobblecoins"))
        assertTrue(BEconfig.hasUserData(player, "cobblecoins"))
        assertFalse(BEconfig.hasUserData(player, "goldcoins"))
        assertEquals(BigDecimal(500), BEconfig.getBalance(player, "goldcoins"))

        BEconfig.setBalance(player, BigDecimal(75), "cobblecoins")
        // Initializing without a currency must not reset balances already set.
        BEconfig.initializeUserData(player)
        assertEquals(BigDecimal(75), BEconfig.getBalance(player, "cobblecoins"))
        assertEquals(BigDecimal(500), BEconfig.getBalance(player, "goldcoins"))

        BEconfig.setBalance(player, BigDecimal(20), "goldcoins")
        assertEquals(BigDecimal(75), BEconfig.getBalance(player, "cobblecoins"))
        assertEquals(BigDecimal(20), BEconfig.getBalance(player, "goldcoins"))
        // A currency absent from the economy list starts at zero.
        assertEquals(BigDecimal.ZERO, BEconfig.getBalance(UUID.randomUUID(), "gems"))
    }

    @Test
    fun currencyLookups() {
        assertEquals("goldcoins", BEconfig.getCurrencyTypeOrFallback("goldcoins"))
        assertEquals("cobblecoins", BEconfig.getCurrencyTypeOrFallback("gems"))
        assertEquals("$", BEconfig.getCurrencySymbol("goldcoins"))
        assertEquals("", BEconfig.getCurrencySymbol("gems"))
        // Changing the returned object changes later lookups, so it is the live config entry. With
        // no primary, the fallback is the literal default_currency.
        BEconfig.getPrimaryCurrency()!!.isPrimary = false
        assertNull(BEconfig.getPrimaryCurrency())
        assertEquals("default_currency", BEconfig.getCurrencyTypeOrFallback("gems"))
    }

    @Test
    fun numberFormatting() {
        // Dots group thousands and a comma marks decimals. At most two decimals show, and whole
        // numbers show none. 0.125 comes out as 0,12, so that half rounds down.
        assertEquals("1.234.567,89", BEconfig.NumberFormatter.format(BigDecimal("1234567.891")))
        assertEquals("5", BEconfig.NumberFormatter.format(BigDecimal(5)))
        assertEquals("0,12", BEconfig.NumberFormatter.format(BigDecimal("0.125")))
    }
}
