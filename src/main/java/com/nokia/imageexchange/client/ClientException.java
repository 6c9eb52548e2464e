/*
 * Checked exception that carries only a message text.
 */
package com.nokia.imageexchange.client;

public final class ClientException extends Exception {

   public ClientException(String text) {
      super(text);
   }

}
