/*
 * Holds one path string; the two-argument constructor appends '/' and a child name to a parent's
 * path, and equality compares the strings.
 */
package com.galmefen.storage_sdk;

final class PathValue {
    private String path;

    PathValue(String str) {
        this.path = str;
    }

    PathValue(PathValue pathValue, String str) {
        this.path = pathValue.path + "/" + str;
    }

    @Override
    public String toString() {
        return this.path;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof PathValue) && ((PathValue) obj).path.equals(this.path);
    }
}
