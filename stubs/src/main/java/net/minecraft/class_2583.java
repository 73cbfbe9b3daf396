// Stand-in for Minecraft's Style: the colour and the click action; underline and hover change nothing here.
package net.minecraft;

public record class_2583(Integer color, class_2558 click) {
    public class_2583 method_36139(int rgb) {
        return new class_2583(rgb, click);
    }

    public class_2583 method_30938(Boolean underline) {
        return this;
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, clickEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return this;
    }
}
