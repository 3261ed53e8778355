/*
 * Declares four no-argument callbacks: accept, finish, error and cancel.
 */
package com.evlalix.dw1.tools.ui;

public abstract interface SetupListener
{
  public abstract void onAccept();
  
  public abstract void onFinish();
  
  public abstract void onError();
  
  public abstract void onCancel();
}
