// Stand-in for Minecraft's TextRenderer: 6 units a character, lines wrapped at spaces.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            // Every character counts as 6 units here; Minecraft's renderer measures each glyph's
            // own width.
            if (line.length() > 0 && (line.length() + 1 + word.length()) * 6 > width) {
                lines.add(new class_5481(line.toString()));
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        lines.add(new class_5481(line.toString()));
        return lines;
    }
}
