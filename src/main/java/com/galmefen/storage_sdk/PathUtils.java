/*
 * Static string helpers on PathValue that treat the text after the last '/' as the name and the
 * text before it as the parent; each returns a new PathValue.
 */
package com.galmefen.storage_sdk;

final class PathUtils {

    /**
     * For "a/b/c" and "x" the result is "a/b/x"; a path with no '/' makes lastIndexOf -1 and
     * substring throws.
     */
    static PathValue replaceName(PathValue pathValue, String str) {
        String pathValue2 = pathValue.toString();
        return new PathValue(pathValue2.substring(0, pathValue2.lastIndexOf("/")) + "/" + str);
    }

    static PathValue reparent(PathValue pathValue, PathValue pathValue2) {
        return new PathValue(pathValue2.toString() + "/" + getName(pathValue));
    }

    static PathValue getParent(PathValue pathValue) {
        String pathValue2 = pathValue.toString();
        return new PathValue(pathValue2.substring(0, pathValue2.lastIndexOf("/")));
    }

    static String getName(PathValue pathValue) {
        String pathValue2 = pathValue.toString();
        return pathValue2.substring(pathValue2.lastIndexOf("/") + 1);
    }
}
