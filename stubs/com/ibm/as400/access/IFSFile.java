/*
 * Stand-in for the IBM i system: a file or directory of the integrated file system.
 */
package com.ibm.as400.access;

import java.io.File;

public class IFSFile
{
  private final File file;

  public IFSFile(AS400 system, String path)
  {
    file = system.file(path);
  }

  /**
   * The names in this directory, or null when it is not a directory.
   */
  public String[] list()
  {
    return file.list();
  }

  public boolean isDirectory()
  {
    return file.isDirectory();
  }
}
