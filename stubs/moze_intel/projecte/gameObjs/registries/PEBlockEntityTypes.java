// Stand-in for ProjectE's block entity types: the condenser and the condenser mk2.
package moze_intel.projecte.gameObjs.registries;

import java.util.function.Supplier;

import moze_intel.projecte.gameObjs.block_entities.CondenserBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;

public class PEBlockEntityTypes {
    private static final BlockEntityType<CondenserBlockEntity> CONDENSER_TYPE = new BlockEntityType<>(CondenserBlockEntity::new);
    private static final BlockEntityType<CondenserBlockEntity> CONDENSER_MK2_TYPE = new BlockEntityType<>(CondenserBlockEntity::new);

    public static final Supplier<BlockEntityType<CondenserBlockEntity>> CONDENSER = () -> CONDENSER_TYPE;
    public static final Supplier<BlockEntityType<CondenserBlockEntity>> CONDENSER_MK2 = () -> CONDENSER_MK2_TYPE;
}
