/*
 * Loads the mod the way the loader does, on a fresh mod bus and container, and checks what it
 * registered: the floor bot's config spec as the common config, and a peripheral type for each
 * supported block entity, with both condenser tiers sharing the emc type.
 */
package hosting.playtime.ccbankmarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import hosting.playtime.ccbankmarket.bot.FloorBotConfig;

import moze_intel.projecte.gameObjs.registries.PEBlockEntityTypes;

import net.kroia.banksystem.entity.BankSystemEntities;
import net.kroia.stockmarket.entity.StockMarketEntities;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.junit.jupiter.api.Test;

class ModLoadingTest {

    /**
     * Builds a fresh block entity and asks for the capability with a null context, as the example
     * host does.
     */
    private static String peripheralType(BlockEntityType<?> type) {
        return PeripheralCapability.get().getCapability(type.create(), null).getType();
    }

    @Test
    void theModRegistersItsConfigAndAPeripheralForEachBlock() {
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer();
        new CCBankMarket(modBus, container);
        // Posted after construction, so the mod's listeners are already on the bus.
        modBus.post(new RegisterCapabilitiesEvent());

        assertSame(FloorBotConfig.SPEC, container.getConfig(ModConfig.Type.COMMON));
        assertEquals("bank_terminal", peripheralType(BankSystemEntities.BANK_TERMINAL_BLOCK_ENTITY.get()));
        assertEquals("stock_market", peripheralType(StockMarketEntities.STOCK_MARKET_BLOCK_ENTITY.get()));
        assertEquals("emc", peripheralType(PEBlockEntityTypes.CONDENSER.get()));
        assertEquals("emc", peripheralType(PEBlockEntityTypes.CONDENSER_MK2.get()));
    }
}
