/*
 * Shared string constants; VERSE_SEPARATOR_REGEX matches exactly two whitespace characters, such
 * as VERSE_SEPERATOR's two spaces.
 */
package com.mineto.ace.asv;

public class Consts {
    public static final String INDEX_CREATED = "index_created_by_f18";
    public static final String VERSE_SEPERATOR = "  ";
    public static final String VERSE_SEPARATOR_REGEX = "\\s\\s";
    public static final String HHH_SPLIT = "   ";
}
