package com.nokia.imageexchange.client;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Used to display the editable properties of an image.
 */ 
public final class ImageDetailsForm extends Form implements CommandListener {
    
    private Command saveCommand;
    private Command cancelCommand;
    
    private ImageData info;
    
    private Item titleField;
    private Item descriptionField;
    private Item authorField;

    /**
     * Constructor, called to display a dialog for editing the image data.
     * @param info the ImageData object to be edited.
     */ 
    public ImageDetailsForm(ImageData info) {
        super(info.getDisplayTitle());
        
        this.info = info;
        
        // Images already on the server are read-only and get no save command.
        if (info.isOnServer()) {
            // show stringItems (not editable).
            titleField = new StringItem(Strings.get(Strings.TITLE), info.getTitle());
            descriptionField = new StringItem(Strings.get(Strings.DESCRIPTION), info.getDescription());
            
        } else {            
            // show the image title name and description in textFields so it can be editted.
            titleField = new TextField(Strings.get(Strings.TITLE), info.getTitle(), 500, TextField.ANY);
            // A TextField throws IllegalArgumentException if its initial text exceeds the maximum
            // size, so titles or descriptions over 500 characters fail here.
            descriptionField = new TextField(Strings.get(Strings.DESCRIPTION), info.getDescription(), 500, TextField.ANY);
            
            // command to store new title and description.
            saveCommand = new Command(Strings.get(Strings.SAVE), Command.ITEM, 1);
            addCommand(saveCommand);
        }
        
        this.append(titleField);
        this.append(descriptionField);
        
        // The author row is added only when a name is set.
        if (info.getAuthorName() != null) {
        	this.authorField = new StringItem(Strings.get(Strings.AUTHOR), info.getAuthorName());
        	this.append(authorField);
        }

        // command to stop editing/viewing.
        cancelCommand = new Command(Strings.get(Strings.CANCEL), Command.BACK, 2);
        addCommand(cancelCommand);
        
        setCommandListener(this);
    } // constructor
        
    public final void commandAction(Command c, Displayable d) {

        // saveCommand stays null on read-only forms, so this branch runs only when the fields are
        // TextFields and the casts hold.
        if (c == saveCommand) {
            info.setTitleAndDescription(((TextField) titleField).getString(), 
                                        ((TextField) descriptionField).getString());
            
            // The image is refreshed before the form is popped.
            MainScreen.getInstance().refreshImage(info);
            MainScreen.getInstance().refreshBackground();
            ImageExchangeLite.pop();
            
        } else if (c == cancelCommand) {
            
            MainScreen.getInstance().refreshBackground();
            ImageExchangeLite.pop();
        }
    } // cA
} // ImageDetailsForm
