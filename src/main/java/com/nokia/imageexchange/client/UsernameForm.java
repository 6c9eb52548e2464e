package com.nokia.imageexchange.client;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Edits the screen name. Opened with an ImageData, it uses confirm and skip labels and then marks
 * that image for publishing.
 */
public final class UsernameForm extends Form implements CommandListener, ItemStateListener {

	// The commands
	private Command okCommand = null;
	private Command backCommand = null;

	private ImageData imageToPublish = null;
	/**
	 * True for the publishing constructor even when the ImageData passed is null. This flag, not
	 * imageToPublish, decides whether the screen name is cleared.
	 */
	private boolean publishing = false;

	// The text fields
	private TextField nameField;
	/**
	 * Field initializers run after super() and before the constructor body, so buildForm sees this
	 * value as the starting text.
	 */
	private String initialName = ImagingClient.getInstance().getScreenName();

	public UsernameForm() {
		super(Strings.get(Strings.SCREEN_NAME_TITLE));

		imageToPublish = null;

		okCommand = new Command(Strings.get(Strings.OK), Command.ITEM, 1);
		backCommand = new Command(Strings.get(Strings.BACK), Command.BACK, 2);

		buildForm();
	}

	public UsernameForm(ImageData imageToPublish) {
		super(Strings.get(Strings.SCREEN_NAME_TITLE));

		this.imageToPublish = imageToPublish;
		this.publishing = true;

		okCommand = new Command(Strings.get(Strings.SCREEN_NAME_CONFIRM), Command.ITEM, 1);
		backCommand = new Command(Strings.get(Strings.SCREEN_NAME_SKIP), Command.BACK, 2);

		buildForm();
	}

	private void buildForm() {
		// The field caps input at 32 characters, the same upper bound isValidName applies. Only
		// Back is added below. OK appears once itemStateChanged finds a valid name, so an
		// untouched field offers no OK even if the stored name is valid.
		nameField = new TextField(Strings.get(Strings.SCREEN_NAME), initialName, 32, TextField.ANY);
		append(nameField);

		// Set the commands
		addCommand(backCommand);

		// Set the listeners
		setCommandListener(this);
		setItemStateListener(this);
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
		boolean nameAccepted = false;

		if (command == okCommand) {
			String name = nameField.getString();

			// Only a changed name goes to the server. An unchanged name is kept as it is.
			if ((initialName != null && name == null)
					|| (name != null && !name.equals(initialName))) {
				// This Dismiss command belongs to the notice forms, which pop
				// themselves because they get no listener.
				Command dismissCommand = new Command(Strings.get(Strings.DISMISS), Command.ITEM, 1);

				// Validation trims, but setScreenName receives the untrimmed text.
				if (!isValidName(name)) {
					ImageExchangeLite.push(new MessageForm(Strings.get(Strings.NOTICE_TITLE),
						Strings.get(Strings.SCREEN_NAME_INVALID),
						dismissCommand, null, null));
					return;
				}

				int retval = ImagingClient.getInstance().setScreenName(
						name);

				// Only 200 counts as success. Every other result pushes a notice and returns
				// without calling pop, so this form is not dismissed.
				switch (retval) {
				case HttpConnection.HTTP_OK:
					nameAccepted = true;
					break;
				case HttpConnection.HTTP_BAD_REQUEST:
					ImageExchangeLite.push(new MessageForm(
							Strings.get(Strings.SCREEN_NAME),
							Strings.get(Strings.SCREEN_NAME_INVALID, new String[] { name }),
							dismissCommand, null, null));
					return;
				case HttpConnection.HTTP_CONFLICT:
					ImageExchangeLite.push(new MessageForm(
							Strings.get(Strings.SCREEN_NAME),
							Strings.get(Strings.SCREEN_NAME_TAKEN, new String[] { name }),
							dismissCommand, null, null));
					return;
				default:
					ImageExchangeLite.push(new MessageForm(
							Strings.get(Strings.SCREEN_NAME),
							Strings.get(Strings.SCREEN_NAME_FAILED, new String[] { name }),
							dismissCommand, null, null));
					return;
				}

			} else {
				nameAccepted = true;
			}
		}

		if(publishing) {
			
			// Back or Skip reach here without an accepted name and clear the stored screen name.
			if(!nameAccepted)
				ImagingClient.getInstance().clearScreenName();
	
			if(imageToPublish != null) {
				imageToPublish.markPublishPending();
				MainScreen.getInstance().refreshView();
			}
		}
		
		ImageExchangeLite.pop();
	}

	/**
	 * Runs on every edit, keeping OK present exactly while the text is a valid name. Adding a
	 * command already on the screen does nothing.
	 */
	public final void itemStateChanged(final Item item) {
		if (isValidName(nameField.getString())) {
			addCommand(okCommand);
		} else {
			removeCommand(okCommand);
		}
	}

	/**
	 * Valid means 3 to 32 characters after trimming, each an ASCII letter, a digit, a space or one
	 * of . _ : ' ( ). For example, "  ab  " trims to "ab", length 2, and fails. name must not be
	 * null.
	 */
	private static boolean isValidName(final String name) {
		String trimmedName = name.trim();
		if (trimmedName.length() < 3 || trimmedName.length() > 32) {
			return false;
		}

		// check for invalid characters
		for (int i = 0; i < trimmedName.length(); i++) {
			char c = trimmedName.charAt(i);
			if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z')
					&& (c < '0' || c > '9') && c != '.' && c != '_' && c != ' ' && c != ':'
					&& c != '\'' && c != '(' && c != ')') {
				return false;
			}
		}

		return true;
	}
}
