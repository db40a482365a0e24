/*
 * Stand-in for the IBM i system: text in a CCSID of the system, through Java's own charset of the
 * same number (CCSID 37 is Cp037).
 */
package com.ibm.as400.access;

import java.nio.charset.Charset;

public class CharConverter
{
  final Charset charset;

  public CharConverter(int ccsid, AS400 system)
  {
    charset = Charset.forName(String.format("Cp%03d", ccsid));
  }

  public byte[] stringToByteArray(String source)
  {
    return source.getBytes(charset);
  }
}
