package com.ralderia.app.event;

import com.ralderia.app.common.AppParams;

/**
 * {@link AppParams} 的静态辅助工具。
 *
 * @see AppParams
 */
public class ParamUtils {
    /**
     * 从参数包中取出 {@code index} 位置的值，若 {@code params} 为 {@code null} 返回 {@code null}。
     *
     * @param params 参数包，可为 {@code null}
     * @param index  参数在参数列表中的位置
     * @return 索引处的值；参数包为 {@code null} 时返回 {@code null}
     */
    public static Object getParamValue(AppParams params, int index) {
        // A null bundle yields null instead of throwing.
        if (params == null) {
            return null;
        }
        // The valid index range depends on AppParams.getValue.
        return params.getValue(index);
    }
}
