/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package de.zalrotro.sehrmobil;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "de.zalrotro.sehrmobil.activity.permission.MAPS_RECEIVE";
  }
}
