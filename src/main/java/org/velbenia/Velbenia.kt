/*
 * When the Fabric loader initializes the mod, this runs BEconfig.loadConfig.
 */
package org.velbenia

import net.fabricmc.api.ModInitializer

class Velbenia : ModInitializer {
    override fun onInitialize() {
        BEconfig.loadConfig()
    }
}
