/*
 * Sorts StoragePath nodes into three arrays by kind and offers static helpers over node arrays.
 * partition tests each node with isJavaIo, then isStorageSdk, then isSafClient, so a node matching
 * several lands only in the first matching group and a node matching none is dropped; input order
 * is kept within each group. topLevelName takes the first segment of an absolute path, and
 * collectTopLevelNames builds a duplicate-free list of those segments from the inner nodes plus
 * one optional extra node.
 */
package com.galmefen.storage_sdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class StorageNodeGroups {

    private static final char SEPARATOR = '/';

    private final StoragePath[] pathNodes;
    private final StoragePath[] otherNodes;
    private final StoragePath[] innerNodes;

    private StorageNodeGroups(StoragePath[] inner, StoragePath[] path,
                              StoragePath[] other) {
        this.innerNodes = inner;
        this.pathNodes = path;
        this.otherNodes = other;
    }

    /**
     * For example, nodes [javaIo A, sdk B, javaIo C] give pathNodes [A, C], innerNodes [B] and an
     * empty otherNodes array.
     */
    static StorageNodeGroups partition(StoragePath[] nodes) {
        List<StoragePath> inner = new LinkedList<>();
        List<StoragePath> path = new LinkedList<>();
        List<StoragePath> other = new LinkedList<>();
        for (StoragePath item : nodes) {
            if (item.isJavaIo()) {
                path.add(item);
            } else if (item.isStorageSdk()) {
                inner.add(item);
            } else if (item.isSafClient()) {
                other.add(item);
            }
        }
        return new StorageNodeGroups(inner.toArray(new StoragePath[0]), path.toArray(new StoragePath[0]),
                other.toArray(new StoragePath[0]));
    }

    /**
     * Every node gets the same location object; the result has exactly nodes.length entries in
     * input order.
     */
    static List<Pair<StoragePath, StorageError>> pairWithLocation(StoragePath[] nodes,
                                                                   StorageError location) {
        List<Pair<StoragePath, StorageError>> pairs = new ArrayList<>(nodes.length);
        for (StoragePath node : nodes) {
            pairs.add(new Pair<>(node, location));
        }
        return pairs;
    }

    /**
     * Only paths starting with '/' are accepted; relative or empty paths give null.
     */
    static String topLevelName(StoragePath node) {
        String path = node.getPath();
        //must be absolute path
        if (!path.isEmpty() && SEPARATOR == path.charAt(0)) {
            // For "/docs/a.txt" the next separator is at index 5, giving "docs"; for "/docs" none
            // is found, giving the remainder, also "docs".
            int first = path.indexOf(SEPARATOR, 1);
            if (-1 == first) {
                return path.substring(1);
            }
            return path.substring(1, first);
        }
        return null;
    }

    /**
     * This returns each node's full path, not its top-level name.
     */
    static String[] namesOf(StoragePath[] nodes) {
        String[] names = new String[nodes.length];
        for (int i = 0, count = names.length; i < count; ++i) {
            names[i] = nodes[i].getPath();
        }
        return names;
    }

    StoragePath[] getPathNodes() {
        return pathNodes;
    }

    StoragePath[] getInnerNodes() {
        return innerNodes;
    }

    /**
     * Collects distinct top level names of the inner nodes and of the given node,
     * unless the given node is a path node.
     *
     * @param handler optional node to add
     * @return list of top level names
     */
    List<String> collectTopLevelNames(StoragePath handler) {
        // Names are kept in first-seen order, inner nodes first; contains on a LinkedList is a
        // linear scan per name.
        List<String> sameTopLevel = new LinkedList<>();
        //collect top level names from inner nodes
        for (StoragePath next : innerNodes) {
            String name = topLevelName(next);
            if (name != null && !sameTopLevel.contains(name)) {
                //without duplication
                sameTopLevel.add(name);
            }
        }
        // A null handler or a java.io node adds nothing, leaving only the inner nodes' names.
        if (handler != null && !handler.isJavaIo()) {
            String name = topLevelName(handler);
            if (name != null && !sameTopLevel.contains(name)) {
                //without duplication
                sameTopLevel.add(name);
            }
        }
        return sameTopLevel;
    }
}
