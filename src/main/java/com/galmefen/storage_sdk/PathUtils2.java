/*
 * Normalizes absolute paths by resolving ".." segments against a stack of path parts, with "/" as
 * the default separator. Paths that are not absolute, or that climb above the root, produce an
 * empty string instead of a path.
 */
package com.galmefen.storage_sdk;

import java.util.Stack;

final class PathUtils2 {

    static String normalizePath (final String target) {
        return normalizePathWith(target, "/");
    }

    static String normalizePathWith(final String target, final String separator) {
        return PathNormalizer.normalize(target, separator);
    }

    private static final class PathNormalizer {

        static String normalize(final String path, final String separator) {
            // A path not starting with the separator is rejected with an empty string, so callers
            // must treat "" as invalid.
            if (!path.startsWith(separator)) {
                return "";
            }
            // The separator is used as a regular expression; a leading separator makes the first
            // element an empty string that serves as the root entry on the stack.
            final String[] files = path.split(separator);
            final Stack<String> stack = new Stack<String>();
            for (final String file : files) {
                // Example: "/a/b/../c" splits to ["", "a", "b", "..", "c"], leaving ["", "a",
                // "c"]; "/.." pops the root itself, empties the stack and returns "".
                if (file.equals("..")) {
                    stack.pop();
                    if (stack.size() == 0) {
                        return "";
                    }
                } else {
                    stack.push(file);
                }
            }
            // Only the root entry is left, as with "/a/..", so the result is the separator alone.
            if (1 == stack.size()) {
                return separator;
            }
            // Reached for "/" itself, because splitting it yields no elements at all.
            if (stack.size() == 0) {
                return separator;
            }
            final StringBuilder builder = new StringBuilder();
            // Drops the root entry; each remaining part gets a leading separator, giving "/a/c" in
            // the example above.
            stack.remove(0);
            for (final String item : stack) {
                builder.append(separator).append(item);
            }
            return builder.toString();
        }
    }
}
