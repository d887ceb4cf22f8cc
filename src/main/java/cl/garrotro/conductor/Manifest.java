/*
 * Generated permission name constants: one for cloud-to-device messaging and one for receiving
 * maps.
 */
package cl.garrotro.conductor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "cl.garrotro.conductor.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "es.garnelor.mylibrary.permission.MAPS_RECEIVE";
  }
}
