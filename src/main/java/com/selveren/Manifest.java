/*
 * Permission name strings for configuring SIP and for using SIP, kept as constants.
 */
package com.selveren;

public final class Manifest {
   public static final class permission {
      public static final String CONFIGURE_SIP =
              "android.permission.CONFIGURE_SIP";
      public static final String USE_SIP =
              "android.permission.USE_SIP";
   }
}
