// Stand-in for Minecraft's ButtonWidget and its builder.
package net.minecraft;

public class class_4185 extends class_339 {
    private final class_4241 onPress;

    private class_4185(class_2561 message, class_4241 onPress) {
        method_25355(message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(new class_4185(message, onPress));
    }

    @Override
    public void method_25306() {
        onPress.method_25306(this);
    }

    @Override
    public String toString() {
        return "button \"" + method_25369().getString() + "\"" + state();
    }

    public interface class_4241 {
        void method_25306(class_4185 button);
    }

    public record class_7840(class_4185 button) {
        public class_7840 method_46434(int x, int y, int width, int height) {
            return this;
        }

        public class_4185 method_46431() {
            return button;
        }
    }
}
