/*
 * Loads, merges and saves the plugin's JSON settings and keeps player balances in per-player JSON
 * files or a database adapter, depending on two storage flags. loadConfig must run first: it
 * assigns the shared config that every balance, currency and message method reads. On load,
 * missing top-level sections are filled from built-in defaults, and the database is initialized
 * when enabled, falling back to local files if that fails. Balances move between storage modes
 * when the flags change. Message text is looked up by key, filled with placeholders and turned
 * into game text.
 */
package org.velbenia

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.minecraft.class_5250
import org.velbenia.utils.CustomColorParser
import org.velbenia.utils.DatabaseManager
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Paths
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.UUID

/**
 * A singleton, so the loaded config and the Gson instance are shared by every caller in the
 * process.
 */
object BEconfig {
    /**
     * The path is relative to the process working directory, as are the user file paths below;
     * they all point under the same config/velbenia tree.
     */
    private val configFile: File = Paths.get("config", "velbenia", "config.json").toFile()
    /**
     * HTML escaping is off so the angle-bracket color tags in the messages are written to the file
     * as typed rather than as unicode escapes; pretty printing keeps the file hand-editable.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    /**
     * Root of config.json. localSave and databaseSave are var so loadConfig can switch them to
     * local storage in place when database initialization fails.
     */
    data class Config(
        val commands: List<String> = listOf("beco", "eco"), val balanceCommands: List<String> = listOf("bal", "balance"),
        val economy: List<EconomyConfig> = mutableListOf(), // List of economies

        val messages: Messages, val gui: GuiConfig, var localSave: Boolean = true, var databaseSave: Boolean = false,
        val database: DatabaseConfig
    )

    /**
     * Connection settings passed unchanged to DatabaseManager.initialize; username and password
     * may be null.
     */
    data class DatabaseConfig(
        val type: String,
        val host: String, val port: Int, val databaseName: String, val username: String? = null, val password: String? = null
    )

    /**
     * currencyType is the key that identifies a currency: it names the property in each user file
     * and is what the lookup helpers match on. The first entry with isPrimary set is the fallback
     * currency.
     */
    data class EconomyConfig(
        val name: String, val lore: List<String>, val material: String, val custommodeldata: Int,
        val currencyType: String, val balanceStart: BigDecimal, val symbol: String, var isPrimary: Boolean = false,
        val transfer: Boolean = true, val withdraw: Boolean = true, val matchOnlyMaterial: Boolean = false
    )

    data class Messages(
        val paymentSuccess: String, val paymentReceived: String, val insufficientFunds: String,
        val addBalance: String, val withdrawSuccess: String, val withdrawFail: String,
        val removeBalance: String, val depositSuccess: String, val noValid: String,
        val playerNotFound: String, val currencyNotFound: String, val configReloadSuccess: String,
        val balanceHeader: String, val currencyLineFormat: String, val transferNotAllowed: String,
        val invalidTarget: String, val withdrawNotAllowed: String
    )

    /**
     * headSlots and the button slots are inventory indexes; the defaults below fit inside the
     * default size of 54.
     */
    data class GuiConfig(
        val title: String = "&6Top Player Balances", val size: Int = 54,
        val fillItem: GuiItem, val headSlots: List<Int> = emptyList(), val nextPageButton: ButtonConfig,
        val prevPageButton: ButtonConfig, val closeButton: ButtonConfig, val headLore: List<String> = emptyList()
    )

    data class GuiItem(
        val material: String, val name: String, val customModelData: Int = 0, val lore: List<String> = emptyList()
    )

    data class ButtonConfig(
        val slot: Int, val material: String, val name: String, val customModelData: Int = 0
    )

    /**
     * Writes whatever is in config, so it needs loadConfig to have run first; otherwise reading
     * the lateinit property throws.
     */
    fun saveConfig() {
        configFile.parentFile.mkdirs()
        configFile.writeText(gson.toJson(config))
    }

    /**
     * Set only by loadConfig; every balance, currency and message method reads it.
     */
    lateinit var config: Config

    /**
     * Returns the effective settings and also assigns them to config, so reloadConfig and first
     * start share this path.
     */
    fun loadConfig(): Config {
        // The settings in use before this load, if any: the storage they name is the one migrated from
        val previousConfig = if (this::config.isInitialized) config else null
        // First start: the defaults are written and used as they are, with no database
        // initialization or migration.
        if (!configFile.exists()) {
            configFile.parentFile.mkdirs()
            val defaultConfig = createDefaultConfig()
            configFile.writeText(gson.toJson(defaultConfig))
            config = defaultConfig
            return defaultConfig
        }

        // Load existing config
        val existingConfig = gson.fromJson(Files.readString(configFile.toPath()), Config::class.java)
        val defaultConfig = createDefaultConfig()

        // Merge existing settings with missing default ones
        val updatedConfig = mergeConfigs(existingConfig, defaultConfig)
        // Assigned before the transition, so that the migrations see the settings being loaded
        config = updatedConfig

        // Handle transition from local to database
        if (updatedConfig.databaseSave) {
            // Initialize database adapter
            val dbConfig = updatedConfig.database
            // A false result leaves the flags rewritten below. Because updatedConfig is the same
            // object already held in config, the fallback is seen everywhere at once.
            val initialized = DatabaseManager.initialize(dbConfig)
            if (!initialized) {
                println("Failed to initialize database. Falling back to local save.")
                updatedConfig.databaseSave = false
                updatedConfig.localSave = true
            } else {
                // If previously using local save, migrate balances
                if (existingConfig.localSave && updatedConfig.databaseSave) {
                    // migrateBalancesToDatabase checks config again and returns unless both
                    // localSave and databaseSave are set, so this runs only when the file enables
                    // both.
                    migrateBalancesToDatabase()
                }
            }
        } else {
            // If using local save and previously using database, migrate balances
            if (updatedConfig.localSave && previousConfig?.databaseSave == true) {
                // Runs only on a reload, since previousConfig is null on the first load. Example:
                // reloading after editing databaseSave from true to false copies the database
                // balances into the user files.
                migrateBalancesToLocal()
            }
        }

        // Save the updated config if needed
        if (updatedConfig != existingConfig) saveUpdatedConfig(updatedConfig)

        // Assign the loaded config to the singleton
        config = updatedConfig
        return config
    }

    /**
     * Built fresh on each call, so the mutable economy list and the var flags are never shared
     * between loads.
     */
    private fun createDefaultConfig() = Config(
        commands = listOf("beco", "eco"), balanceCommands = listOf("bal", "balance"),
        economy = mutableListOf(
            EconomyConfig(
                name = "&eCobble Coin", lore = listOf("&8This is a &bcurrency", "&8Lore 2"),
                material = "minecraft:paper", custommodeldata = 7381,
                currencyType = "cobblecoins", balanceStart = BigDecimal(500), symbol = "$", isPrimary = true,
                transfer = true, withdraw = true
            ),
            EconomyConfig(
                name = "&6Gold Coin", lore = listOf("&8This is a &bcurrency", "&8Lore 2"),
                material = "minecraft:gold_ingot", custommodeldata = 1234,
                currencyType = "goldcoins", balanceStart = BigDecimal(500), symbol = "$", transfer = false,
                withdraw = false
            )
        ), messages = Messages(
            paymentSuccess = "<#95f151>Successfully paid</#> <#f9fdcb>%amount%</#> <#95f151>to</#> <#cbfdef>%player%!</#>",
            paymentReceived = "<#95f151>You have received</#> <#f9fdcb>%amount%</#> <#95f151>from</#> <#cbfdef>%player%!</#>",
            insufficientFunds = "<#a75948>Insufficient funds!</#>",
            addBalance = "<#95f151>Added</#> <#f9fdcb>%amount%</#> <#95f151>to</#> <#cbfdef>%player%!</#>",
            withdrawSuccess = "<#95f151>Successfully withdrew</#> <#f9fdcb>%amount%</#> <#d1d1d1>%currencyType%!</#>",
            withdrawFail = "<#a75948>Insufficient funds!</#>",
            removeBalance = "<#a75948>Removed</#> <#f9fdcb>%amount%</#> <#a75948>from</#> <#cbfdef>%player%!</#>",
            depositSuccess = "<#95f151>Successfully deposited</#> <#f9fdcb>%amount%</#> <#d1d1d1>%currencyType%!</#>",
            noValid = "<#a75948>Invalid funds!</#>",
            playerNotFound = "<#a75948>Player</#> <#cbfdef>%player%</#> <#a75948>not found.</#>",
            currencyNotFound = "<#a75948>Currency configuration not found for</#> <#d1d1d1>%currencyType%!</#>",
            configReloadSuccess = "<#95f151>Configuration reloaded successfully!</#>", balanceHeader = "&6Balance&8:",
            currencyLineFormat = "&8-> <#d1d1d1>%currency%:</#> <#f9fdcb>%amount%</#> <#f2ff59>%symbol%</#>",
            transferNotAllowed = "<#a75948>Transfers are not allowed for the</#> <#d1d1d1>%currencyType%</#> <#a75948>currency!</#>",
            invalidTarget = "<#a75948>The selected target</#> <#f9fdcb>%target%</#> <#a75948>is not valid for this command!</#>",
            withdrawNotAllowed = "<#a75948>Withdrawals are not allowed for the</#> <#d1d1d1>%currencyType%</#> <#a75948>currency!</#>"
        ), gui = GuiConfig(
            fillItem = GuiItem(
                material = "minecraft:black_stained_glass_pane", name = "&7"
            ), headSlots = listOf(
                10,
                11,
                12,
                13,
                14,
                15,
                16,
                19,
                20,
                21,
                22,
                23,
                24,
                25,
                28,
                29,
                30,
                31,
                32,
                33,
                34,
                37,
                38,
                39,
                40,
                41,
                42,
                43
            ), nextPageButton = ButtonConfig(
                slot = 50, material = "minecraft:arrow", name = "&aNext Page"
            ), prevPageButton = ButtonConfig(
                slot = 48, material = "minecraft:arrow", name = "&aPrevious Page"
            ), closeButton = ButtonConfig(
                slot = 49, material = "minecraft:barrier", name = "&cClose"
            ), headLore = listOf(
                "&7Name: %playerName%", "&7Balance: &e%balance%", "&7Status: %status%"
            )
        ), localSave = true, databaseSave = false, // Default to false, local saving is the default
        database = DatabaseConfig(
            type = "mysql",
            host = "localhost",
            port = 3306,
            databaseName = "economy",
            username = "root",
            password = "password"
        )
    )

    /*╭━━━━━━━━━━━━━━━━━━━━━━━━━━╮*\
      ┃      Balance Methods     ┃
    \*╰━━━━━━━━━━━━━━━━━━━━━━━━━━╯*/

    fun getBalance(playerId: UUID, currencyType: String): BigDecimal {
        // The local flag wins when both flags are set; with neither set, the method returns zero
        // and stores nothing.
        if (config.localSave) {
            val playerFile = File("config/velbenia/user/$playerId.json")
            // hasUserData reads and parses the file; the branch below parses it a second time.
            if (!hasUserData(playerId, currencyType)) {
                // A currency type that is not configured starts at zero. Only this one currency is
                // written to the file; other currencies stay absent until asked for or initialized.
                val balanceStart = config.economy.find { it.currencyType == currencyType }?.balanceStart ?: BigDecimal.ZERO
                // Reading a balance can therefore create or rewrite the user file as a side
                // effect.
                setBalance(playerId, balanceStart, currencyType)
                return balanceStart
            }

            val jsonObject = JsonParser.parseString(Files.readString(playerFile.toPath())).asJsonObject
            // A property that is present but not numeric makes asBigDecimal throw rather than
            // return zero.
            return jsonObject.get(currencyType)?.asBigDecimal ?: BigDecimal.ZERO
        } else if (config.databaseSave) {
            val adapter = DatabaseManager.getAdapter()
            // A missing adapter reads as a zero balance.
            return adapter?.getBalance(playerId, currencyType) ?: BigDecimal.ZERO
        }
        return BigDecimal.ZERO
    }

    /**
     * Balances are stored as JSON numbers keyed by currencyType. Other currencies already in the
     * file are kept, because the whole object is read, updated and rewritten.
     */
    fun setBalance(playerId: UUID, balance: BigDecimal, currencyType: String) {
        if (config.localSave) {
            val playerFile = File("config/velbenia/user/$playerId.json")
            val jsonObject = if (playerFile.exists()) JsonParser.parseString(Files.readString(playerFile.toPath())).asJsonObject else JsonObject()

            jsonObject.addProperty(currencyType, balance)
            playerFile.parentFile.mkdirs()
            playerFile.writeText(gson.toJson(jsonObject))
        } else if (config.databaseSave) {
            val adapter = DatabaseManager.getAdapter()
            // With no adapter the write is silently skipped.
            adapter?.setBalance(playerId, balance, currencyType)
        }
    }

    /**
     * Always writes the local user file, even in database mode. There the database balance
     * replaces any local value, while in local mode only missing currencies get balanceStart and
     * existing balances are left alone.
     */
    fun initializeUserData(playerId: UUID) {
        config.economy.forEach { economy ->
            val currencyType = economy.currencyType
            val playerFile = File("config/velbenia/user/$playerId.json")
            // The file is re-read on each pass, so the currencies written in earlier passes are
            // kept.
            val jsonObject = if (playerFile.exists()) JsonParser.parseString(Files.readString(playerFile.toPath())).asJsonObject else JsonObject()

            val adapter = DatabaseManager.getAdapter()

            // The adapter is fetched on each pass; when it is null, the method falls back to
            // filling defaults even if databaseSave is set.
            if (config.databaseSave && adapter != null) {
                // Fetch initial balance from the database
                val initialBalance = adapter.getBalance(playerId, currencyType)
                jsonObject.addProperty(currencyType, initialBalance)
            } else if (!jsonObject.has(currencyType)) {
                // Set default balance from config
                jsonObject.addProperty(currencyType, economy.balanceStart)
            }

            playerFile.parentFile.mkdirs()
            playerFile.writeText(gson.toJson(jsonObject))
        }
    }

    /**
     * Checks only that the key exists, not that its value is a valid number.
     */
    fun hasUserData(uuid: UUID, currencyType: String): Boolean {
        val playerFile = File("config/velbenia/user/$uuid.json")
        if (!playerFile.exists()) return false

        val jsonObject = JsonParser.parseString(Files.readString(playerFile.toPath())).asJsonObject
        return jsonObject.has(currencyType)
    }

    /*╭━━━━━━━━━━━━━━━━━━━━━━━━━━╮*\
      ┃      Helper Methods      ┃
    \*╰━━━━━━━━━━━━━━━━━━━━━━━━━━╯*/

    private fun mergeConfigs(existingConfig: Config, defaultConfig: Config): Config {
        // Ensure economy list is not empty
        // Gson leaves a key missing from the file as null
        val mergedEconomy = if (!existingConfig.economy.isNullOrEmpty()) {
            // Kept as a whole; individual economy entries are not checked against the defaults.
            existingConfig.economy
        } else {
            defaultConfig.economy
        }

        // Ensure commands list is not empty
        val mergedCommands = existingConfig.commands.orEmpty().ifEmpty { defaultConfig.commands }

        // Starting from the defaults and overriding each field means every top-level field is
        // taken from the file when present. A section such as messages that exists but lacks a key
        // is kept as it is, so that key stays null.
        return defaultConfig.copy(
            commands = mergedCommands,
            balanceCommands = existingConfig.balanceCommands.orEmpty().ifEmpty { defaultConfig.balanceCommands },
            economy = mergedEconomy,
            messages = existingConfig.messages ?: defaultConfig.messages,
            gui = existingConfig.gui ?: defaultConfig.gui,
            localSave = existingConfig.localSave,
            databaseSave = existingConfig.databaseSave,
            database = existingConfig.database ?: defaultConfig.database
        )
    }

    /**
     * Same write as saveConfig, but for a config not yet assigned to the singleton.
     */
    private fun saveUpdatedConfig(updatedConfig: Config) {
        configFile.parentFile.mkdirs()
        configFile.writeText(gson.toJson(updatedConfig))
    }

    /**
     * Re-reading the file here is what lets loadConfig see the earlier settings as previousConfig
     * and migrate between storage modes.
     */
    fun reloadConfig(): Config = loadConfig()

    fun getPrimaryCurrency(): EconomyConfig? {
        // Returns the first primary entry if several are marked, and null if none is.
        return config.economy.find { it.isPrimary }
    }

    fun getCurrencyTypeOrFallback(currencyType: String): String {
        val validCurrency = config.economy.find { it.currencyType == currencyType }
        // Example: "goldcoins" is returned unchanged when configured; "gems" becomes the primary
        // currency's type, and becomes the literal string only when no entry is primary.
        return validCurrency?.currencyType ?: getPrimaryCurrency()?.currencyType ?: "default_currency"
    }

    fun getCurrencySymbol(currencyType: String): String {
        // Unknown currency types get an empty symbol rather than an error.
        return config.economy.find { it.currencyType == currencyType }?.symbol ?: ""
    }

    /**
     * Keys are the Messages property names; an unknown key yields an empty message rather than an
     * error.
     */
    fun getMessage(key: String, vararg args: Pair<String, String>): class_5250 {
        val rawMessage = when (key) {
            "paymentSuccess" -> config.messages.paymentSuccess
            "paymentReceived" -> config.messages.paymentReceived
            "insufficientFunds" -> config.messages.insufficientFunds
            "addBalance" -> config.messages.addBalance
            "withdrawSuccess" -> config.messages.withdrawSuccess
            "withdrawFail" -> config.messages.withdrawFail
            "removeBalance" -> config.messages.removeBalance
            "depositSuccess" -> config.messages.depositSuccess
            "noValid" -> config.messages.noValid
            "playerNotFound" -> config.messages.playerNotFound
            "currencyNotFound" -> config.messages.currencyNotFound
            "configReloadSuccess" -> config.messages.configReloadSuccess
            "balanceHeader" -> config.messages.balanceHeader
            "currencyLineFormat" -> config.messages.currencyLineFormat
            "transferNotAllowed" -> config.messages.transferNotAllowed
            "invalidTarget" -> config.messages.invalidTarget
            "withdrawNotAllowed" -> config.messages.withdrawNotAllowed
            else -> ""
        }

        // Replace placeholders
        val formattedMessage = args.fold(rawMessage) { acc, (placeholder, value) ->
            acc.replace("%$placeholder%", value)
        }

        // Process color formats and return as text
        return CustomColorParser.processAllFormats(formattedMessage)
    }

    /**
     * Fixes the separators regardless of the system locale: a dot groups thousands and a comma
     * marks decimals.
     */
    object NumberFormatter {
        private val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            groupingSeparator = '.'
            decimalSeparator = ','
        }
        /**
         * At most two fraction digits, with DecimalFormat's default half-even rounding and no
         * trailing zeros. Example: 1234567.891 gives "1.234.567,89" and 1000 gives "1.000".
         */
        private val decimalFormat = DecimalFormat("#,###.##", symbols)

        fun format(value: BigDecimal): String = decimalFormat.format(value)
    }

    // Migrate balances from local files to the database
    fun migrateBalancesToDatabase() {
        // Both flags must be set; loadConfig reaches this only when the file enables both and the
        // database started.
        if (!config.localSave || !config.databaseSave) {
            return
        }

        val adapter = DatabaseManager.getAdapter()
        if (adapter == null) {
            println("Database adapter not initialized. Migration aborted.")
            return
        }

        val userFolder = File("config/velbenia/user")
        if (!userFolder.exists() || !userFolder.isDirectory) {
            println("No local user data found to migrate.")
            return
        }

        // File names must be player UUIDs; any other name makes UUID.fromString throw and stops
        // the migration partway.
        userFolder.listFiles { file -> file.extension == "json" }?.forEach { file ->
            val jsonObject = JsonParser.parseString(file.readText()).asJsonObject
            val playerId = UUID.fromString(file.nameWithoutExtension)

            config.economy.forEach { economyConfig ->
                val currencyType = economyConfig.currencyType
                // Only configured currencies are migrated, and a currency missing from the file is
                // migrated as zero.
                val balance = jsonObject.get(currencyType)?.asBigDecimal ?: BigDecimal.ZERO

                // Check if data already exists
                if (!adapter.hasUserData(playerId, currencyType)) {
                    adapter.initializeUserData(playerId, currencyType)
                    adapter.setBalance(playerId, balance, currencyType)
                    println("Migrated balance for player $playerId, currency $currencyType: $balance")
                }
            }
        }
    }

    /**
     * Copies every configured currency from the database into the user files. Database values
     * overwrite local ones for the same currency, while keys for other currencies stay in the
     * files.
     */
    fun migrateBalancesToLocal() {
        // This runs only while localSave is set on the config currently assigned to `config`; the
        // balances come from the adapter kept since the database was last in use.
        if (!config.localSave) {
            return
        }

        val adapter = DatabaseManager.getAdapter()
        if (adapter == null) {
            println("Database adapter not initialized. Migration aborted.")
            return
        }

        val userFolder = File("config/velbenia/user")
        if (!userFolder.exists()) {
            userFolder.mkdirs()
        }

        // Collect all player UUIDs across all currencies
        val allPlayers = mutableSetOf<UUID>()

        config.economy.forEach { economyConfig ->
            val currencyType = economyConfig.currencyType
            // Only players the database returns for this currency are touched; local files for
            // other players are left as they are.
            val balances = adapter.getAllBalances(currencyType)

            balances.forEach { (playerId, balance) ->
                allPlayers.add(playerId)

                // Each player may have multiple currencies, so load or create their data file
                val playerFile = File(userFolder, "$playerId.json")
                val jsonObject = if (playerFile.exists()) {
                    JsonParser.parseString(Files.readString(playerFile.toPath())).asJsonObject
                } else {
                    JsonObject()
                }

                jsonObject.addProperty(currencyType, balance)
                // Each player's file is rewritten once per currency, so the last currency
                // processed sees the earlier ones already in the file.
                playerFile.writeText(gson.toJson(jsonObject))
            }
        }

        // The set counts distinct players. Example: one player holding two currencies counts once.
        println("Migration to local complete. Migrated data for ${allPlayers.size} players.")
    }
}
