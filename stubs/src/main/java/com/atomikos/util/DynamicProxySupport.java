// Stand-in for the transaction manager core, which this project imports but does not hold.
package com.atomikos.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public abstract class DynamicProxySupport<T> implements InvocationHandler {

    protected final T delegate;
    private volatile boolean closed;

    protected DynamicProxySupport(T delegate) {
        this.delegate = delegate;
    }

    protected abstract void handleInvocationException(Throwable e) throws Throwable;

    protected abstract void throwInvocationAfterClose(String method) throws Exception;

    protected abstract Class getRequiredInterfaceType();

    public Object createDynamicProxy() {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { getRequiredInterfaceType() }, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (closed) {
            throwInvocationAfterClose(method.getName());
        }
        Method proxied = findProxiedMethod(method);
        try {
            Object result = proxied != null ? proxied.invoke(this, args) : method.invoke(delegate, args);
            closed |= method.getName().equals("close");
            return result;
        } catch (InvocationTargetException e) {
            handleInvocationException(e.getCause());
            return null;
        }
    }

    private Method findProxiedMethod(Method method) {
        for (Method candidate : getClass().getMethods()) {
            if (candidate.isAnnotationPresent(Proxied.class) && candidate.getName().equals(method.getName())
                    && Arrays.equals(candidate.getParameterTypes(), method.getParameterTypes())) {
                candidate.setAccessible(true);
                return candidate;
            }
        }
        return null;
    }
}
