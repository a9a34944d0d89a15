/*
 * Holds the app's custom cloud-to-device messaging permission name as a constant.
 */
package com.altevik.sepdar_v;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.altevik.sepdarv.permission.C2D_MESSAGE";
  }
}
