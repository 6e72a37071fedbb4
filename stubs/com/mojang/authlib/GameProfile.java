// Stand-in for Mojang's GameProfile: who a player is; only the UUID is kept.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;

    /**
     * The name is dropped here; authlib's GameProfile keeps it for getName().
     */
    public GameProfile(UUID id, String name) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
