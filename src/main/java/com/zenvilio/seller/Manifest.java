/*
 * Declares the app's custom permission name as a nested string constant.
 */
package com.zenvilio.seller;

public final class Manifest {
    public static final class permission {
        public static final String seller = "getui.permission.GetuiService.com.zenvilio.seller";
    }
}
