// Stand-in for ProjectE's condenser block entity (both the condenser and its mk2).
package moze_intel.projecte.gameObjs.block_entities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class CondenserBlockEntity extends BlockEntity {
    public CondenserBlockEntity(BlockEntityType<?> type) {
        super(type);
    }
}
