/*
 * Stand-in for the IBM i system: the CL command processor. It runs GRTOBJAUT, CHGAUT and CHGOWN
 * on the folder that stands for the system and records what they grant in the ledger, the file
 * .authorities at the folder's root: one line PATH<TAB>PROFILE<TAB>AUTHORITY per object and
 * profile, and PATH<TAB>*OWNER<TAB>PROFILE for an object's owner.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandCall
{
  // KEYWORD(value) or KEYWORD('quoted value'), where a quoted value holds each apostrophe doubled.
  private static final Pattern PARAMETER = Pattern.compile("(\\w+)\\((?:'((?:[^']|'')*)'|([^)]*))\\)");

  private final AS400 system;
  private AS400Message[] messageList = new AS400Message[0];

  public CommandCall(AS400 system)
  {
    this.system = system;
  }

  public boolean run(String command) throws IOException
  {
    String name = command.trim().split("\\s+")[0];
    name = name.substring(name.indexOf('/') + 1);

    Map<String, String> parameters = new HashMap<>();
    Matcher matcher = PARAMETER.matcher(command);
    while (matcher.find())
    {
      String quoted = matcher.group(2);
      parameters.put(matcher.group(1), quoted != null ? quoted.replace("''", "'") : matcher.group(3).trim());
    }

    String path = parameters.get("OBJ");
    String profile;
    String authority;
    switch (name)
    {
      case "GRTOBJAUT":
        int slash = path.indexOf('/');
        path = system.objectPath(path.substring(0, slash), path.substring(slash + 1), parameters.get("OBJTYPE"));
        profile = parameters.get("USER");
        authority = parameters.get("AUT");
        break;
      case "CHGAUT":
        profile = parameters.get("USER");
        authority = parameters.get("DTAAUT") + " " + parameters.get("OBJAUT");
        break;
      case "CHGOWN":
        profile = parameters.get("NEWOWN");
        authority = null;
        break;
      default:
        // Only GRTOBJAUT, CHGAUT and CHGOWN are handled and any other command fails here, whereas
        // the real CommandCall sends the command to the system to run.
        return fail("CPD0030", "Command " + name + " not found.");
    }

    if (!system.file(path).exists())
    {
      return fail("CPF9801", "Object " + path + " not found.");
    }
    if (!system.file(system.objectPath("QSYS", profile, "*USRPRF")).isFile())
    {
      return fail("CPF2204", "User profile " + profile + " not found.");
    }

    File ledger = system.file(".authorities");
    Map<String, String> entries = new LinkedHashMap<>();
    if (ledger.isFile())
    {
      for (String line : Files.readAllLines(ledger.toPath()))
      {
        int tab = line.lastIndexOf('\t');
        entries.put(line.substring(0, tab), line.substring(tab + 1));
      }
    }

    if (authority != null)
    {
      entries.put(path + "\t" + profile, authority);
    }
    else
    {
      String oldOwner = entries.put(path + "\t*OWNER", profile);
      if (oldOwner != null && "*YES".equals(parameters.get("RVKOLDAUT")))
      {
        entries.remove(path + "\t" + oldOwner);
      }
    }

    List<String> lines = new ArrayList<>();
    entries.forEach((key, value) -> lines.add(key + "\t" + value));
    Files.write(ledger.toPath(), lines);
    return true;
  }

  public AS400Message[] getMessageList()
  {
    return messageList;
  }

  private boolean fail(String id, String text)
  {
    messageList = new AS400Message[] { new AS400Message(id, text) };
    return false;
  }
}
