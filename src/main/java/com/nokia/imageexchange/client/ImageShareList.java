package com.nokia.imageexchange.client;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.Log;

/**
 * Used to display a list of the contacts, allowing the user to select and enable a share of a specific image with those contacts.
 */
public final class ImageShareList extends List implements CommandListener {

    private final Command shareCommand;

    private final Command cancelCommand;

    private ImageData info;
    private Vector existingShares;
    private Vector targets;

    /**
     * Parallel to the list rows: every append is paired with an addElement, so row i shows
     * selectable element i.
     */
    private Vector selectable = new Vector();


    /**
     * Constructor, called to display a list of contacts that the image can be shared to.
     * @param info the Image Data being shared
     */
    public ImageShareList(ImageData info) {
        super(Strings.get(Strings.SHARE_LIST_TITLE), Choice.MULTIPLE);
        this.info = info;

        this.targets = ContactManager.getInstance().getContacts();
        this.existingShares = info.getSharedContacts();

        this.shareCommand = new Command(Strings.get(Strings.SHARE), Command.ITEM, 1);

        ExchangeUser contact;
        // first add shares to top of list - if there are any
        if (this.existingShares != null && this.existingShares.size() > 0) {
	        // Existing shares go first and start selected; one without a display name is not
	        // shown.
	        for (int i=0; i < this.existingShares.size(); ++i) {
	        	contact = (ExchangeUser) this.existingShares.elementAt(i);
	        	
	        	String displayName = contact.getDisplayName();
	        	if (displayName != null && displayName.length() > 0) {
	        		// add it to the list and select it because it's already shared with that person
	        		this.append(displayName, null);
	        		this.selectable.addElement(contact);
	        		this.setSelectedIndex(this.size()-1, true);
	        	}
	        } // for
        }
        
        // if there are any contacts
        if (this.targets != null && this.targets.size() > 0) {
            
        	// Only confirmed contacts not already shared are offered, unselected. contains()
        	// compares with equals().
        	for (int i=0; i < this.targets.size(); ++i) {
        		contact = (ExchangeUser) this.targets.elementAt(i);
        		
        		// if contact is confirmed and isn't a member of existing shares
        		if ( contact.confirmed && 
        			 (this.existingShares == null || !this.existingShares.contains(contact)) ) {
        			
    	        	String displayName = contact.getDisplayName();
    	        	if (displayName != null && displayName.length() > 0) {
    	        		this.append(displayName, null);
    	        		this.selectable.addElement(contact);
	        	}
	            } // if not in existing shares
        	} // for all contacts
        }
        
        // if size == 0 we have no shares and no selectable contacts.
        if (this.size() == 0) setTitle(Strings.get(Strings.NO_CONTACTS_TITLE));
        else this.addCommand(shareCommand);

        this.cancelCommand = new Command(Strings.get(Strings.CANCEL), Command.BACK, 4);
        this.addCommand(cancelCommand);

        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == shareCommand) {
        	Vector selected = new Vector();
        	// The same Vector as existingShares. Selected and hidden contacts are removed from it,
        	// so what remains are the shares the user deselected.
        	Vector unshared = this.existingShares;
        	
        	// The flags array covers every row, which matches selectable's length.
        	boolean selections[] = new boolean[this.size()];
            this.getSelectedFlags(selections);
            for (int i=0; i < selectable.size(); ++i) {
            	if (selections[i]) {
            		selected.addElement(selectable.elementAt(i));
            		if (unshared != null) unshared.removeElement(selectable.elementAt(i));
            	}
            } // for
            // Shares not shown in the list (no display name) stay shared.
            for (int i = (unshared != null ? unshared.size() : 0) - 1; i >= 0; --i) {
            	if (!selectable.contains(unshared.elementAt(i))) {
            		selected.addElement(unshared.elementAt(i));
            		unshared.removeElementAt(i);
            	}
            }
            
        	// An empty selection is passed as null.
        	if (selected.size() == 0) selected = null;
            this.info.shareTo(selected, unshared);

            MainScreen.getInstance().refreshSelected();
            
            Log.debug("Image " + this.info.getTitle() + " is shared to " + selected + 
            		(unshared != null && unshared.size() > 0 ? " and unshared to " + unshared : ""));          
        }

        // Share and cancel both end here. The share command exists only when the list has rows.
        MainScreen.getInstance().refreshBackground();
        ImageExchangeLite.pop();
}
}
