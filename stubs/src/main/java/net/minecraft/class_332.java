// Stand-in for Minecraft's DrawContext: each text drawn is printed with its colour.
package net.minecraft;

public class class_332 {
    public void method_27534(class_327 renderer, class_2561 text, int x, int y, int color) {
        print(text.getString(), color);
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        print(text, color);
        return x + 6 * text.length();
    }

    public void method_35719(class_327 renderer, class_5481 text, int x, int y, int color) {
        print(text.text(), color);
    }

    private static void print(String text, int color) {
        System.out.printf("text %06X %s%n", color & 0xFFFFFF, text);
    }
}
