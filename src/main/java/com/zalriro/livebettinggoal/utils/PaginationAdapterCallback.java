/*
 * Declares the single hook its owner implements to reload a page whose load failed.
 */
package com.zalriro.livebettinggoal.utils;

public interface PaginationAdapterCallback {

    void retryPageLoad();
}
