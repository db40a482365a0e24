/*
 * Stand-in for the IBM i system: binary numbers as the system stores them, big-endian.
 */
package com.ibm.as400.access;

import java.nio.ByteBuffer;

public class BinaryConverter
{
  public static byte[] intToByteArray(int value)
  {
    return ByteBuffer.allocate(4).putInt(value).array();
  }
}
