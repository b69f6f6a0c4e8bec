package org.velbenia.utils

import org.velbenia.BEconfig
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

object DatabaseManager {
    private var connection: Connection? = null
    private var adapter: MySQLAdapter? = null

    /**
     * Connects for the "mysql" type and keeps the adapter; any other type, or a server that
     * does not answer, returns false and leaves no adapter.
     */
    fun initialize(config: BEconfig.DatabaseConfig): Boolean {
        // Closing first lets initialize run again on reload without leaving the old connection
        // open.
        connection?.close()
        connection = null
        adapter = null
        if (config.type != "mysql") return false

        return try {
            val newConnection = DriverManager.getConnection(
                "jdbc:mysql://${config.host}:${config.port}/${config.databaseName}", config.username, config.password
            )
            connection = newConnection
            adapter = MySQLAdapter(newConnection)
            true
        } catch (e: SQLException) {
            // Failure is only printed here; the caller decides the fallback.
            println("Database connection failed: ${e.message}")
            false
        }
    }

    fun getAdapter(): MySQLAdapter? = adapter
}
