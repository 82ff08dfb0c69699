/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.pridevia.radio;

public final class Manifest
{
   public static final class permission {
       public static final String C2D_MESSAGE = "com.pridevia.radio.permission.C2D_MESSAGE";
       
   }
}
