/*
 * Lazily creates and caches a java.util.logging Logger named after the owning class, using
 * double-checked locking on a private lock so concurrent callers share one instance.
 */
package com.google.common.util.concurrent;

import java.util.logging.Logger;

final class c_2 {
   private final String b;
   private volatile Logger c;
   private final Object a = new Object();

   c_2(Class<?> owningClass) {
      this.b = owningClass.getName();
   }

   Logger a() {
      Logger local = this.c;
      if (local != null) {
         return local;
      } else {
         synchronized(this.a) {
            local = this.c;
            if (local == null) {
               this.c = local = Logger.getLogger(this.b);
            }

            return local;
         }
      }
   }
}
