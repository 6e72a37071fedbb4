// Working replacement for the bank mod's block entity types: the bank terminal.
package net.kroia.banksystem.entity;

import java.util.function.Supplier;

import net.kroia.banksystem.entity.custom.BankTerminalBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BankSystemEntities {
    private static final BlockEntityType<BankTerminalBlockEntity> BANK_TERMINAL = new BlockEntityType<>(BankTerminalBlockEntity::new);

    public static final Supplier<BlockEntityType<BankTerminalBlockEntity>> BANK_TERMINAL_BLOCK_ENTITY = () -> BANK_TERMINAL;
}
