/*
 * EMOJI maps each emoticon to its emoji, and a static block joins its keys into one alternation
 * pattern. emojify replaces each standalone match with the emoji found under the matched text.
 */
package com.zenvavan.glocomgo.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the common text emoticons of a message, such as ":)", into emoji.
 */
public final class Emoticons {

    /**
     * LinkedHashMap keeps the pattern's alternatives in the order they are put here.
     */
    private static final Map<String, String> EMOJI = new LinkedHashMap<>();

    static {
        EMOJI.put(":-)", "\uD83D\uDE42");
        EMOJI.put(":)", "\uD83D\uDE42");
        EMOJI.put(":-(", "\uD83D\uDE41");
        EMOJI.put(":(", "\uD83D\uDE41");
        EMOJI.put(":-D", "\uD83D\uDE00");
        EMOJI.put(":D", "\uD83D\uDE00");
        EMOJI.put(";-)", "\uD83D\uDE09");
        EMOJI.put(";)", "\uD83D\uDE09");
        EMOJI.put(":-P", "\uD83D\uDE1B");
        EMOJI.put(":P", "\uD83D\uDE1B");
        EMOJI.put("<3", "\u2764\uFE0F");
    }

    // An emoticon stands alone between spaces or the text's ends, so links such as "http://x:D"
    // stay as they are.
    private static final Pattern PATTERN;

    static {
        StringBuilder alternatives = new StringBuilder();
        for (String emoticon : EMOJI.keySet()) {
            if (alternatives.length() > 0) {
                alternatives.append('|');
            }
            // Pattern.quote keeps characters such as '(' and ')' literal.
            alternatives.append(Pattern.quote(emoticon));
        }
        PATTERN = Pattern.compile("(?<=^|\\s)(" + alternatives + ")(?=$|\\s)");
    }

    private Emoticons() {
    }

    public static String emojify(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PATTERN.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops any '$' or '\' in the emoji from being read as a group
            // reference. "ok :)" has its ":)" replaced, while "ok:)" is left alone.
            matcher.appendReplacement(result, Matcher.quoteReplacement(EMOJI.get(matcher.group(1))));
        }
        // appendTail copies the text after the last match; with no match the result equals the
        // input.
        matcher.appendTail(result);
        return result.toString();
    }
}
