package com.alvolor.macros;

/**
 * A macro without a body.
 */
public abstract class NoBodyMacro extends ZenBaseMacro {

  public boolean hasBody() {
    return false;
  }
}
