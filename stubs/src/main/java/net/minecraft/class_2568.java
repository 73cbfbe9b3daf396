// Stand-in for Minecraft's HoverEvent; nothing hovers in the stand-in game.
package net.minecraft;

public class class_2568 {
    public class_2568(class_5247 action, Object contents) {
    }

    public static final class class_5247 {
        public static final class_5247 field_24342 = new class_5247();
    }
}
