// Stand-in for CC:Tweaked's PeripheralCapability: the block capability through which computers find peripherals.
package dan200.computercraft.api.peripheral;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class PeripheralCapability {
    private static final BlockCapability<IPeripheral, Direction> CAPABILITY = new BlockCapability<>();

    public static BlockCapability<IPeripheral, Direction> get() {
        return CAPABILITY;
    }
}
