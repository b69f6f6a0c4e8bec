// Stand-in for the Fabric loader's server launcher: it reads fabric.mod.json from the classpath
// and calls onInitialize() on each class named under entrypoints.main, as the loader does.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ModInitializer;

public final class KnotServer {
    /**
     * Unlike the real launcher, this only runs main entrypoints and starts no server.
     */
    public static void main(String[] args) throws Exception {
        try (Reader reader = new InputStreamReader(KnotServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
    }
}
