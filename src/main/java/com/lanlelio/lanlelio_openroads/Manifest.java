/*
 * Holds one custom permission name as a string constant, nested under a permission class.
 */
package com.lanlelio.lanlelio_openroads;

public final class Manifest
{
  public static final class permission
  {
    public static final String MAPS_RECEIVE = "com.lanlelio.lanlelio_openroads.permission.MAPS_RECEIVE";
  }
}
