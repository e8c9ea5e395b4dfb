/*
 * Translations are reread from the mods' en_us.json on every getString call; the game loads its
 * language table once.
 */
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Stand-in for Minecraft's chat text: literal, or a key translated from the loaded mods' en_us.json. */
public final class Component {
    private final String text;
    private final boolean translatable;

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        if (!translatable) return text;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            try (InputStream in = loader.getResourceAsStream("assets/" + mod.getMetadata().getId() + "/lang/en_us.json")) {
                if (in == null) continue;
                JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (lang.has(text)) return lang.get(text).getAsString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return text;
    }
}
