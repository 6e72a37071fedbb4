// Stand-in for ProjectE's EMCRemapEvent, posted on the game bus after EMC values are mapped.
package moze_intel.projecte.api.event;

import net.neoforged.bus.api.Event;

public class EMCRemapEvent extends Event {
}
