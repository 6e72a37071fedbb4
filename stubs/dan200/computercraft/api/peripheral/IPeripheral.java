// Stand-in for CC:Tweaked's IPeripheral: a block's face as computers see it.
package dan200.computercraft.api.peripheral;

import org.jetbrains.annotations.Nullable;

public interface IPeripheral {
    String getType();

    boolean equals(@Nullable IPeripheral other);
}
