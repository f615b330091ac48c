package com.dw.bcap.videoengine;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Handles are held as Object so that subclasses can store types from either EGL API in the same
 * fields.
 */
public abstract class TOpenGL {

    /** display Handle */
    protected Object mDisplay;
    /** config Handle */
    protected Object mConfig;
    /** context Handle */
    protected Object mContext;
    /** surface Handle */
    protected Object mSurface;
    /** current surface Handle */
    protected Object mCurSurf;
    /** is suspend */
    protected boolean mSuspend;

    public TOpenGL() {
        mDisplay = null;
        mConfig = null;
        mContext = null;
        mSurface = null;
        mCurSurf = null;
        mSuspend = false;
    }

    /** 根据系统版本创建实例 */
    public static TOpenGL getIntance() {
        // Each call returns a new, uninitialised instance. SDK 18 and above gets TOpenGL14, older
        // levels get TOpenGL10, and initOpenGL must still be called.
        if (Build.VERSION.SDK_INT >= 18) {
            return new TOpenGL14();
        } else {
            return new TOpenGL10();
        }
    }

    /**
     * Get EGLContext Handle
     * 
     * @param context
     *            EGLContext Object
     * @return Handle
     */
    public abstract Object getContextHandle(Object context);

    /**
     * Get EGLDisplay Handle
     * 
     * @param display
     *            EGLDisplay Object
     * @return Handle
     */
    public abstract Object getDisplayHandle(Object display);

    /**
     * Get EGLSurface Handle
     * 
     * @param surface
     *            EGLSurface Object
     * @return Handle
     */
    public abstract Object getSurfaceHandle(Object surface);

    /**
     * Get config Handle
     * 
     * @param config
     *            EGLConfig Object
     * @return Handle
     */
    public abstract Object getConfigHandle(Object config);

    /**
     * Get class
     * 
     * @param cls
     *            class name
     * @return Class if success, null otherwise
     */
    protected Class findClass(String cls) {
        // The reflection helpers below print the stack trace and return null instead of throwing,
        // so every caller must null-check the result.
        Class cls_res = null;
        try {
            cls_res = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls_res;
    }

    /**
     * Get Field Object
     * 
     * @param cls
     *            class
     * @param obj
     *            object
     * @param field
     *            field name
     * @return field object if success, null otherwise
     */
    protected Object getFieldValue(Class cls, Object obj, String field) {
        Object value = null;
        try {
            // getField finds only public fields, declared or inherited. Private and protected
            // fields fail here and yield null.
            Field field_res = cls.getField(field);
            value = field_res.get(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Get Static Field Object
     * 
     * @param cls
     *            class
     * @param field
     *            field name
     * @return field object if success, null otherwise
     */
    protected Object getStaticFieldValue(Class cls, String field) {
        Object value = null;
        try {
            Field field_res = cls.getField(field);
            // A null receiver works only for static fields. An instance field makes get throw,
            // which is caught and turned into null.
            value = field_res.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Get Static Method Object
     * 
     * @param cls
     *            class
     * @param name
     *            method name
     * @param paras
     *            method parameters
     * @return method object if success, null otherwise
     */
    protected Method getStaticMethod(Class cls, String name, Class... paras) {
        Method method = null;
        try {
            // getMethod finds only public methods, declared or inherited, and it does not check
            // that the method is static.
            method = cls.getMethod(name, paras);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return method;
    }

    /**
     * invoke Static Method
     * 
     * @param method
     *            method
     * @param paras
     *            method arguments
     * @return Object if Success , or return null
     */
    protected Object invokeStaticMethod(Method method, Object... paras) {
        Object value = null;
        // A null method, such as one from a failed lookup, is skipped. A void method or one
        // returning null gives the same null as a failure.
        if (method != null) {
            try {
                value = method.invoke(null, paras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * get display
     * 
     * @return Display Object
     */
    public Object getDisplay() {
        return mDisplay;
    }

    /**
     * 获取当前使用的配置
     * 
     * @return Config Object
     */
    public Object getConfig() {
        return mConfig;
    }

    /**
     * 获取上下文
     * 
     * @return Context Object
     */
    public Object getContext() {
        return mContext;
    }

    /**
     * 获取当前的绘图表面
     * 
     * @return Surface Object
     */
    public Object getSurface() {
        // Returns the current surface mCurSurf, not mSurface.
        return mCurSurf;
    }

    /**
     * 初始化
     * 
     * @param display
     *            Display
     * @param attrs
     *            attrs
     * @return true: success , or false
     */
    public abstract boolean initOpenGL(Object display, int[] attrs);

    /**
     * 暂停OpenGL
     * 
     * @return true: success , or false
     */
    public abstract boolean suspendOpenGL();

    /**
     * 恢复OpenGL
     * 
     * @param surface
     * @return true: success , or false
     */
    public abstract boolean resumeOpenGL(Object surface);

    /***
     * 释放OpenGL
     */
    public abstract void uninitOpenGL();

    /**
     * 创建eglSurface
     * 
     * @param window
     *            window object
     * @return Surface
     */
    public abstract Object createEGLSurface(Object window);

    /**
     * 销毁eglSurface
     * 
     * @param surface
     *            Surface Object
     */
    public abstract void destroyEGLSurface(Object surface);

    /**
     * 设置当前绘图目标为eglSurface
     * 
     * @param surface
     *            Surface Object
     * @return true: success , or false
     */
    public abstract boolean makeEGLSurfaceCurrent(Object surface);

}
