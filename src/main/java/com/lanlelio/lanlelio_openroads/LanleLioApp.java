/*
 * Application class built on the multidex base that exposes fixed app-name and author-name strings
 * through static getters.
 */
package com.lanlelio.lanlelio_openroads;

import android.support.multidex.MultiDexApplication;

public class LanleLioApp extends MultiDexApplication
{
  public static final String getAppName() {
        return "LanleLio";
    }

  public static final String getAuthorName() {
        return "Sample Company";
    }
}
