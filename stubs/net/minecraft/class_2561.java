// Stand-in for Minecraft's Text (intermediary class_2561): the game provides the real one.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    /** empty */
    static class_5250 method_43473() {
        return new class_5250("");
    }

    String getString();

    /** siblings */
    List<class_2561> method_10855();

    /** style */
    class_2583 method_10866();
}
