/*
 * Stand-in for the IBM i system: program calls. The one program it has is the QUSROBJD API, which
 * succeeds when the object that its parameters name exists and otherwise sends CPF9801.
 */
package com.ibm.as400.access;

public class ProgramCall
{
  private final AS400 system;
  private final String program;
  private final ProgramParameter[] parameterList;
  private AS400Message[] messageList = new AS400Message[0];

  public ProgramCall(AS400 system, String program, ProgramParameter[] parameterList)
  {
    this.system = system;
    this.program = program;
    this.parameterList = parameterList;
  }

  public void setThreadSafe(boolean threadSafe)
  {
    // The stand-in runs every call in this process.
  }

  public boolean run()
  {
    String object = program;

    if (program.equals("/QSYS.LIB/QUSROBJD.PGM"))
    {
      // Parameter 4 is the object name padded to 10 then the library padded to 10, parameter 5
      // the object type, both in the system's CCSID.
      CharConverter converter = new CharConverter(system.getCcsid(), system);
      String qualifiedName = new String(parameterList[3].inputData, converter.charset);
      String type = new String(parameterList[4].inputData, converter.charset);

      object = system.objectPath(qualifiedName.substring(10).trim(),
                                 qualifiedName.substring(0, 10).trim(),
                                 type.trim());
      if (system.file(object).exists())
      {
        return true;
      }
    }

    messageList = new AS400Message[] { new AS400Message("CPF9801", "Object " + object + " not found.") };
    return false;
  }

  public AS400Message[] getMessageList()
  {
    return messageList;
  }
}
