/*
 * Callback interface that hands a single string result to onResult.
 */
package com.duanqu.aizhufu.util;

public interface StringCallback
{
    public void onResult(String str);
}
