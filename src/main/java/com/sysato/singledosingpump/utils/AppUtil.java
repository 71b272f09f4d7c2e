/*
 * Converts dp to rounded pixels: 10 dp at density 1.75 gives 17.5, so 18.
 */
package com.sysato.singledosingpump.utils;

import android.content.Context;

public class AppUtil {

    /**
     * dp转px，四舍五入
     */
    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
