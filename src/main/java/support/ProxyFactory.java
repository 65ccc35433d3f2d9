/*
 * Builds dynamic proxies for an interface and checks feature flags, where a ":dev" flag counts
 * only on eng or userdebug builds.
 */
package support;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ProxyFactory {
  public static <T> T createProxy(Class<T> clazz, InvocationHandler handler) {
    if (handler == null) {
      return null;
    }

    // clazz must be an interface visible from ProxyFactory's class loader, or
    // Proxy.newProxyInstance throws IllegalArgumentException.
    return clazz.cast(Proxy.newProxyInstance(
        ProxyFactory.class.getClassLoader(),
        new Class[] {clazz},
        handler));
  }

  public static boolean isFlagEnabled(Collection<String> flagMap, String flagName) {
    // For flag "x", a collection holding only "x:dev" enables it on a userdebug build but not on a
    // user build.
    return flagMap.contains(flagName) ||
           (isDebugBuild() && flagMap.contains(flagName + ":dev"));
  }

  private static boolean isDebugBuild() {
    String buildType = Build.TYPE;
    return "eng".equals(buildType) || "userdebug".equals(buildType);
  }
}
