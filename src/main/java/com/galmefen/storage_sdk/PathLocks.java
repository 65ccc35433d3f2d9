/*
 * Keeps one read-write lock per registered storage id and hands out lock handles for paths,
 * choosing the lock by the path's first segment. A path whose segment has no registered lock gets
 * a handle that does nothing, so callers can still pair lock2 with unlock2 in every case. register
 * replaces any lock already held for the same id.
 */
package com.galmefen.storage_sdk;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PathLocks {

    /**
     * Shared by every caller; an entry exists only between register and unregister for its id.
     */
    private static final HashMap<String, ReentrantReadWriteLock> locks = new HashMap<>();

    public static void register(String storageId) {
        locks.put(storageId, new ReentrantReadWriteLock());
    }

    public static void unregister(String storageId) {
        locks.remove(storageId);
    }

    /**
     * The handle wraps the shared read lock, so many readers of one storage id can hold it at
     * once. unlock2 must run on the thread that called lock2, as ReentrantReadWriteLock requires.
     */
    public static LockHandle readLock(String path) {
        final ReentrantReadWriteLock lock = locks.get(lockKey(path));
        if (lock != null) {
            return new LockHandle() {
                @Override
                public void unlock2() {
                    lock.readLock().unlock();
                }

                @Override
                public void lock2() {
                    lock.readLock().lock();
                }
            };
        } else {
            return new NoOpLock();
        }
    }

    // The first path segment after the leading slash selects the lock.
    private static String lockKey(String path) {
        // For example, "/sd/dir/file" gives "sd", "/sd" gives "sd", and "/" or "" gives "", so a
        // path without a leading slash loses its first character.
        if (path.length() > 1) {
            int i = path.indexOf("/", 1);
            return i != -1 ? path.substring(1, i) : path.substring(1);
        } else {
            return "";
        }
    }

    /**
     * Like readLock, but the handle takes the exclusive write lock, which waits until all readers
     * and writers of that storage id have released it.
     */
    public static LockHandle writeLock(String path) {
        final ReentrantReadWriteLock lock = locks.get(lockKey(path));
        if (lock != null) {
            return new LockHandle() {
                @Override
                public void unlock2() {
                    lock.writeLock().unlock();
                }

                @Override
                public void lock2() {
                    lock.writeLock().lock();
                }
            };
        } else {
            return new NoOpLock();
        }
    }

    public interface LockHandle {
        void unlock2();
        void lock2();
    }

    /**
     * Returned for unregistered ids so callers need no null check.
     */
    public static class NoOpLock implements LockHandle {
        @Override
        public void unlock2() {

        }

        @Override
        public void lock2() {

        }
    }
}
