package com.rendania.gow2recomp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Textual edits on scalar rows of a TOML config.
 *
 * <p>A save must change the one value asked for and leave every other byte untouched &mdash; the
 * comments, the key order and any key the launcher has never heard of. Rewriting the whole file
 * through a parsed model would drop all of that.
 *
 * <p><b>Where a new row goes.</b> Keys belong at the top level, and in TOML a bare key written
 * underneath a {@code [table]} header is <em>scoped</em> to that table &mdash; a {@code shadows}
 * placed under the {@code [graphics]} header would be read as {@code graphics.shadows}. So a key
 * that is not already present is inserted <em>above</em> the first table. Lookup and removal
 * likewise only consider rows before the first table.
 *
 * <p>This is a line-level editor of flat {@code key = value} rows, deliberately not a general TOML
 * parser.
 */
final class TomlRows {
    private TomlRows() {
    }

    /**
     * Returns the text with {@code key} holding {@code valueLiteral}, preserving comments, spacing,
     * key order and the rest of the line. An existing row keeps its position and any trailing
     * comment; a missing row is inserted as a new top-level row above the first table.
     *
     * @param valueLiteral the value already in TOML literal form.
     */
    static String set(String toml, String key, String valueLiteral) {
        Row existing = find(toml, key);
        if (existing == null) {
            return append(toml, key + " = " + valueLiteral);
        }
        return toml.substring(0, existing.valueStart)
                + valueLiteral
                + toml.substring(existing.valueEnd);
    }

    /**
     * Returns the text with the first top-level row for {@code key} removed. Removes only a row
     * that precedes the first table header, matching {@link #set}: a same-named key under a
     * {@code [table]} is a different setting that shares the spelling, and is left untouched.
     */
    static String remove(String toml, String key) {
        Row existing = find(toml, key);
        if (existing == null) {
            return toml;
        }
        return toml.substring(0, existing.lineStart) + toml.substring(existing.lineEnd);
    }

    /**
     * Returns the raw literal after {@code key =} on the first top-level row, trailing comment
     * and trailing whitespace stripped, or null if the key is not present.
     */
    static String get(String toml, String key) {
        Row existing = find(toml, key);
        return existing == null ? null : toml.substring(existing.valueStart, existing.valueEnd);
    }

    // ---------------------------------------------------------------- internals

    /** One physical line, with its character span so each field can be rewritten in place. */
    private static final class Row {
        /** Start of the line. */
        final int lineStart;
        /** End of the line, including its line separator. */
        final int lineEnd;
        /** Start of the value, after {@code =} and the spacing. */
        final int valueStart;
        /** End of the value, with any trailing comment and spacing excluded. */
        final int valueEnd;

        Row(int lineStart, int lineEnd, int valueStart, int valueEnd) {
            this.lineStart = lineStart;
            this.lineEnd = lineEnd;
            this.valueStart = valueStart;
            this.valueEnd = valueEnd;
        }
    }

    /** One line of text plus the line separator that ended it (empty for the final line). */
    private static final Pattern LINES = Pattern.compile("([^\\r\\n]*)(\\r\\n|\\r|\\n|$)");

    /**
     * Finds the first {@code key} row <em>at the top level</em> &mdash; before the first
     * {@code [table]} header, since anything under a header is scoped to that table.
     */
    private static Row find(String toml, String key) {
        // The key is quoted so regex characters in it match literally; it must be followed by
        // optional spaces and then an equals sign, so "shadows" does not match "shadows_hint = 1".
        Pattern row = Pattern.compile("[ \\t]*" + Pattern.quote(key) + "[ \\t]*=[ \\t]*(.*)");
        Matcher lines = LINES.matcher(toml);
        // The start-before-end check stops the loop at the empty match that follows a final line
        // ending, which would otherwise be read as one more line.
        while (lines.find() && lines.start() < lines.end()) {
            String line = lines.group(1);
            // Stops at the first header, so a key that appears only under a table is reported as
            // missing and set() inserts a new top-level row.
            if (isSection(line)) {
                return null;
            }
            Matcher named = row.matcher(line);
            if (!named.matches()) {
                continue;
            }
            // Offsets are absolute in the file: line start plus the value group's offset within
            // the line. For example, in "a = 1", valueStart is 4.
            int valueStart = lines.start() + named.start(1);
            // For the value 'true  # on', the literal is 'true', so valueEnd is valueStart plus 4
            // and the comment survives a set.
            int valueEnd = valueStart + literalEnd(named.group(1));
            return new Row(lines.start(), lines.end(), valueStart, valueEnd);
        }
        return null;
    }

    /**
     * Length of the literal at the start of a value &mdash; everything up to a {@code #} that is not
     * inside a string, with the trailing spacing excluded. Inside a string the comment character
     * is ordinary text.
     */
    private static int literalEnd(String raw) {
        int end = commentStart(raw);
        while (end > 0 && Character.isWhitespace(raw.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    /** Index of the {@code #} that starts a comment, or the length when there is none. */
    private static int commentStart(String raw) {
        // Zero means outside a string; otherwise it holds the quote character that opened the
        // current string.
        char quote = 0;
        boolean escaped = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (quote == '"' && c == '\\') {
                escaped = true;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '#') {
                // A hash counts only outside a string, so in "a#b" with its double quotes, the
                // hash stays part of the value.
                return i;
            } else if (c == '"' || c == '\'') {
                quote = c;
            }
        }
        return raw.length();
    }

    /**
     * Adds a new row as a top-level key, immediately before the first {@code [table]} header. In a
     * file with no table this is simply the end of the text, shaped like the existing lines.
     */
    private static String append(String toml, String row) {
        String eol = newline(toml);
        int insertAt = firstSection(toml);
        String before = toml.substring(0, insertAt);
        // A newline is added only when the text before the insertion point lacks a final line
        // ending, so "a = 1" plus a new row b becomes "a = 1\nb = …\n".
        String separator = before.isEmpty() || endsWithNewline(before) ? "" : eol;
        return before + separator + row + eol + toml.substring(insertAt);
    }

    /** The newline the file already uses, so an inserted row does not mix line endings. */
    private static String newline(String toml) {
        Matcher lines = LINES.matcher(toml);
        // Takes the ending of the first line only; a single-line file without an ending falls back
        // to "\n".
        if (lines.find() && !lines.group(2).isEmpty()) {
            return lines.group(2);
        }
        return "\n";
    }

    /** Start of the first {@code [table]} header, or the end of the text when there is none. */
    private static int firstSection(String toml) {
        Matcher lines = LINES.matcher(toml);
        while (lines.find() && lines.start() < lines.end()) {
            if (isSection(lines.group(1))) {
                return lines.start();
            }
        }
        return toml.length();
    }

    private static boolean isSection(String line) {
        // Any line whose first non-blank character is a bracket counts as a header, including
        // array-table headers like [[x]].
        return line.trim().startsWith("[");
    }

    private static boolean endsWithNewline(String text) {
        // Called only on non-empty text; append checks isEmpty first.
        char last = text.charAt(text.length() - 1);
        return last == '\n' || last == '\r';
    }
}
