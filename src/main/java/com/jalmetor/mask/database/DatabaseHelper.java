package com.jalmetor.mask.database;

import android.content.ContentValues;
import android.database.DatabaseUtils;

public class DatabaseHelper {

    /**
     * Generates a difference between the original ContentValues and the new ContentValues.
     * This is used to find only the values that were updated.
     */
    public static ContentValues createDiff(ContentValues original, ContentValues updated) {
        // With no original, the updated instance itself is returned, not a copy.
        if (original == null) return updated;
        ContentValues diff = new ContentValues();
        diff.putAll(updated);
        for (String key : updated.keySet()) {
            Object newValue = updated.get(key);
            Object oldValue = original.get(key);
            // keep changed, non-null values
            if (newValue != null && !newValue.equals(oldValue)) continue;
            diff.remove(key); // no change
        }
        return diff;
    }

    /**
     * Builds a SQLite compatible string to perform a like query.  Wildcards are
     * prepended and appended, and the string is then escaped for this query.
     *
     * Given a search input of '@mail' (a common email search), the sql string
     * that is returned is
     *
     *     '%@mail%' ESCAPE '\'
     *
     * @param unsafe The non-sanitized search term
     * @param escapeChar The character to use to indicate that the next character should be taken literally (instead of as a sequence)
     * @return A SQLite escaped compatible string to be used in a LIKE comparison
     */
    public static String likeEscapeString(String unsafe, char escapeChar) {
        return likeEscapeString(unsafe, escapeChar, true, true);
    }

    /**
     * Builds a SQLite compatible string to perform a like query.  Wildcards are
     * optionally prepended and appended, and the string is then escaped for this query.
     *
     * Given a search input of '@mail' (a common email search), the sql string
     * that is returned is
     *
     *     '%@mail%' ESCAPE '\'
     *
     * @param unsafe The non-sanitized search term
     * @param escapeChar The character to use to indicate that the next character should be taken literally (instead of as a sequence)
     * @param prependWildcard Whether to prepend a wildcard search term
     * @param appendWildcard Whether to append a wildcard search term
     * @return A SQLite escaped compatible string to be used in a LIKE comparison
     */
    public static String likeEscapeString(String unsafe, char escapeChar, boolean prependWildcard, boolean appendWildcard) {
        StringBuilder raw = new StringBuilder();
        final int strLength = unsafe.length();
        for (int i = 0; i < strLength; i++) {
            final char c = unsafe.charAt(i);
            // Both LIKE wildcards, the quote, and the escape character itself are escaped, so the
            // search term matches literally.
            if (c == '%' || c == '_' || c == '\'' || c == escapeChar) {
                raw.append(escapeChar);
            }
            raw.append(c);
        }
        // Wildcards are added after escaping so they keep their wildcard meaning. For "50%" with
        // '\', raw is 50\% and the result is '%50\%%' ESCAPE '\'.
        final String prepended = prependWildcard ? "%" : "";
        final String appended = appendWildcard ? "%" : "";
        // sqlEscapeString wraps the pattern in single quotes and doubles any quote inside it.
        String safeString = DatabaseUtils.sqlEscapeString(prepended + raw.toString() + appended);
        return safeString + ' ' + createEscapeClause(escapeChar);
    }

    public static String createEscapeClause(char escapeChar) {
        return "ESCAPE '" + escapeChar + "'";
    }
}
