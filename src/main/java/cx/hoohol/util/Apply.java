/*
 * Calls methods by name through reflection, so a caller can invoke a method that the target's
 * class may not have. Each variant finds a public method with getMethod on the runtime class,
 * invokes it and returns its result, or null when the lookup or call fails. Failures are swallowed
 * and logged only when level is at least D, and then through Log.v, which prints only at level V.
 * background does the lookup on the calling thread and the call on a new thread.
 */
package cx.hoohol.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Apply {

    private static final String TAG = "Apply";

    /**
     * Parameter types are the arguments' runtime classes, so only an exact signature matches: a
     * method declared with a superclass, interface or primitive parameter is not found, e.g. an
     * Integer argument never matches an int parameter. A null argument throws inside the try and
     * gives null, the same result as a void method or a failure.
     */
    public static Object apply(Object o, String s, Object... objs) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class clazz = o.getClass();
        try {
            Class[] cArg = new Class[objs.length];
            for (int i = 0; i < objs.length; i++) {
                cArg[i] = objs[i].getClass();
            }
            Method m = clazz.getMethod(s, cArg);
            r = m.invoke(o, objs);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-o... failed: ", e);
        }
        return r;
    }

    /**
     * A missing method is logged here on the calling thread; the invocation then runs on a new
     * thread, its result is dropped, and its reflection exceptions are printed with
     * printStackTrace rather than Log.
     */
    public static void background(final Object o, final String s, final Object... objs) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return;
        }

        Class clazz = o.getClass();
        try {
            Class[] cArg = new Class[objs.length];
            for (int i = 0; i < objs.length; i++) {
                cArg[i] = objs[i].getClass();
            }
            final Method m = clazz.getMethod(s, cArg);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        m.invoke(o, objs);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "background-o... failed: ", e);
        }
    }

    /**
     * Matching works as in apply, but the receiver is null, so the method found must be static.
     */
    public static Object applyStatic(Class<?> clazz, String s, Object... objs) {
        Object r = null;
        try {
            Class[] cArg = new Class[objs.length];
            for (int i = 0; i < objs.length; i++) {
                cArg[i] = objs[i].getClass();
            }
            Method m = clazz.getMethod(s, cArg);
            r = m.invoke(null, objs);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "static apply-o... failed: ", e);
        }
        return r;
    }

    /**
     * The boolean, int, short and long variants exist because a boxed argument's class cannot find
     * a primitive parameter; they look up the primitive type and let invoke unbox.
     */
    public static Object apply(Object o, String s, boolean b) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            Method m = cs.getMethod(s, boolean.class);
            r = m.invoke(o, b);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-b failed: ", e);
        }
        return r;
    }

    public static Object apply(Object o, String s, int i) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            Method mi = cs.getMethod(s, int.class);
            r = mi.invoke(o, i);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-i failed: ", e);
        }
        return r;
    }

    public static Object apply(Object o, String s, short t) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            Method m = cs.getMethod(s, short.class);
            r = m.invoke(o, t);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-s failed: ", e);
        }
        return r;
    }

    public static Object apply(Object o, String s, int i, Object obj) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            // The second parameter type comes from obj's runtime class, so a null obj fails the
            // lookup and yields null.
            Method mi = cs.getMethod(s, int.class, obj.getClass());
            r = mi.invoke(o, i, obj);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-io failed: ", e);
        }
        return r;
    }

    public static Object apply(Object o, String s, long l) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            Method m = cs.getMethod(s, long.class);
            r = m.invoke(o, l);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-l failed: ", e);
        }
        return r;
    }

    // apply-to: one typed argument
    public static Object applyTyped(Object o, String s, Class<?> c, Object obj) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            // Because the caller names the declared type, a superclass or interface parameter can
            // be matched and obj may be null.
            Method m = cs.getMethod(s, c);
            r = m.invoke(o, obj);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-to failed: ", e);
        }
        return r;
    }

    public static Object applyTyped(Object o, String s,
                                    Class<?> c, Object obj, Object obj1) {
        if (o == null) {
            Log.v(TAG, "obj is null");
            return null;
        }

        Object r = null;
        Class cs = o.getClass();
        try {
            // Only the first type is explicit; the second comes from obj1's runtime class, so obj1
            // must be non-null.
            Method m = cs.getMethod(s, c, obj1.getClass());
            r = m.invoke(o, obj, obj1);
        } catch (Throwable e) {
            if (Log.level >= Log.D)
                Log.v(TAG, "apply-to failed: ", e);
        }
        return r;
    }

}
