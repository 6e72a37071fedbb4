// Stand-in for Minecraft's ResourceLocation: a namespace:path id ("minecraft" when no namespace).
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    public static ResourceLocation tryParse(String id) {
        // A null id gives null in this stub, unlike Minecraft, which throws.
        if (id == null) return null;
        int colon = id.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) return null;
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
