/*
 * Callback reporting a permission request's outcome: onSucceed or onFiled.
 */
package com.calsanex.xhb.listeren;

public interface PermissionListener {

    void onSucceed();

    void onFiled();

}
