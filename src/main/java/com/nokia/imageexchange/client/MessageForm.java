package com.nokia.imageexchange.client;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Shows text and leaves the screen when any of its commands is chosen, unless a listener from the
 * caller takes over command handling.
 */
public final class MessageForm extends Form implements CommandListener {

	private static final Font boldFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static final Font plainFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Displays a modal form which contains provided message and will return to
	 * the previous screen when any command is selected.
	 * 
	 * @param title
	 *            the title of the message form
	 * @param message
	 *            the message to display
	 * @param okCommand
	 *            the OK command to add to the form
	 * @param backCommand
	 *            the back command to add to the form
	 * @param listener
	 *            the object to receive command notifications; if null, the form
	 *            will pop the ImageExchange stack when a command is received
	 */

	public MessageForm(String title, String message, Command okCommand,
			Command backCommand, CommandListener listener) {
		// Title for the form
		super(title, null);

		// String with message for user
		StringItem messageString = new StringItem(null, message);

		messageString.setFont(plainFont);
		append(messageString);

		// With a listener from the caller, commandAction here is never reached, so that listener
		// must leave the screen itself. Either command may be null and is then not shown.
		setCommandListener(listener != null ? listener : this);
		if (okCommand != null) {
			this.addCommand(okCommand);
		}

		if (backCommand != null) {
			this.addCommand(backCommand);
		}
	}

	/**
	 * Header-plus-lines variant with no form title. Every element of messages must be a String, or
	 * the cast below throws.
	 * layout is not applied: every item is centred on a line of its own.
	 */
	public MessageForm(String header, Vector messages, int layout,
			Command okCommand, Command backCommand, CommandListener listener) {
		super(null);
		StringItem headerString = new StringItem(null, header);

		headerString.setFont(boldFont);
		// NEWLINE_AFTER gives the header and each message a line of their own.
		headerString.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
		append(headerString);

		for (int i = 0; i < messages.size(); i++) {
			StringItem messageString = new StringItem(null, (String) messages
					.elementAt(i));

			messageString.setFont(plainFont);
			messageString.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);

			append(messageString);
		}

		setCommandListener(listener != null ? listener : this);
		if (okCommand != null) {
			this.addCommand(okCommand);
		}

		if (backCommand != null) {
			this.addCommand(backCommand);
		}
	}

	/**
	 * The command is not inspected, so OK and Back both just call ImageExchangeLite.pop().
	 */
	public final void commandAction(Command command, Displayable displayable) {
		ImageExchangeLite.pop();
	}

}
