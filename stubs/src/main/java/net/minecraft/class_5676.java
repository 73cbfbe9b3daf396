// Stand-in for Minecraft's CyclingButtonWidget, as the on/off button: a click flips it.
package net.minecraft;

public class class_5676<T> extends class_339 {
    private T value;

    private class_5676(T value, class_2561 option) {
        this.value = value;
        method_25355(option);
    }

    public static class_5677<Boolean> method_32613(boolean initial) {
        return new class_5677<>(initial);
    }

    public T method_32603() {
        return value;
    }

    public void method_32605(T value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void method_25306() {
        value = (T) (Boolean) !(Boolean) value;
    }

    @Override
    public String toString() {
        return "toggle \"" + method_25369().getString() + "\": " + (Boolean.TRUE.equals(value) ? "ON" : "OFF") + state();
    }

    public record class_5677<T>(T initial) {
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 option, class_5679<T> onChange) {
            // Position, size and onChange are dropped, so a click flips the value without calling
            // the callback, unlike Minecraft's cycling button.
            return new class_5676<>(initial, option);
        }
    }

    public interface class_5679<T> {
        void method_32620(class_5676<T> button, T value);
    }
}
