/*
 * Stand-in for the IBM i system: a parameter of a program call, input data or an output length.
 */
package com.ibm.as400.access;

public class ProgramParameter
{
  final byte[] inputData;

  public ProgramParameter(int outputDataLength)
  {
    inputData = null;
  }

  public ProgramParameter(byte[] inputData)
  {
    this.inputData = inputData;
  }
}
