/*
 * Holds the app-specific messaging permission name as a string constant.
 */
package com.dalnotix.app.demo;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dalnotix.app.demo.gcm.permission.C2D_MESSAGE";
  }
}
