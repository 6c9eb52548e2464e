/*
 * Shows an access-rights notice that names the device model, then blocks the calling thread until
 * the user picks a command. commandAction records the answer: exit quits the application and
 * continue removes the notice. It then notifies the monitor that awaitResult is waiting on.
 * awaitResult must run on a thread other than the one that delivers commands, because
 * commandAction has to run before the wait can end.
 */
package com.nokia.imageexchange.client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.Log;

public final class AccessRightsTester implements CommandListener {

   private final Command exitCommand = new Command(
      Strings.get(Strings.EXIT), Command.ITEM, 1);
   private final Command confirmCommand = new Command(
      Strings.get(Strings.CONTINUE), Command.ITEM, 2);

   /**
    * In single mode only the exit command is offered, so the only possible answer is false.
    */
   private boolean singleMode;
   private boolean result;

   public AccessRightsTester(boolean singleMode) {
      this.singleMode = singleMode;
   }

   public final boolean awaitResult() {

      // Show information message:

      MessageForm s = new MessageForm(Strings.get(Strings.ACCESS_RIGHTS_TITLE),
                                      (singleMode ? Strings.format(Strings.ACCESS_RIGHTS_SINGLE_TEXT, getModelText()) : Strings.format(Strings.ACCESS_RIGHTS_TEXT, getModelText())),
                                      exitCommand,
                                      (singleMode ? null : confirmCommand),
                                      this);
      ImageExchangeLite.push(s);

      // Wait for the user's answer:

      try {
         synchronized (this) {
            // commandAction sets result before notifying, so the user's choice is what gets
            // returned; if the wait is interrupted instead, result keeps its current value, false
            // unless already set.
            this.wait();
         }
      } catch (InterruptedException e) {
         Log.debug("ImagingClient interrupted");
      }
      return result;
   }

   // Text for the device model:

   private static String getModelText() {

      // Both listed lower-tier models share the secondary name text; any model not listed falls
      // back to the default text.
      switch (ImageExchangeLite.getModel()) {

      case ImageExchangeLite.Nokia_S60:
         return Strings.get(Strings.MODEL_NAME_PRIMARY);
      case ImageExchangeLite.Nokia_S40_high:
      case ImageExchangeLite.Nokia_S40_low:
         return Strings.get(Strings.MODEL_NAME_SECONDARY);
      default:
         return Strings.get(Strings.MODEL_NAME_DEFAULT);
      }
   }

   public final void commandAction(Command cmd, Displayable current) {

      if (cmd == exitCommand) {
         result = false;
         ImageExchangeLite.get().quit();
      } else {
         result = true;
         ImageExchangeLite.pop();
      }
      synchronized (this) {
         notify();
      }
   }
	
}
