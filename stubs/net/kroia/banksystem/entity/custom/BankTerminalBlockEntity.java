// Working replacement for the bank mod's bank terminal block entity.
package net.kroia.banksystem.entity.custom;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BankTerminalBlockEntity extends BlockEntity {
    public BankTerminalBlockEntity(BlockEntityType<?> type) {
        super(type);
    }
}
