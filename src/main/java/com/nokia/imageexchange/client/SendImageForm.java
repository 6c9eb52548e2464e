/*
 * Asks for a phone number and texts it a link to one image on the server. The constructor builds
 * the link from the server URL and the image id. On send, commandAction opens an sms connection to
 * the entered number, sends the formatted message and closes the connection. Sending and
 * cancelling both refresh the main screen background and pop this form.
 */
package com.nokia.imageexchange.client;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.Log;

public final class SendImageForm extends Form implements CommandListener {

    private final Command sendCommand;
    private final Command cancelCommand;

    private TextField phoneField;

    private String imageUrl;

    public SendImageForm(long imageId) {
        super(Strings.get(Strings.SEND_IMAGE_TITLE));

        // For example, image id 42 gives the server URL followed by "m/photo/42".
        imageUrl = ImagingClient.getInstance().getServerUrl() + "m/photo/" + imageId;

        // Phone number input of at most 80 characters.
        phoneField = new TextField(Strings.get(Strings.PHONE_NUMBER_LABEL), null, 80, TextField.PHONENUMBER);
        append(phoneField);

        sendCommand = new Command(Strings.get(Strings.SEND_COMMAND_LABEL), Command.ITEM, 1);
        addCommand(sendCommand);
        cancelCommand = new Command(Strings.get(Strings.CANCEL_LABEL), Command.BACK, 2);
        addCommand(cancelCommand);

        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == sendCommand) {
            
            String smsAddress = "sms://" + phoneField.getString();

            // An empty number is only logged; the form still closes below without sending.
            if (phoneField.getString().length() == 0) {
                Log.error("Send image error: no phone number given");
            } else {
                try {
                    Log.debug("Send image: sending request");

                    // Any failure while opening, building or sending the message is caught and
                    // logged, and the form still closes.
                    MessageConnection msgCon = (MessageConnection) Connector.open(smsAddress);

                    TextMessage txtMsg = (TextMessage) msgCon.newMessage(MessageConnection.TEXT_MESSAGE);
                    txtMsg.setPayloadText(Strings.format(Strings.SEND_IMAGE_MESSAGE, imageUrl));

                    msgCon.send(txtMsg);
                    msgCon.close();

                    Log.debug("Send image: image sent");
                } catch (Exception ex) {
                    Log.error("Send image: " + ex);
                }
            }
            // refresh main screen background
            MainScreen.getInstance().refreshBackground();

            // The form is popped whether sending worked or not.
            ImageExchangeLite.pop();
        } else if (command == cancelCommand) {
            MainScreen.getInstance().refreshBackground();
            ImageExchangeLite.pop();
        }
    }
}
