// Working replacement for the stock market mod's stock market block entity.
package net.kroia.stockmarket.entity.custom;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class StockMarketBlockEntity extends BlockEntity {
    public StockMarketBlockEntity(BlockEntityType<?> type) {
        super(type);
    }
}
