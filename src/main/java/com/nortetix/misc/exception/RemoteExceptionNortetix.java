/*
 * A RemoteException whose getMessage returns exactly the text it was given, falling back to the
 * inherited message only when none was passed.
 */
package com.nortetix.misc.exception;

import java.rmi.RemoteException;

public class RemoteExceptionNortetix extends RemoteException {

   private String message;

   public RemoteExceptionNortetix() {
      super();
   }

   public RemoteExceptionNortetix(String s) {
      super(s);
      message = s;
   }

   public RemoteExceptionNortetix(String s, Throwable cause) {
      super(s, cause);
      message = s;
   }

   @Override
   public String getMessage() {
      return (message == null ? super.getMessage() : message);
   }
}
