/*
 * Tests whether a file name ends in .htm or .html, ignoring case in the extension only.
 */
package com.alvaza.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePattern {

    /**
     * At least one non-whitespace character must come before the dot, so ".html" alone fails.
     */
    private static final String HTML_PATTERN = "([^\\s]+(\\.(?i)(htm|html))$)";

    public static boolean isFileHtmlFormat(String fileName) {

        Pattern pattern = Pattern.compile(HTML_PATTERN);
        Matcher matcher = pattern.matcher(fileName);
        return matcher.matches();
    }

}
