/*
 * Reads a string once from left to right and builds one empty root text whose children are styled
 * runs. Plain characters collect in a buffer. Every code or tag first flushes that buffer with the
 * style then in force, and only then changes the style. Hex tags push the outer style onto a
 * stack, and closing tags pop it.
 */
package org.velbenia.utils

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5250
import net.minecraft.class_5251

object CustomColorParser {
    private val hexTag = Regex("<#([0-9a-fA-F]{6})>")

    /**
     * Turns &-codes and <#RRGGBB>text</#> tags into one text made of styled runs.
     * After </#> the style in force before the tag comes back.
     */
    fun processAllFormats(text: String): class_5250 {
        val result = class_2561.method_43473()
        val outerStyles = ArrayDeque<class_2583>()
        var style = class_2583.field_24360
        val run = StringBuilder()

        fun flush() {
            if (run.isNotEmpty()) result.method_10852(class_2561.method_43470(run.toString()).method_10862(style))
            run.clear()
        }

        var i = 0
        while (i < text.length) {
            // An ampersand that ends the string, or that comes before an unknown code, falls to
            // the else branch and stays literal, so "a & b" is unchanged.
            val formatting = if (text[i] == '&' && i + 1 < text.length) class_124.method_544(text[i + 1]) else null
            val tag = hexTag.matchAt(text, i)
            when {
                formatting != null -> {
                    flush()
                    style = if (formatting == class_124.field_1070) class_2583.field_24360 else style.method_27707(formatting)
                    i += 2
                }
                tag != null -> {
                    flush()
                    outerStyles.addLast(style)
                    style = style.method_27703(class_5251.method_27717(tag.groupValues[1].toInt(16)))
                    i += tag.value.length
                }
                text.startsWith("</#>", i) -> {
                    flush()
                    // A stray </#> with nothing pushed keeps the current style.
                    style = outerStyles.removeLastOrNull() ?: style
                    i += 4
                }
                else -> run.append(text[i++])
            }
        }
        flush()
        return result
    }
}
