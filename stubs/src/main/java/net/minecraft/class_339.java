// Stand-in for Minecraft's ClickableWidget.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    private class_2561 message;

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    /** A click on the widget. */
    public void method_25306() {
    }

    String state() {
        return field_22763 ? "" : " (inactive)";
    }
}
