/*
 * Resolves Android resource ids from a name. It reads the public static int field of a generated
 * R$<type> class through reflection and, in the typed helpers, falls back to
 * Resources.getIdentifier in the context's package. getResId does the field lookup and is shared
 * by getIdentifier and every per-type helper, each of which builds the class name as packageName +
 * ".R$" + type. Missing classes and fields are swallowed, and the methods return 0 instead of
 * throwing.
 */
package com.sohu.android.plugin.utils;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;

public class CPResourceUtil {

    /**
     * Reads the static value of the public field named fieldName, first as given and then
     * lower-cased with the default locale, so "Icon_Main" also matches a field named icon_main.
     * Any failure, such as a missing field, a non-static field or a non-Integer value, leaves 0. A
     * null fieldName skips both lookups and only logs.
     */
    public static int getResId(Class<?> classType, String fieldName) {

        int resId = 0;
        if (null != fieldName) {
            // 首先使用传入的字段名称进行查找
            try {
                Field field = classType.getField(fieldName);
                field.setAccessible(true);
                resId = (Integer) field.get(null);
            } catch (Throwable e) {
                // 如果采用传入的字段名称没有找到，则对传入的字段名称进行全小写转化后进行再次查找
                String lowerName = fieldName.toLowerCase();
                try {
                    Field field = classType.getField(lowerName);
                    field.setAccessible(true);
                    resId = (Integer) field.get(null);
                } catch (Throwable e1) {

                }
            }
        }

        // Zero and negative values both count as not found, so the log is written for a null name
        // too.
        if (resId <= 0) {
            Log.e("ResourceUtils", "resource " + classType.getName() + "."
                    + fieldName + " not found!");
        }

        return resId;

    }

    /**
     * 获取资源標識
     * 
     * @param resourceName
     * @param resourceType
     * @param packageName
     * @return
     */
    public static int getIdentifier(String resourceName, String resourceType, String packageName) {

        int rid = 0;

        try {

            StringBuffer classSb = new StringBuffer();
            // For resourceType "drawable" and packageName "com.example" this yields the class name
            // "com.example.R$drawable"; if that class cannot be loaded, the exception is dropped
            // and 0 is returned.
            classSb.append(".").append("R").append("$").append(resourceType);

            // 获取目标class
            Class<?> targetClass = Class.forName(packageName + classSb.toString());

            // 获取类的属性
            rid = getResId(targetClass, resourceName);
        } catch (Exception e) {

        }
        return rid;
    }

    public static int getBitmapRes(Context context, String resourceLabel) {

        String packageName = context.getPackageName();

        int result = 0;
        try {
            Class<?> clazz = Class.forName(packageName + ".R$drawable");
            result = getResId(clazz, resourceLabel);
        } catch (Exception e) {
            result = 0;
        }

        // When the R field lookup finds nothing, the framework is asked by name. The label is
        // lower-cased with Locale.ENGLISH, so mixed-case labels still match lower-case resource
        // names whatever the device locale. A null label throws at this call.
        if (result <= 0) { //+bitmap 对于与res不匹配的需要也能找到
            result = context.getResources().getIdentifier(resourceLabel.toLowerCase(Locale.ENGLISH), "drawable",
                    packageName);
        }

        return result;
    }

    /**
     * 获取字符串R文件索引
     * 
     * @param context 上下文
     * @param resourceLabel 字符串昵称
     * @return 对应索引
     */
    public static int getStringRes(Context context, String resourceLabel) {

        String packageName = context.getPackageName();

        int result = 0;
        try {

            Class<?> clazz = Class.forName(packageName + ".R$string");
            result = getResId(clazz, resourceLabel);
        } catch (Exception e) {
            result = 0;

        }

        if (result <= 0) {
            // Same fallback as for drawables, but lower-casing here uses the default locale.
            result = context.getResources().getIdentifier(resourceLabel.toLowerCase(), "string", packageName);
        }

        return result;

    }

    public static int getStringArrayRes(Context context, String resourceLabel) {
        String packageName = context.getPackageName();

        int result = 0;
        try {

            // 获取目标class
            Class<?> clazz = Class.forName(packageName + ".R$array");

            // 获取类的属性
            result = getResId(clazz, resourceLabel);

        } catch (Exception e) {
            result = 0;

        }

        if (result <= 0) {
            result = context.getResources().getIdentifier(resourceLabel.toLowerCase(), "array", packageName);
        }

        return result;
    }

    /**
     * 通过昵称获取该包名下的布局文件索引
     * 
     * @param context 上下文
     * @param resourceLabel 布局昵称
     * @return 索引
     */
    public static int getLayoutRes(Context context, String resourceLabel) {
        String packageName = context.getPackageName();

        int result = 0;
        try {

            Class<?> clazz = Class.forName(packageName + ".R$layout");

            result = getResId(clazz, resourceLabel);
        } catch (Exception e) {
            result = 0;
            // A missing R$layout class is printed here, while the drawable, string and array
            // helpers drop it silently.
            e.printStackTrace();
        }

        if (result <= 0) {
            // Unlike the drawable, string and array helpers, the layout, style, id and color
            // helpers pass the label to getIdentifier unchanged, so its case must match the
            // resource name exactly.
            result = context.getResources().getIdentifier(resourceLabel, "layout", packageName);
        }

        return result;

    }

    public static int getStyleRes(Context context, String resourceLabel) {

        String packageName = context.getPackageName();

        int result = 0;
        try {

            Class<?> clazz = Class.forName(packageName + ".R$style");

            result = getResId(clazz, resourceLabel);
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        }

        if (result <= 0) {
            result = context.getResources().getIdentifier(resourceLabel, "style", packageName);
        }

        return result;

    }

    /**
     * 获取label对应的控件索引
     * 
     * @param context 上下文
     * @param resourceLabel 控件名称
     * @return 控件索引
     */
    public static int getIdRes(Context context, String resourceLabel) {

        String packageName = context.getPackageName();

        int result = 0;

        try {
            Class<?> clazz = Class.forName(packageName + ".R$id");
            result = getResId(clazz, resourceLabel);
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        }

        if (result <= 0) {
            result = context.getResources().getIdentifier(resourceLabel, "id", packageName);
        }

        return result;
    }

    public static int getColorRes(Context context, String resourceLabel) {

        String packageName = context.getPackageName();

        int result = 0;
        try {

            Class<?> clazz = Class.forName(packageName + ".R$color");

            result = getResId(clazz, resourceLabel);
        } catch (Exception e) {
            result = 0;
            e.printStackTrace();
        }

        if (result <= 0) {
            result = context.getResources().getIdentifier(resourceLabel, "color", packageName);
        }

        return result;

    }
}
