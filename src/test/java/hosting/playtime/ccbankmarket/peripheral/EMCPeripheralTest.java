/*
 * Checks the EMC peripheral of an example server against the fixed EMC table. Items in the table
 * give their value, a registered item outside it gives 0 or false, and an id that is unregistered
 * or not an id throws on single lookups.
 */
package hosting.playtime.ccbankmarket.peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dan200.computercraft.api.lua.LuaException;

import hosting.playtime.ccbankmarket.example.ExampleServer;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EMCPeripheralTest {

    @Test
    void emcValuesFromTheCondenser(@TempDir Path world) throws LuaException {
        EMCPeripheral emc = (EMCPeripheral) new ExampleServer(new MinecraftServer(world)).peripheral("emc");

        assertEquals(8192, emc.getEMC("minecraft:diamond"));
        assertTrue(emc.hasEMC("minecraft:diamond"));
        assertFalse(emc.hasEMC("minecraft:bedrock"));
        assertEquals(256, emc.getSellValue("minecraft:iron_ingot"));
        assertEquals(Map.of("emc", 0L, "sellValue", 0L, "hasEMC", false), emc.getEMCInfo("minecraft:bedrock"));
        // The bulk call takes a Lua-style table keyed 1.0, 2.0 and 3.0, and answers ids it can't
        // resolve with 0 rather than throwing.
        assertEquals(Map.of("minecraft:gold_ingot", 2048L, "minecraft:no_such_item", 0L, "Not An Id", 0L),
                emc.getBulkEMC(Map.of(1.0, "minecraft:gold_ingot", 2.0, "minecraft:no_such_item", 3.0, "Not An Id")));

        // Bedrock is registered and only lacks EMC, while an unregistered id is an error.
        assertEquals("Item not found: minecraft:no_such_item",
                assertThrows(LuaException.class, () -> emc.getEMC("minecraft:no_such_item")).getMessage());
        assertThrows(LuaException.class, () -> emc.getEMCInfo("Not An Id"));
    }
}
