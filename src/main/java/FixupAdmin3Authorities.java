/*
 * Grants the QWEBADMIN user profile authority to a fixed set of IBM i libraries, a data queue and
 * integrated file system paths, and makes it owner of selected files, by running CL commands
 * through the IBM Toolbox for Java. main connects without GUI prompts and goes on only if the
 * signed-on user has *ALLOBJ special authority and QUSROBJD does not report the QWEBADMIN profile
 * as missing. Each change is built as a GRTOBJAUT, CHGAUT or CHGOWN command string and sent
 * through callCommand, which prints the messages of a failed command and returns false. The
 * directory helpers list an IFS directory with IFSFile and change one object per command,
 * recursing in Java when asked; failures are printed and the run continues with the next call.
 */
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.BinaryConverter;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.User;

/**
 * Holds only static helpers; the single AS400 object created in main is passed to each of them and
 * is the only state they share.
 */
class FixupAdmin3Authorities
{
  /**
   * Runs the grants in a fixed order and ignores every helper's return value, so one failed grant
   * does not stop the later ones; a failed precondition check skips all of them.
   */
  public static void main(String[] args)
  {
    try
    {
      AS400 system = getSystem();

      // A false result has already printed its reason; nothing is changed and the program still
      // exits with status 0.
      if (hasSpecialAuthorities(system))
      {
        // userProfileExists returns false on CPF9801 or on an exception, and true for any other
        // outcome, including a failed call that reported other messages.
        if (userProfileExists(system, "QWEBADMIN"))
        {
          // Grant QWEBADMIN *CHANGE to QUSRIWA2 and QIWA2, *USE to QIWA2/QHXHDTAQ
          grtobjaut(system, "QSYS/QUSRIWA2", "*LIB", "QWEBADMIN", "*CHANGE");
          grtobjaut(system, "QSYS/QIWA2", "*LIB", "QWEBADMIN", "*CHANGE");
          grtobjaut(system, "QIWA2/QHXHDTAQ", "*DTAQ", "QWEBADMIN", "*USE");
          // Only the directory object itself changes here; its contents keep their current
          // authority because recursive is false and CHGAUT runs with SUBTREE(*NONE).
          setDirAuthorities(system,
                            "/QIBM/UserData/Access",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);

          // Grant QWEBADMIN *RWX to:
          //   /QIBM/UserData/Access/Web2/config in place and its files,
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/config",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          // setFileAuthorities changes only the non-directory entries directly inside config, so
          // it is paired with the preceding setDirAuthorities call to cover both the directory and
          // its files.
          setFileAuthorities(system,
                             "/QIBM/UserData/Access/Web2/config",
                             "QWEBADMIN",
                             "*RWX",
                             "*NONE",
                             /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/logs in place and its files,
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/logs",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          setFileAuthorities(system,
                             "/QIBM/UserData/Access/Web2/logs",
                             "QWEBADMIN",
                             "*RWX",
                             "*NONE",
                             /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/downloads and its subdirectories,
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/downloads",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          // Each downloads subdirectory is named explicitly with recursive false, so any other
          // subdirectory, and the files inside these three, are left unchanged.
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/downloads/description",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/downloads/access",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/downloads/data",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/intappsvr and
          //   /QIBM/UserData/Access/Web2/intappsvr/Admin in place.
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr/Admin",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/intappsvr/Admin/config in place,
          //     plus ownership of its files.
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr/Admin/config",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          // Each file directly inside config gets QWEBADMIN as owner through CHGOWN with
          // RVKOLDAUT(*YES); subdirectories are not entered and the directory's own owner does not
          // change.
          setFileOwnership(system,
                           "/QIBM/UserData/Access/Web2/intappsvr/Admin/config",
                           "QWEBADMIN",
                           /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/intappsvr/Admin/logs in place,
          //     plus ownership of its files,
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr/Admin/logs",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          setFileOwnership(system,
                           "/QIBM/UserData/Access/Web2/intappsvr/Admin/logs",
                           "QWEBADMIN",
                           /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/intappsvr/Admin/temp in place,
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr/Admin/temp",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);
          //   /QIBM/UserData/Access/Web2/intappsvr/Admin/temp/users in place.
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr/Admin/temp/users",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);

          //   /QIBM/UserData/Access/Web2/intappsvr/Admin/users ownership of the
          //     directories and files recursively, authority to the directory itself.
          setDirOwnership(system,
                          "/QIBM/UserData/Access/Web2/intappsvr/Admin/users",
                          "QWEBADMIN",
                          /* recursive: */ true);
          // Together with the recursive setDirOwnership call above, this makes QWEBADMIN owner of
          // every directory and file under users; only the users directory itself then receives
          // the *RWX grant below.
          setFileOwnership(system,
                           "/QIBM/UserData/Access/Web2/intappsvr/Admin/users",
                           "QWEBADMIN",
                           /* recursive: */ true);
          setDirAuthorities(system,
                            "/QIBM/UserData/Access/Web2/intappsvr/Admin/users",
                            "QWEBADMIN",
                            "*RWX",
                            "*NONE",
                            /* recursive: */ false);


          //   /QIBM/UserData/Access/Web2/intappsvr/Admin/webaccess.war and selected entries,
          chgaut(system,
                 "/QIBM/UserData/Access/Web2/intappsvr/Admin/webaccess.war",
                 "QWEBADMIN",
                 "*RWX",
                 "*NONE");
          // These entries are changed by direct CHGAUT calls with no IFS listing, so a missing
          // path shows up only as the command's printed messages.
          chgaut(system,
                 "/QIBM/UserData/Access/Web2/intappsvr/Admin/webaccess.war/WEB-INF",
                 "QWEBADMIN",
                 "*RWX",
                 "*NONE");
          chgaut(system,
                 "/QIBM/UserData/Access/Web2/intappsvr/Admin/webaccess.war/WEB-INF/lib",
                 "QWEBADMIN",
                 "*RWX",
                 "*NONE");
          chgaut(system,
                 "/QIBM/UserData/Access/Web2/intappsvr/Admin/webaccess.war/WEB-INF/web.xml",
                 "QWEBADMIN",
                 "*RWX",
                 "*NONE");
        }
      }
    }
    catch (Throwable t)
    {
      // Any uncaught error, including a failed connection, ends up here; the stack trace is the
      // only signal, because the exit status below stays 0.
      t.printStackTrace();
    }

    System.exit(0);
  }

  /**
   * Creates an AS400 with no system name or user, leaving the Toolbox to use its defaults;
   * setGuiAvailable(false) keeps it from opening sign-on dialogs, so missing sign-on details
   * surface as exceptions instead.
   */
  static AS400 getSystem() throws Throwable
  {
    AS400 system = new AS400();
    system.setGuiAvailable(false);

    return system;
  }

  /**
   * Checks only the *ALLOBJ special authority of the profile the connection signs on as; User
   * loads that profile from the system, so a connection failure propagates to main as an
   * exception.
   */
  static boolean hasSpecialAuthorities(AS400 system) throws Throwable
  {
    String currentUser = system.getUserId();

    User user = new User(system, currentUser);
    if (user.hasSpecialAuthority(User.SPECIAL_AUTHORITY_ALL_OBJECT))
    {
      return true;
    }
    else
    {
      System.out.printf("User profile %s does not have *ALLOBJ special authority.\n", currentUser);
      return false;
    }
  }

  static boolean userProfileExists(AS400 system, String username)
  {
    // Builds the 20-character qualified name QUSROBJD expects: the name padded to 10 characters,
    // then QSYS padded to 10. For example qwebadmin becomes QWEBADMIN plus one space, then QSYS
    // plus six spaces. Names longer than 10 characters return false without any message.
    StringBuilder nameBuilder = new StringBuilder(username.trim().toUpperCase());

    if (nameBuilder.length() > 10) return false;
    while (nameBuilder.length() < 10) nameBuilder.append(' ');
    nameBuilder.append("QSYS      ");

    String key = nameBuilder.toString();

    try
    {
      // Strings are converted with the server job's CCSID so the API receives them in the system's
      // encoding.
      CharConverter charConverter = new CharConverter(system.getCcsid(), system);

      // Parameter order: 90-byte output receiver, its length as a 4-byte binary, format OBJD0100,
      // qualified name and object type *USRPRF. The receiver contents are never read; only whether
      // the call succeeds matters.
      ProgramParameter[] parms = new ProgramParameter[5];
      parms[0] = new ProgramParameter(90);
      parms[1] = new ProgramParameter(BinaryConverter.intToByteArray(90));
      parms[2] = new ProgramParameter(charConverter.stringToByteArray("OBJD0100"));
      parms[3] = new ProgramParameter(charConverter.stringToByteArray(key));
      parms[4] = new ProgramParameter(charConverter.stringToByteArray("*USRPRF   "));

      ProgramCall qusrobjd = new ProgramCall(system, "/QSYS.LIB/QUSROBJD.PGM", parms);
      // Marks the API as thread-safe so the Toolbox may run it in the current job rather than
      // through the remote command server job.
      qusrobjd.setThreadSafe(true);

      if (qusrobjd.run())
      {
        return true;
      }
      else
      {
        // On failure only CPF9801 counts as proof that the profile is missing; any other message
        // falls through to return true, so the grants are still attempted.
        AS400Message[] messageList = qusrobjd.getMessageList();

        // CPF9801: object not found
        for (AS400Message message : messageList)
        {
          if (message.getID().equalsIgnoreCase("CPF9801"))
          {
            return false;
          }
        }
      }

      return true;
    }
    catch (Exception e)
    {
      // Unlike the CPF9801 path, an exception also prints the does-not-exist message below before
      // returning false.
      System.out.printf("%s\n", e.getMessage());
    }

    System.out.printf("User profile %s does not exists.\n", username);
    return false;
  }

  /**
   * Object and user are inserted unquoted, so they must already be valid CL names; the result of
   * callCommand is returned, and main ignores it.
   */
  static boolean grtobjaut(AS400 system, String object, String objType, String user, String authority)
  {
    StringBuilder commandBuilder = new StringBuilder("QSYS/GRTOBJAUT");
    commandBuilder.append(" OBJ(").append(object).append(")");
    commandBuilder.append(" OBJTYPE(").append(objType).append(")");
    commandBuilder.append(" ASPDEV(*)");
    commandBuilder.append(" USER(").append(user).append(")");
    commandBuilder.append(" AUT(").append(authority).append(")");
    commandBuilder.append(" REPLACE(*NO)");

    return callCommand(system, commandBuilder.toString());
  }

  /**
   * Changes authority on dirPath itself and, when sub is true, on every subdirectory below it,
   * depth first; files are left to setFileAuthorities. The listing runs before CHGAUT, so if
   * IFSFile.list throws, the change for that directory is skipped as well and only the error text
   * is printed.
   */
  static void setDirAuthorities(AS400 system,
                                String dirPath,
                                String user,
                                String dataAuth,
                                String objAuth,
                                boolean sub)
  {
    try
    {
      IFSFile dir = new IFSFile(system, dirPath);
      String[] list = dir.list();

      chgaut(system,
             dirPath,
             user,
             dataAuth,
             objAuth);

      if (sub)
      {
        for (String item : list)
        {
          String subDirPath = dirPath + "/" + item;
          // Each entry costs a separate IFSFile lookup to test whether it is a directory; files
          // are skipped here.
          if (new IFSFile(system, subDirPath).isDirectory())
          {
            setDirAuthorities(system,
                              subDirPath,
                              user,
                              dataAuth,
                              objAuth,
                              sub);
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.printf("%s\n", e.getMessage());
    }
  }

  /**
   * File counterpart of setDirAuthorities: directories are never changed here, only descended into
   * when sub is true, and each non-directory entry gets CHGAUT. An exception at one level abandons
   * that level's remaining entries, while an exception inside a recursive call is caught there and
   * the outer loop continues.
   */
  static void setFileAuthorities(AS400 system,
                                 String dirPath,
                                 String user,
                                 String dataAuth,
                                 String objAuth,
                                 boolean sub)
  {
    try
    {
      IFSFile dir = new IFSFile(system, dirPath);
      String[] list = dir.list();

      for (String item : list)
      {
        String subDirPath = dirPath + "/" + item;
        if (new IFSFile(system, subDirPath).isDirectory())
        {
          if (sub)
          {
            setFileAuthorities(system,
                               subDirPath,
                               user,
                               dataAuth,
                               objAuth,
                               sub);
          }
        }
        else
        {
          chgaut(system,
                 subDirPath,
                 user,
                 dataAuth,
                 objAuth);
        }
      }
    }
    catch (Exception e)
    {
      System.out.printf("%s\n", e.getMessage());
    }
  }

  /**
   * Same traversal as setDirAuthorities, but each directory gets CHGOWN with RVKOLDAUT(*YES)
   * instead of CHGAUT.
   */
  static void setDirOwnership(AS400 system,
                              String dirPath,
                              String newOwner,
                              boolean sub)
  {
    try
    {
      IFSFile dir = new IFSFile(system, dirPath);
      String[] list = dir.list();

      chgown(system,
             dirPath,
             newOwner,
             "*YES");

      if (sub)
      {
        for (String item : list)
        {
          String subDirPath = dirPath + "/" + item;
          if (new IFSFile(system, subDirPath).isDirectory())
          {
            setDirOwnership(system,
                            subDirPath,
                            newOwner,
                            sub);
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.printf("%s\n", e.getMessage());
    }
  }

  /**
   * Same traversal as setFileAuthorities, but each file gets CHGOWN with RVKOLDAUT(*YES) instead
   * of CHGAUT.
   */
  static void setFileOwnership(AS400 system,
                               String dirPath,
                               String newOwner,
                               boolean sub)
  {
    try
    {
      IFSFile dir = new IFSFile(system, dirPath);
      String[] list = dir.list();

      for (String item : list)
      {
        String subDirPath = dirPath + "/" + item;
        if (new IFSFile(system, subDirPath).isDirectory())
        {
          if (sub)
          {
            setFileOwnership(system,
                             subDirPath,
                             newOwner,
                             sub);
          }
        }
        else
        {
          chgown(system,
                 subDirPath,
                 newOwner,
                 "*YES");
        }
      }
    }
    catch (Exception e)
    {
      System.out.printf("%s\n", e.getMessage());
    }
  }

  /**
   * The path is wrapped in quotes with embedded apostrophes doubled, so IFS names containing
   * spaces or apostrophes pass as one CL string, while user and authorities are inserted as given.
   * SUBTREE(*NONE) limits each call to the single object, which is why the recursion happens in
   * Java.
   */
  static boolean chgaut(AS400 system,
                        String path,
                        String user,
                        String dataAuth,
                        String objAuth)
  {
    StringBuilder commandBuilder = new StringBuilder("QSYS/CHGAUT");
    commandBuilder.append(" OBJ('").append(escapeSingleQuotes(path)).append("')");
    commandBuilder.append(" USER(").append(user).append(")");
    commandBuilder.append(" DTAAUT(").append(dataAuth).append(")");
    commandBuilder.append(" OBJAUT(").append(objAuth).append(")");
    commandBuilder.append(" SUBTREE(*NONE)");
    commandBuilder.append(" SYMLNK(*NO)");

    return callCommand(system, commandBuilder.toString());
  }

  static boolean chgown(AS400 system,
                        String path,
                        String newOwner,
                        String revokeOldAuthority)
  {
    // Defaults followSymlink to *NO; each CHGOWN in this class goes through this overload.
    return chgown(system, path, newOwner, revokeOldAuthority, "*NO");
  }

  static boolean chgown(AS400 system,
                        String path,
                        String newOwner,
                        String revokeOldAuthority,
                        String followSymlink)
  {
    // Uses the same quoting of the path as chgaut, and SUBTREE(*NONE) keeps each call to one
    // object.
    StringBuilder commandBuilder = new StringBuilder("QSYS/CHGOWN");
    commandBuilder.append(" OBJ('").append(escapeSingleQuotes(path)).append("')");
    commandBuilder.append(" NEWOWN(").append(newOwner).append(")");
    commandBuilder.append(" RVKOLDAUT(").append(revokeOldAuthority).append(")");
    commandBuilder.append(" SUBTREE(*NONE)");
    commandBuilder.append(" SYMLNK(").append(followSymlink).append(")");

    return callCommand(system, commandBuilder.toString());
  }

  /**
   * Doubles each apostrophe, so it's becomes it''s, matching how CL writes a quote inside a quoted
   * string; other characters are copied unchanged.
   */
  static String escapeSingleQuotes(String inValue)
  {
    StringBuilder escapedBuilder = new StringBuilder();

    for (char ch : inValue.toCharArray())
    {
      if (ch == '\'') escapedBuilder.append(ch);
      escapedBuilder.append(ch);
    }

    return escapedBuilder.toString();
  }

  /**
   * Returns true only when CommandCall.run reports success. On failure each returned message text
   * is printed; an exception while fetching messages is printed too, and the result is still
   * false. Exceptions from run itself, such as connection errors, are printed and also give false,
   * so callers never receive an exception from here.
   */
  static boolean callCommand(AS400 system, String command)
  {
    CommandCall commandCall = new CommandCall(system);

    try
    {
      if (!commandCall.run(command))
      {
        try
        {
          AS400Message[] messages = commandCall.getMessageList();

          for (AS400Message message : messages)
          {
            System.out.printf("%s\n", message.getText());
          }
        }
        catch (Exception e)
        {
          System.out.printf("%s\n", e.getMessage());
        }

        return false;
      }
    }
    catch (Exception e)
    {
      System.out.printf("%s\n", e.getMessage());
      return false;
    }

    return true;
  }
}
