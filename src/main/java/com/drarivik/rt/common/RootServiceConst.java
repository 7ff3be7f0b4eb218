/*
 * Holds one public static, non-final int VERSION, initialized to 24.
 */
package com.drarivik.rt.common;

/**
 * root 服务端常量
 *
 */
public class RootServiceConst {
   public static int VERSION = 24;
}
