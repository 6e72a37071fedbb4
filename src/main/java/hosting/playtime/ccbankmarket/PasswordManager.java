package hosting.playtime.ccbankmarket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Manages generated banking passwords using UUID-based authentication.
 * Passwords are generated as 8-character codes and stored per player UUID.
 * Also maintains a name-to-UUID cache to support offline player lookups.
 */
public class PasswordManager {
    private static final Map<UUID, String> passwords = new HashMap<>();
    private static final Map<String, UUID> nameToUUID = new HashMap<>();
    private static final String SAVE_FILE = "ccbankmarket_passwords.dat";
    /**
     * The alphabet has 55 symbols. An 8-character code therefore has 55^8 possible values, about
     * 8.4e13.
     */
    private static final String CHARSET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789"; // No confusing chars (0,O,1,l,I)
    private static final int PASSWORD_LENGTH = 8;
    private static final SecureRandom random = new SecureRandom();

    /**
     * Generate a new password for a player UUID. Overwrites existing password.
     */
    public static String generatePassword(UUID playerUUID, String playerName) {
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            // SecureRandom.nextInt(bound) draws uniformly, so no character in the alphabet is
            // favored.
            sb.append(CHARSET.charAt(random.nextInt(CHARSET.length())));
        }
        String password = sb.toString();
        passwords.put(playerUUID, password);

        // Also cache the name mapping if provided
        if (playerName != null) {
            // Name keys are stored in lower case, so name lookups ignore case. A name used by a
            // second UUID replaces the earlier mapping.
            nameToUUID.put(playerName.toLowerCase(), playerUUID);
        }

        // Each change is written to disk at once. Without a running server, save() only logs a
        // warning, and the change exists only in memory until the next save.
        save();
        return password;
    }

    /**
     * Generate a new password for a player UUID (no name caching).
     */
    public static String generatePassword(UUID playerUUID) {
        return generatePassword(playerUUID, null);
    }

    /**
     * Set a specific password for a player.
     */
    public static void setPassword(UUID playerUUID, String playerName, String password) {
        // The password is stored exactly as given, with no length or alphabet check.
        passwords.put(playerUUID, password);
        if (playerName != null) {
            nameToUUID.put(playerName.toLowerCase(), playerUUID);
        }
        save();
    }

    /**
     * Get an existing password or generate a new one if none exists.
     */
    public static String getOrCreatePassword(UUID playerUUID, String playerName) {
        // Always update name cache if provided
        if (playerName != null) {
            nameToUUID.put(playerName.toLowerCase(), playerUUID);
        }

        // When no password exists yet, a new one is generated. That path caches the name again and
        // writes to disk.
        if (!passwords.containsKey(playerUUID)) {
            return generatePassword(playerUUID, playerName);
        }
        return passwords.get(playerUUID);
    }

    /**
     * Get an existing password or generate a new one if none exists.
     */
    public static String getOrCreatePassword(UUID playerUUID) {
        return getOrCreatePassword(playerUUID, null);
    }

    /**
     * Verify a password for a player name.
     */
    public static boolean verify(String playerName, String password) {
        if (playerName == null || password == null)
            return false;

        // Look up UUID by name
        UUID uuid = getUUIDForName(playerName);
        if (uuid == null)
            return false;

        String storedPassword = passwords.get(uuid);
        // The stored password may be null if the name resolves but the UUID has none; equals then
        // returns false. The comparison is case-sensitive.
        return password.equals(storedPassword);
    }

    /**
     * Verify the password of a server operator; the peripherals' admin functions require one.
     */
    public static boolean verifyOperator(String playerName, String password) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return verify(playerName, password) && server != null
                && server.getPlayerList().isOp(new GameProfile(getUUIDForName(playerName), playerName));
    }

    /**
     * Get UUID for a player name. First checks cache, then server lookup.
     */
    public static UUID getUUIDForName(String playerName) {
        if (playerName == null)
            return null;

        String lowerName = playerName.toLowerCase();

        // Check cache first
        UUID cachedUUID = nameToUUID.get(lowerName);
        // Cached entries come first. An offline player can be found only if an earlier call cached
        // the name.
        if (cachedUUID != null) {
            return cachedUUID;
        }

        // Try to get from server (for online players)
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // getPlayerByName is given the original spelling, but the result is cached under the
            // lower-case key.
            ServerPlayer player = server.getPlayerList().getPlayerByName(playerName);
            if (player != null) {
                UUID uuid = player.getUUID();
                // Cache it for future lookups
                nameToUUID.put(lowerName, uuid);
                return uuid;
            }
        }

        return null;
    }

    /**
     * Check if a player has a password.
     */
    public static boolean hasPassword(UUID playerUUID) {
        return passwords.containsKey(playerUUID);
    }

    private static Path getSaveFile() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return null;
        return server.getWorldPath(LevelResource.ROOT).resolve(SAVE_FILE);
    }

    public static void save() {
        Path saveFile = getSaveFile();
        if (saveFile == null) {
            CCBankMarket.LOGGER.warn("Cannot save passwords: no server available");
            return;
        }

        // The whole state is written to a temporary file every time, which then replaces the save
        // file, so a failed write leaves the last good save in place. An IOException is logged and
        // not thrown, so callers cannot tell that a save failed.
        Path tempFile = saveFile.resolveSibling(SAVE_FILE + ".tmp");
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(Files.newOutputStream(tempFile)))) {

            // Save passwords
            out.writeInt(passwords.size());
            for (Map.Entry<UUID, String> entry : passwords.entrySet()) {
                out.writeLong(entry.getKey().getMostSignificantBits());
                out.writeLong(entry.getKey().getLeastSignificantBits());
                out.writeUTF(entry.getValue());
            }

            // Save name-to-UUID mapping
            out.writeInt(nameToUUID.size());
            for (Map.Entry<String, UUID> entry : nameToUUID.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeLong(entry.getValue().getMostSignificantBits());
                out.writeLong(entry.getValue().getLeastSignificantBits());
            }
        } catch (IOException e) {
            CCBankMarket.LOGGER.error("Failed to save passwords: {}", e.getMessage());
            return;
        }
        try {
            Files.move(tempFile, saveFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            CCBankMarket.LOGGER.debug("Saved {} passwords and {} name mappings", passwords.size(), nameToUUID.size());
        } catch (IOException e) {
            CCBankMarket.LOGGER.error("Failed to save passwords: {}", e.getMessage());
        }
    }

    public static void load() {
        Path saveFile = getSaveFile();
        if (saveFile == null || !Files.exists(saveFile)) {
            return;
        }

        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(Files.newInputStream(saveFile)))) {

            // The maps are cleared only after the file has opened. A read failure partway through
            // leaves whatever entries were read up to that point.
            passwords.clear();
            nameToUUID.clear();

            // Load passwords
            int passwordCount = in.readInt();
            for (int i = 0; i < passwordCount; i++) {
                long mostSig = in.readLong();
                long leastSig = in.readLong();
                String password = in.readUTF();
                passwords.put(new UUID(mostSig, leastSig), password);
            }

            // Load name-to-UUID mapping (may not exist in old saves)
            if (in.available() > 0) {
                int nameCount = in.readInt();
                for (int i = 0; i < nameCount; i++) {
                    String name = in.readUTF();
                    long mostSig = in.readLong();
                    long leastSig = in.readLong();
                    // Keys are put back as stored, and they were written in lower case, which
                    // keeps lookups consistent.
                    nameToUUID.put(name, new UUID(mostSig, leastSig));
                }
                CCBankMarket.LOGGER.info("Loaded {} passwords and {} name mappings", passwordCount, nameCount);
            } else {
                CCBankMarket.LOGGER.info("Loaded {} passwords (no name mappings in save file)", passwordCount);
            }
        } catch (IOException e) {
            CCBankMarket.LOGGER.error("Failed to load passwords: {}", e.getMessage());
        }
    }

    /**
     * Clear all passwords and name mappings.
     */
    public static void clear() {
        passwords.clear();
        nameToUUID.clear();
        // Saving right after clearing leaves an empty file on disk, so the cleared state remains
        // after a restart.
        save();
    }
}
