/*
 * Shows the options list for the main screen and acts on the chosen entry. The constructor lists
 * the top-level entries. commandAction identifies each choice by comparing its display text with
 * localized strings, then changes the client's online state, refills the list with settings
 * entries, or pushes a form onto the ImageExchangeLite screen stack. Back, enable, disable and
 * reset account pop the menu and have the MainScreen controller refresh its background.
 */
package com.nokia.imageexchange.client;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;

import unnamed.Log;

/**
 * Options menu.
 */
public final class OptionsMenu extends List implements CommandListener
{
  /**
   * Set as the list's select command, so picking an entry of this implicit list reaches
   * commandAction; backCommand is also handed to the forms opened here.
   */
  private final Command selectCommand = new Command (Strings.get (Strings.SELECT), Command.ITEM, 1);
  private final Command backCommand   = new Command (Strings.get (Strings.BACK), Command.BACK, 2);

  private MainScreen controller = null;

  public OptionsMenu (boolean enabled, MainScreen controller)
  {
    super (Strings.get (Strings.OPTIONS_TITLE), List.IMPLICIT);
    this.controller = controller;

    setSelectCommand (selectCommand);
    addCommand (backCommand);

    // The first entry's label depends on the enabled flag, and commandAction picks the matching
    // branch by that label.
    append (enabled ? Strings.get (Strings.DISABLE) : Strings.get (Strings.ENABLE), null);
    append (Strings.get (Strings.SETTINGS), null);
    append (Strings.get (Strings.HELP), null);
    append (Strings.get (Strings.ABOUT), null);
    append (Strings.get (Strings.EXIT), null);
    setSelectedIndex (0, true);
    setCommandListener (this);
  }

  public final void commandAction (Command command, Displayable displayable)
  {
    if (command == selectCommand)
    {
      // Actions are chosen by the entry's text, so each label must differ; if two localized
      // strings were equal, the earlier branch would win.
      String s = getString (getSelectedIndex());

      if (s.equals (Strings.get (Strings.ENABLE))) 
      {
        controller.refreshBackground();
        // The menu is popped before the client goes online, so a screen that the client then
        // shows (the terms, a message) is not popped in its place.
        ImageExchangeLite.pop();
	ImagingClient.getInstance().setOnline(true);
      } 
      else if (s.equals (Strings.get (Strings.DISABLE)))
      {
	// Here the client goes offline before the background refresh, the reverse of the enable order
	// above.
	ImagingClient.getInstance().setOnline(false);
        controller.refreshBackground();
        ImageExchangeLite.pop();
      }
      else if (s.equals (Strings.get (Strings.SETTINGS)))
      {
        // Settings reuse this same list instead of pushing a screen, so back from the settings
        // entries pops the whole menu rather than returning to the top level.
        deleteAll();
        append (Strings.get (Strings.CONNECTION), null);
        setSelectedIndex (0, true);

        //
        // account items are only listed when a server URL or an account is available
        //
        if (ImagingClient.getInstance().getServerUrl() != null)
          append (Strings.get (Strings.ACCOUNT), null);
        // Username and reset account appear only with a configured account, so Settings shows two
        // to five entries.
        if (ImagingClient.getInstance().isAccountConfigured())
          append (Strings.get (Strings.USERNAME), null);
        if (ImagingClient.getInstance().isAccountConfigured())
          append (Strings.get (Strings.RESET_ACCOUNT), null);

        append (Strings.get (Strings.TERMS), null);
      }
      else if (s.equals (Strings.get (Strings.CONNECTION)))
      {
        MessageForm form = new MessageForm (Strings.get (Strings.CONNECTION),
          Strings.get (Strings.CONNECTION_LABEL) + ": " + controller.getConnectingText(),
          backCommand, null, this);

        ImageExchangeLite.push (form);
      }
      else if (s.equals (Strings.get (Strings.USERNAME)))
      {
        UsernameForm form = new UsernameForm();
        ImageExchangeLite.push (form);
      }
      else if (s.equals (Strings.get (Strings.ACCOUNT)))
      {
        String username = ImagingClient.getInstance().getWebUsername();
        String password = ImagingClient.getInstance().getWebPassword();

	// An empty or null password is shown as a row of asterisks in the account details.
	if (password == null || password.length() <= 0)
          password = "********";	  

        MessageForm form = new MessageForm (Strings.get (Strings.ACCOUNT_TITLE),
          Strings.format (Strings.ACCOUNT_DETAILS, new String[] { ImagingClient.getInstance().getServerUrl(), username, password }),
          backCommand, null, this);

        ImageExchangeLite.push (form);
      }
      else if (s.equals (Strings.get (Strings.RESET_ACCOUNT)))
      {
        // The client is taken offline before the account is reset, and the background is refreshed
        // only after the menu is popped.
        ImagingClient.getInstance().setOnline(false);
        ImagingClient.getInstance().resetAccount();
        ImageExchangeLite.pop();

        controller.refreshBackground();
      }
      else if (s.equals (Strings.get (Strings.TERMS))) 
      {
        // The Nokia S60 model gets a TermsForm; every other model gets a TermsScreen.
        if (ImageExchangeLite.get().getModel() == ImageExchangeLite.Nokia_S60)
        {
          Displayable form =  new TermsForm (true);
          ImageExchangeLite.push (form);
        }
        else
        {
          Displayable form =  new TermsScreen (true);
          ImageExchangeLite.push (form);
        }
      }
      else if (s.equals (Strings.get (Strings.INACTIVE_OPTION))) 
      {
        // intentionally does nothing
      }
      else if (s.equals (Strings.get (Strings.HELP)))
      {
        MessageForm form = new MessageForm (Strings.get (Strings.HELP),
          Strings.get (Strings.HELP_INTRO) + controller.getHelpText(),
          backCommand, null, this);

	ImageExchangeLite.push (form);
      } 
      else if (s.equals (Strings.get (Strings.ABOUT))) 
      {
        // Each line of the About text ends in a newline; the server part is added only when a
        // server URL is set, and every line is centered on its own row.
        String url       = ImagingClient.getInstance().getServerUrl();
        String midletVer = ImageExchangeLite.getProperty ("MIDlet-Version");
        Vector content   = new Vector();
        content.addElement (Strings.get (Strings.VERSION_LABEL) + ' ' + midletVer + "\n");
        content.addElement ("***\n");
        content.addElement ("Kari Lehto\n");
        content.addElement ("Mika Rinne\n");
        content.addElement ("Petri Laine\n");
        content.addElement ("Sami Koski\n");
        content.addElement ("Olli Harju\n");
        content.addElement ("Veikko Aalto\n");
        content.addElement ("Tero Niemi\n");
        content.addElement ("Anna Peltonen\n");
        content.addElement ("Mikko Salo\n");
        content.addElement ("Ville Rantala\n");
        content.addElement ("Eero Lind\n");
        content.addElement ("Jussi Kallio\n");
        
        if (url != null)
        {
          content.addElement ("***\n");
          content.addElement (Strings.get (Strings.SERVER_LABEL) + ":\n");
          content.addElement (url + "\n");
        }
        
        MessageForm form = new MessageForm (Strings.get (Strings.ABOUT_TITLE) + "\n", 
          content, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, backCommand, null, this);
          
        ImageExchangeLite.push (form);
      } 
      else if (s.equals (Strings.get (Strings.EXIT)))
      {
        // The main screen status is set before the exit confirmation is requested.
        MainScreen.getInstance().setStatus (12);
        ImageExchangeLite.get().confirmExit();
      }
      else
        Log.debug ("OptionsMenu unknown action: " + s);
    } 
    else if (command == backCommand) 
    {
      // Back from either the top level or the settings entries leaves the menu.
      controller.refreshBackground();
      ImageExchangeLite.pop();
    }
  }
}
