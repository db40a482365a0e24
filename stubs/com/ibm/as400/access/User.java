/*
 * Stand-in for the IBM i system: a user profile. The profile is the file /QSYS.LIB/NAME.USRPRF and
 * its text is the profile's special authorities separated by blanks.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class User
{
  public static final String SPECIAL_AUTHORITY_ALL_OBJECT = "*ALLOBJ";

  private final File profile;

  public User(AS400 system, String name)
  {
    profile = system.file(system.objectPath("QSYS", name, "*USRPRF"));
  }

  /**
   * A profile that does not exist has no special authority.
   */
  public boolean hasSpecialAuthority(String authority) throws IOException
  {
    return profile.isFile()
        && Arrays.asList(Files.readString(profile.toPath()).trim().split("\\s+")).contains(authority);
  }
}
