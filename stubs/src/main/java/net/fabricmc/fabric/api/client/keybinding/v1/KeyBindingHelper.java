// Stand-in for Fabric's key binding registry: a key binding registers itself with the game when made.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    public static class_304 registerKeyBinding(class_304 key) {
        return key;
    }
}
