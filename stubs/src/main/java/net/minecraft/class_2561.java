// Stand-in for Minecraft's Text: a literal with a style and the texts appended to it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2561 {
    final String text;
    final List<class_2561> siblings = new ArrayList<>();
    class_2583 style = new class_2583(null, null);

    class_2561(String text) {
        this.text = text;
    }

    public static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain string. */
    public String getString() {
        StringBuilder b = new StringBuilder(text);
        siblings.forEach(s -> b.append(s.getString()));
        return b.toString();
    }

    /** As the stand-in game prints it: {RRGGBB} where the colour changes, its click action after a clickable part. */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        print(b, null, new Integer[1]);
        return b.toString();
    }

    private void print(StringBuilder b, Integer parentColor, Integer[] shown) {
        Integer color = style.color() != null ? style.color() : parentColor;
        if (color != null && !color.equals(shown[0])) b.append(String.format("{%06X}", color));
        shown[0] = color;
        b.append(text);
        siblings.forEach(s -> s.print(b, color, shown));
        if (style.click() != null) b.append(style.click());
    }
}
