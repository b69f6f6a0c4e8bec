// Stand-in for Minecraft's Style (intermediary class_2583), an immutable value: the game provides the real one.
package net.minecraft;

import java.util.EnumSet;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, EnumSet.noneOf(class_124.class));

    private final class_5251 color;
    private final EnumSet<class_124> formats;

    private class_2583(class_5251 color, EnumSet<class_124> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** withColor */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, formats);
    }

    /** withExclusiveFormatting: a colour replaces the colour and clears the formats, a format adds to them */
    public class_2583 method_27707(class_124 formatting) {
        if (formatting.color != null) {
            return new class_2583(class_5251.method_27717(formatting.color), EnumSet.noneOf(class_124.class));
        }
        // Here RESET is added as a format; Minecraft returns the empty style.
        EnumSet<class_124> added = EnumSet.of(formatting);
        added.addAll(formats);
        return new class_2583(color, added);
    }

    /** color */
    public class_5251 method_10973() {
        return color;
    }

    /** bold */
    public boolean method_10984() {
        return formats.contains(class_124.BOLD);
    }
}
