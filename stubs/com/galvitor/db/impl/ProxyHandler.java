// Stand-in plumbing for the in-memory OJAI driver: OJAI's interfaces are large, so the driver's
// connection, store, condition, mutation and query are java.lang.reflect.Proxy instances whose
// handler serves the members the gateway calls and throws UnsupportedOperationException otherwise.
package com.galvitor.db.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

abstract class ProxyHandler implements InvocationHandler {

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, ProxyHandler handler) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
  }

  /**
   * Returns the handler behind a proxy made by {@link #proxy}.
   */
  @SuppressWarnings("unchecked")
  static <H extends ProxyHandler> H handler(Object proxy) {
    return (H) Proxy.getInvocationHandler(proxy);
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
    }
    return call(proxy, method.getName(), args == null ? new Object[0] : args);
  }

  /**
   * Serves one call; builder-style members return the proxy.
   */
  abstract Object call(Object proxy, String name, Object[] args);

  static UnsupportedOperationException unsupported(String name) {
    return new UnsupportedOperationException(name);
  }
}
