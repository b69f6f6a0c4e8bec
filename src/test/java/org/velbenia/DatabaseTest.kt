/*
 * Tests BEconfig's database path against a live server. Each test drops the balances table and
 * restarts from the default config. useDatabase then points the config's database section at the
 * test database and loads it. Results are read through BEconfig, through the adapter
 * DatabaseManager holds, or from per-player JSON files.
 */
package org.velbenia

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.velbenia.utils.DatabaseManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.math.BigDecimal
import java.sql.DriverManager
import java.util.UUID

/** Needs a MySQL-protocol server at localhost:3306 (user root, empty password, database test). */
class DatabaseTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own two player ids.
     */
    private val a = UUID.randomUUID()
    private val b = UUID.randomUUID()

    @BeforeEach
    fun emptyTable() {
        DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "").use {
            it.createStatement().execute("DROP TABLE IF EXISTS balances")
        }
        freshStart()
    }

    /**
     * Port 1 is used where no server should answer.
     */
    private fun useDatabase(localSave: Boolean, port: Int = 3306) {
        editConfig {
            addProperty("localSave", localSave)
            addProperty("databaseSave", true)
            getAsJsonObject("database").apply {
                addProperty("port", port)
                addProperty("databaseName", "test")
                addProperty("password", "")
            }
        }
        BEconfig.loadConfig()
    }

    private fun userFile(playerId: UUID) = readJson(File("config/velbenia/user/$playerId.json"))

    @Test
    fun databaseStorage() {
        useDatabase(localSave = false)
        // The column's scale shows: 500 reads as 500.00. BigDecimal equality includes scale, so
        // BigDecimal(500) would not match.
        assertEquals(BigDecimal("500.00"), BEconfig.getBalance(a, "cobblecoins"))
        BEconfig.setBalance(a, BigDecimal("12.50"), "cobblecoins")
        BEconfig.setBalance(a, BigDecimal(3), "goldcoins")
        assertEquals(BigDecimal("12.50"), BEconfig.getBalance(a, "cobblecoins"))
        assertEquals(BigDecimal("3.00"), BEconfig.getBalance(a, "goldcoins"))

        // initializeUserData copies table balances into the player's file even with localSave off.
        BEconfig.initializeUserData(a)
        assertEquals(BigDecimal("12.50"), userFile(a)["cobblecoins"].asBigDecimal)
        assertEquals(BigDecimal("3.00"), userFile(a)["goldcoins"].asBigDecimal)
    }

    @Test
    fun unreachableServerFallsBackToLocal() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // The fallback notice goes to standard output, so it is captured here. It is restored in
        // finally even if loading throws.
        System.setOut(PrintStream(out))
        try {
            useDatabase(localSave = false, port = 1)
        } finally {
            System.setOut(stdout)
        }
        assertTrue("Failed to initialize database. Falling back to local save." in out.toString())
        // The fallback turns databaseSave off and localSave on, both in memory and in the file,
        // and leaves no adapter.
        assertFalse(BEconfig.config.databaseSave)
        assertTrue(BEconfig.config.localSave)
        assertFalse(readJson(configFile)["databaseSave"].asBoolean)
        assertNull(DatabaseManager.getAdapter())
    }

    @Test
    fun migrationToDatabase() {
        BEconfig.setBalance(a, BigDecimal(70), "cobblecoins")
        BEconfig.setBalance(b, BigDecimal(80), "goldcoins")
        useDatabase(localSave = false)
        BEconfig.setBalance(b, BigDecimal(5), "cobblecoins")

        // After this reload the table holds a's local 70 and b's local 80, keeps b's 5 set in the
        // table, and shows a's goldcoins as 0.00.
        useDatabase(localSave = true)
        val adapter = DatabaseManager.getAdapter()!!
        assertEquals(mapOf(a to BigDecimal("70.00"), b to BigDecimal("5.00")), adapter.getAllBalances("cobblecoins"))
        assertEquals(mapOf(a to BigDecimal("0.00"), b to BigDecimal("80.00")), adapter.getAllBalances("goldcoins"))
    }

    @Test
    fun migrationToLocal() {
        useDatabase(localSave = true)
        BEconfig.setBalance(a, BigDecimal(9), "gems")
        DatabaseManager.getAdapter()!!.setBalance(a, BigDecimal(12), "cobblecoins")
        DatabaseManager.getAdapter()!!.setBalance(b, BigDecimal(34), "goldcoins")

        // Turning databaseSave off and reloading copies table rows into user files with two
        // decimals, beside a's gems, which keeps 9.
        editConfig { addProperty("databaseSave", false) }
        BEconfig.reloadConfig()
        assertEquals(setOf("gems", "cobblecoins"), userFile(a).keySet())
        assertEquals(BigDecimal(9), userFile(a)["gems"].asBigDecimal)
        assertEquals(BigDecimal("12.00"), userFile(a)["cobblecoins"].asBigDecimal)
        assertEquals(BigDecimal("34.00"), userFile(b)["goldcoins"].asBigDecimal)
    }
}
