package com.dw.standin;

import android.graphics.Bitmap;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native engine's object heap (libbcap): the engine's Java classes keep a
 * {@code long mNativeHandle} that native code sets; here a handle is a key into this map, which
 * holds the Java object that does the work (an android.graphics.Bitmap for a TBitmap, a state
 * object for the editor, the assembler, ...).
 */
public final class TNativeHeap {
    private static final Map<Long, Object> sObjects = new HashMap<Long, Object>();
    private static long sNextHandle = 1;

    private TNativeHeap() {
    }

    public static synchronized long put(Object obj) {
        long handle = sNextHandle++;
        sObjects.put(handle, obj);
        return handle;
    }

    public static synchronized Object get(long handle) {
        return sObjects.get(handle);
    }

    public static synchronized void remove(long handle) {
        sObjects.remove(handle);
    }

    /** The object behind {@code owner.mNativeHandle}, or null. */
    public static Object of(Object owner) {
        return owner == null ? null : get(handleOf(owner));
    }

    /** The pixels of a TBitmap (shared, not a copy), or null when it is not allocated. */
    public static Bitmap pixels(Object tBitmap) {
        Object obj = of(tBitmap);
        return obj instanceof Bitmap ? (Bitmap) obj : null;
    }

    public static long handleOf(Object owner) {
        try {
            return handleField(owner.getClass()).getLong(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Binds obj to owner (owner.mNativeHandle = new handle); null frees the old one and sets 0. */
    public static void bind(Object owner, Object obj) {
        long old = handleOf(owner);
        if (old != 0) {
            remove(old);
        }
        try {
            handleField(owner.getClass()).setLong(owner, obj == null ? 0 : put(obj));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field handleField(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mNativeHandle");
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        throw new IllegalArgumentException("no mNativeHandle in " + cls);
    }
}
