// Stand-in for Minecraft's KeyBinding: registers itself under its key code and counts the presses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<Integer, class_304> KEYS = new HashMap<>();
    private int presses;

    public class_304(String translationKey, int code, String category) {
        KEYS.put(code, this);
    }

    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    /** A press of the key with this GLFW code. */
    public static void method_1420(int code) {
        class_304 key = KEYS.get(code);
        if (key != null) key.presses++;
    }
}
