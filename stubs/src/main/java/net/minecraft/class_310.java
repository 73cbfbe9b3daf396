// Stand-in for Minecraft's client: the task queue, the open screen, clipboard, chat and the player.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static class_310 instance;

    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final class_309 field_1774 = new class_309();
    public final class_329 field_1705 = new class_329();
    public final class_746 field_1724 = new class_746();
    public class_437 screen;
    public int width = 427, height = 240;
    private final class_320 session;

    public class_310(class_320 session) {
        this.session = session;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public class_320 method_1548() {
        return session;
    }

    public void method_1507(class_437 screen) {
        this.screen = screen;
        if (screen != null) screen.method_25423(this, width, height);
    }

    public static final class class_309 {
        public void method_1455(String text) {
            // Prints the text instead of setting the system clipboard as Minecraft's keyboard
            // does.
            System.out.println("clipboard: " + text);
        }
    }

    /** The in-game HUD, and its chat. */
    public static final class class_329 {
        public class_329 method_1743() {
            return this;
        }

        public void method_1812(class_2561 message) {
            System.out.println("chat: " + message);
        }
    }

    public static final class class_746 {
        public final class_634 field_3944 = new class_634();
    }

    public static final class class_634 {
        public void method_45729(String message) {
            // Prints the message with the session's name instead of sending it to the server as
            // Minecraft does.
            System.out.println("<" + instance.session.method_1676() + "> " + message);
        }
    }
}
