/*
 * Keeps balances in a MySQL table reached through the connection passed in. Public methods build
 * parameterized SQL and hand it to update or query. Those bind the values by position and close
 * each statement and result set when done. getBalance first inserts a missing row with the
 * configured start, so its read finds a row.
 */
package org.velbenia.utils

import org.velbenia.BEconfig
import java.math.BigDecimal
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID

/**
 * One row per player UUID and currency type.
 */
class MySQLAdapter(private val connection: Connection) {
    /**
     * Runs at construction, so the table exists before any call, and existing rows survive it.
     * DECIMAL(20, 2) keeps two decimals, so a stored 3 reads back as 3.00.
     */
    init {
        update(
            "CREATE TABLE IF NOT EXISTS balances (uuid CHAR(36) NOT NULL, currency_type VARCHAR(64) NOT NULL, " +
                "balance DECIMAL(20, 2) NOT NULL, PRIMARY KEY (uuid, currency_type))"
        )
    }

    fun getBalance(playerId: UUID, currencyType: String): BigDecimal {
        // A player without a row starts at balanceStart, as a new local player file does
        initializeUserData(playerId, currencyType)
        return query("SELECT balance FROM balances WHERE uuid = ? AND currency_type = ?", playerId.toString(), currencyType) {
            it.getBigDecimal(1)
        }.first()
    }

    /**
     * Upsert on the (uuid, currency_type) key: a new pair is inserted, and an existing one gets
     * only its balance replaced.
     */
    fun setBalance(playerId: UUID, balance: BigDecimal, currencyType: String) {
        update(
            "INSERT INTO balances (uuid, currency_type, balance) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE balance = VALUES(balance)",
            playerId.toString(), currencyType, balance
        )
    }

    fun hasUserData(playerId: UUID, currencyType: String): Boolean =
        query("SELECT 1 FROM balances WHERE uuid = ? AND currency_type = ?", playerId.toString(), currencyType) { true }.isNotEmpty()

    fun initializeUserData(playerId: UUID, currencyType: String) {
        if (hasUserData(playerId, currencyType)) return
        // The start comes from the economy entry with this currencyType, and a type with no entry
        // starts at zero.
        val balanceStart = BEconfig.config.economy.find { it.currencyType == currencyType }?.balanceStart ?: BigDecimal.ZERO
        update("INSERT INTO balances (uuid, currency_type, balance) VALUES (?, ?, ?)", playerId.toString(), currencyType, balanceStart)
    }

    fun getAllBalances(currencyType: String): Map<UUID, BigDecimal> =
        query("SELECT uuid, balance FROM balances WHERE currency_type = ?", currencyType) {
            UUID.fromString(it.getString(1)) to it.getBigDecimal(2)
        }.toMap()

    private fun prepare(sql: String, values: Array<out Any>) =
        connection.prepareStatement(sql).apply { values.forEachIndexed { index, value -> setObject(index + 1, value) } }

    private fun update(sql: String, vararg values: Any) {
        prepare(sql, values).use { it.executeUpdate() }
    }

    private fun <T> query(sql: String, vararg values: Any, read: (ResultSet) -> T): List<T> =
        prepare(sql, values).use { statement ->
            statement.executeQuery().use { rows -> generateSequence { if (rows.next()) read(rows) else null }.toList() }
        }
}
