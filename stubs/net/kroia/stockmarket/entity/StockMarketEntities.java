// Working replacement for the stock market mod's block entity types: the stock market block.
package net.kroia.stockmarket.entity;

import java.util.function.Supplier;

import net.kroia.stockmarket.entity.custom.StockMarketBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class StockMarketEntities {
    private static final BlockEntityType<StockMarketBlockEntity> STOCK_MARKET = new BlockEntityType<>(StockMarketBlockEntity::new);

    public static final Supplier<BlockEntityType<StockMarketBlockEntity>> STOCK_MARKET_BLOCK_ENTITY = () -> STOCK_MARKET;
}
