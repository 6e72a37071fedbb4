package hosting.playtime.ccbankmarket.peripheral;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import moze_intel.projecte.api.proxy.IEMCProxy;
import moze_intel.projecte.gameObjs.block_entities.CondenserBlockEntity;
import moze_intel.projecte.gameObjs.registries.PEBlockEntityTypes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Peripheral for ProjectE Condenser.
 * Provides read-only access to EMC values via IEMCProxy.
 */
public class EMCPeripheral implements IPeripheral {

    /**
     * Values come from the global IEMCProxy, so every condenser gives the same answers; the field
     * only serves equals.
     */
    private final CondenserBlockEntity condenser;

    public EMCPeripheral(CondenserBlockEntity condenser) {
        this.condenser = condenser;
    }

    @Override
    public String getType() {
        return "emc";
    }

    // ==================== Public API ====================

    /**
     * Get the EMC value for an item.
     * @param itemId The item registry ID (e.g., "minecraft:diamond")
     * @return The EMC value
     */
    @LuaFunction(mainThread = true)
    public final long getEMC(String itemId) throws LuaException {
        // Unparseable or unregistered IDs throw here, unlike getBulkEMC, which maps them to 0.
        ItemStack stack = getItemStack(itemId);
        if (stack.isEmpty()) {
            throw new LuaException("Item not found: " + itemId);
        }
        return IEMCProxy.INSTANCE.getValue(stack);
    }

    /**
     * Check if an item has an EMC value.
     * @param itemId The item registry ID
     * @return True if the item has a known EMC value
     */
    @LuaFunction(mainThread = true)
    public final boolean hasEMC(String itemId) throws LuaException {
        ItemStack stack = getItemStack(itemId);
        if (stack.isEmpty()) {
            throw new LuaException("Item not found: " + itemId);
        }
        return IEMCProxy.INSTANCE.hasValue(stack);
    }

    /**
     * Get the EMC sell value for an item.
     * @param itemId The item registry ID
     * @return The EMC sell value
     */
    @LuaFunction(mainThread = true)
    public final long getSellValue(String itemId) throws LuaException {
        ItemStack stack = getItemStack(itemId);
        if (stack.isEmpty()) {
            throw new LuaException("Item not found: " + itemId);
        }
        // This is the separate sell value, not the value returned by getEMC.
        return IEMCProxy.INSTANCE.getSellValue(stack);
    }

    /**
     * Get comprehensive EMC info for an item in a single call.
     * @param itemId The item registry ID
     * @return Map with "emc", "sellValue", and "hasEMC" fields
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Object> getEMCInfo(String itemId) throws LuaException {
        ItemStack stack = getItemStack(itemId);
        if (stack.isEmpty()) {
            throw new LuaException("Item not found: " + itemId);
        }

        // All three lookups use the same single-item stack.
        Map<String, Object> info = new HashMap<>();
        info.put("emc", IEMCProxy.INSTANCE.getValue(stack));
        info.put("sellValue", IEMCProxy.INSTANCE.getSellValue(stack));
        info.put("hasEMC", IEMCProxy.INSTANCE.hasValue(stack));
        return info;
    }

    /**
     * Get EMC values for multiple items at once (batch operation).
     * @param itemIds Lua table (list) of item registry IDs
     * @return Map of item IDs to their EMC values
     */
    @LuaFunction(mainThread = true)
    public final Map<String, Long> getBulkEMC(Map<?, ?> itemIds) {
        // Only the table's values are read, and keys are ignored. A repeated ID collapses to one
        // entry. Example: {"minecraft:diamond", "bad id"} gives {minecraft:diamond = its value,
        // bad id = 0}.
        Map<String, Long> results = new HashMap<>();

        for (Object value : itemIds.values()) {
            // Entries that are not strings are turned into text instead of being rejected.
            String itemId = String.valueOf(value);
            try {
                ItemStack stack = getItemStack(itemId);
                if (!stack.isEmpty()) {
                    results.put(itemId, IEMCProxy.INSTANCE.getValue(stack));
                } else {
                    results.put(itemId, 0L);
                }
            } catch (Exception e) {
                // Failed lookups count as 0
                results.put(itemId, 0L);
            }
        }

        return results;
    }

    // ==================== Helpers ====================

    /**
     * Convert an item ID to an ItemStack.
     * @param itemId The item registry ID (e.g., "minecraft:diamond")
     * @return The ItemStack, or EMPTY if invalid
     */
    private ItemStack getItemStack(String itemId) {
        // tryParse returns null for malformed IDs; an ID without a namespace, such as "diamond",
        // is read as "minecraft:diamond".
        ResourceLocation loc = ResourceLocation.tryParse(itemId);
        if (loc == null) {
            return ItemStack.EMPTY;
        }
        Optional<Item> itemOpt = BuiltInRegistries.ITEM.getOptional(loc);
        if (itemOpt.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The stack holds one item, so all values returned are for a single item.
        return new ItemStack(itemOpt.get());
    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {
        return other instanceof EMCPeripheral o && condenser == o.condenser;
    }

    /**
     * Register capabilities for condenser block entities.
     */
    public static void register(RegisterCapabilitiesEvent event) {
        try {
            // Register for the base condenser
            BlockEntityType<CondenserBlockEntity> type = PEBlockEntityTypes.CONDENSER.get();
            event.registerBlockEntity(
                    PeripheralCapability.get(),
                    type,
                    (blockEntity, direction) -> new EMCPeripheral(blockEntity)
            );

            // Also register for condenser mk2 (has different block entity type)
            BlockEntityType<? extends CondenserBlockEntity> typeMk2 = PEBlockEntityTypes.CONDENSER_MK2.get();
            // Mk2 has its own block entity type, so the base registration does not cover it.
            event.registerBlockEntity(
                    PeripheralCapability.get(),
                    typeMk2,
                    (blockEntity, direction) -> new EMCPeripheral(blockEntity)
            );
        } catch (Exception e) {
            // If the base type fails, mk2 is never registered either, since both share this try
            // block.
            System.err.println("[CCBankMarket] Failed to register emc peripheral: " + e.getMessage());
        }
    }
}
