package hosting.playtime.ccbankmarket;

import hosting.playtime.ccbankmarket.bot.FloorBot;
import hosting.playtime.ccbankmarket.bot.FloorBotConfig;
import hosting.playtime.ccbankmarket.peripheral.BankTerminalPeripheral;
import hosting.playtime.ccbankmarket.peripheral.EMCPeripheral;
import hosting.playtime.ccbankmarket.peripheral.StockMarketPeripheral;

import moze_intel.projecte.api.event.EMCRemapEvent;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CC BankMarket Integration - exposes banking, stock market, and EMC to CC:Tweaked.
 */
@Mod(CCBankMarket.MOD_ID)
public class CCBankMarket {
    public static final String MOD_ID = "ccbankmarket";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The config is registered here, while the mod is being constructed, and the capability
     * listener goes on the mod bus. The game event handlers go on the NeoForge bus.
     */
    public CCBankMarket(IEventBus modEventBus, ModContainer container) {
        LOGGER.info("CC BankMarket Integration loading...");

        // Register config
        container.registerConfig(ModConfig.Type.COMMON, FloorBotConfig.SPEC);

        // Register capabilities during mod construction
        modEventBus.addListener(this::registerCapabilities);

        // Register event handlers
        NeoForge.EVENT_BUS.register(this);
    }

    /**
     * Tick the FloorBot system each server tick.
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs on the Post phase, so the bot acts after the server has finished its own work for
        // the tick. FloorBot is a process-wide singleton, so every tick reaches the same instance.
        FloorBot.getInstance().onServerTick(event.getServer());
    }

    /**
     * Initialize market items when EMC mapping updates.
     */
    @SubscribeEvent
    public void onEMCRemap(EMCRemapEvent event) {
        LOGGER.info("EMC Remap detected, initializing FloorBot market items...");
        // Market items are set up on the first remap rather than at startup, because EMC values
        // exist only once ProjectE has mapped them. Once that has completed, later remaps change
        // nothing.
        FloorBot.getInstance().initializeMarketItems();
    }

    /**
     * Register /bank commands.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("Registering /bank commands...");
        BankCommands.register(event.getDispatcher());
    }

    /**
     * Load passwords when server starts.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("Loading bank passwords...");
        // Loading waits for server start because the save path comes from the world folder, which
        // is not available earlier. load() replaces the in-memory maps, so anything set before
        // this point is lost.
        PasswordManager.load();
    }

    /**
     * Save passwords when server stops.
     */
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Saving bank passwords...");
        // Every change already saves on its own; this final save covers state that was changed
        // without going through save().
        PasswordManager.save();
    }

    /**
     * Runs once on the mod bus. Each peripheral registers its own capability providers.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        LOGGER.info("Registering CC peripherals for BankSystem, StockMarket, and ProjectE...");
        BankTerminalPeripheral.register(event);
        StockMarketPeripheral.register(event);
        EMCPeripheral.register(event);
        LOGGER.info("CC peripherals registered!");
    }
}
