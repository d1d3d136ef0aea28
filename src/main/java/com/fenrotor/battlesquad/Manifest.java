package com.fenrotor.battlesquad;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Cloud-to-device messaging permission name, scoped to this package.
     */
    public static final String C2D_MESSAGE="com.fenrotor.battlesquad.permission.C2D_MESSAGE";
  }
}
