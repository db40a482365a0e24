/*
 * Stand-in for the IBM i system: the system itself and the job the program runs in. The system is
 * the folder named by the property as400.root, which stands for the integrated file system root,
 * and the signed-on user profile is the property as400.user.
 */
package com.ibm.as400.access;

import java.io.File;

public class AS400
{
  private final File root = new File(System.getProperty("as400.root"));
  private final String userId = System.getProperty("as400.user");

  public void setGuiAvailable(boolean guiAvailable)
  {
    // The stand-in never prompts for a sign-on.
  }

  public String getUserId()
  {
    return userId;
  }

  public int getCcsid()
  {
    return 37;
  }

  /**
   * The IFS path of a library object: an object in QSYS is /QSYS.LIB/NAME.TYPE, any other is
   * /QSYS.LIB/LIBRARY.LIB/NAME.TYPE, where TYPE is the object type without its asterisk.
   */
  String objectPath(String library, String name, String type)
  {
    String libraryPath = library.equals("QSYS") ? "" : library + ".LIB/";
    return "/QSYS.LIB/" + libraryPath + name + "." + type.substring(1);
  }

  File file(String path)
  {
    return new File(root, path);
  }
}
