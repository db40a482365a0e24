/*
 * Stand-in for the IBM i system: a message that a command or program call sends back.
 */
package com.ibm.as400.access;

public class AS400Message
{
  private final String id;
  private final String text;

  AS400Message(String id, String text)
  {
    this.id = id;
    this.text = text;
  }

  public String getID()
  {
    return id;
  }

  public String getText()
  {
    return text;
  }
}
