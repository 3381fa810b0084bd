package com.jacob.com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for JACOB's Dispatch: instead of a Windows COM object it holds a plain Java stand-in of
 * the COM server and reaches its members by name. A COM method or parameterized property X is the
 * public method X; a property X is read by getX() and written by setX(value).
 */
public class Dispatch {

    Object target;

    protected Dispatch(Object target) {
        this.target = target;
    }

    protected static Object targetOf(Dispatch dispatch) {
        return dispatch.target;
    }

    public static Variant call(Dispatch dispatch, String name, Object... args) {
        return dispatch.invokeMember(name, args);
    }

    public static Variant get(Dispatch dispatch, String name) {
        return dispatch.invokeMember("get" + name);
    }

    /** Releases the COM object: the stand-in lets go of its server. */
    public void safeRelease() {
        target = null;
    }

    protected Variant invokeMember(String name, Object... args) {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i] instanceof Variant ? ((Variant) args[i]).value : args[i];
            values[i] = arg instanceof Dispatch ? ((Dispatch) arg).target : arg;
        }
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == values.length) {
                try {
                    Object result = method.invoke(target, values);
                    return result instanceof Variant ? (Variant) result : new Variant(result);
                } catch (InvocationTargetException e) {
                    throw new ComFailException(name + ": " + e.getCause().getMessage());
                } catch (ReflectiveOperationException | IllegalArgumentException e) {
                    throw new ComFailException(name + ": " + e.getMessage());
                }
            }
        }
        throw new ComFailException("Can't map name to dispid: " + name);
    }

    /** A COM call that failed. */
    public static class ComFailException extends RuntimeException {
        public ComFailException(String message) {
            super(message);
        }
    }
}
