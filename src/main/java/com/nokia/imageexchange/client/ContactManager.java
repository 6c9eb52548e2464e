/*
 * Keeps the client's set of known users (ExchangeUser objects) by merging the device phonebook,
 * read through the PIM API, with account data that other code passes in. loadContacts reads the
 * phonebook once into phoneEntries and numberToName, turns contacts carrying a marker note into
 * users, and then verifyContacts prunes stale users. accountsByKey is the shared index in which
 * Long account ids, names and phone numbers all map to the same ExchangeUser, and contacts lists
 * those users in insertion order, so most add and remove methods must update both. Images whose
 * author has no known account are parked per author name by addUnresolvedImage and later bound to
 * an account id by resolveImages or resolveAuthor. Follow state is kept twice, as the flag on each
 * user and as the ids in followedIds, and setFollowed keeps the two in step.
 */
package com.nokia.imageexchange.client;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import unnamed.Log;

/**
 * The constructor publishes itself as the shared instance. Only loadContacts is synchronized, so
 * the indexes below get no locking of their own.
 */
public final class ContactManager {
	/**
	 * Fixed tag placed first in every phone entry vector.
	 */
	private static final Byte contactTypeTag = new Byte((byte)2);
    /**
     * Key under which the trimmed formatted name is stored in the per-contact Hashtable of a phone
     * entry.
     */
    private static final Byte nameKey = new Byte((byte)36);
    /**
     * Set by the constructor, so getInstance returns null until a manager has been built and the
     * most recently built one after that.
     */
    private static ContactManager instance;
    /**
     * Contains Vectors of Objects, where the first Object is contact type tag,
     * the second is phone number and the third is a Hashtable holding the
     * contact name.
     */
    private Vector phoneEntries = null;
    /**
     * Holds the same ExchangeUser objects that accountsByKey holds, in insertion order.
     * verifyContacts and the remove methods delete from it.
     */
    private Vector contacts = new Vector();
    /**
     * Long account ids of followed users; setFollowed and followUser keep it free of duplicates
     * and isFollowed reads it.
     */
    private Vector followedIds = new Vector();
    /**
     * Replaced by a new Vector on each resolveImages call that has work to do; resolveAuthor
     * removes ids from it as they get resolved.
     */
    private Vector unresolvedImages; // Vector of Long ids.
    /**
     * Filled only by loadContacts with whitespace-stripped numbers and never cleared here, so
     * isInPhonebook and verifyContacts treat any number that was ever read as present in the
     * phonebook.
     */
    private Hashtable numberToName = new Hashtable(); // map from phone number to contact name.
    /**
     * Keys are of mixed types (Long ids, String names, String numbers), and one user may sit under
     * several keys, so removing a user cleanly means removing every key it was stored under.
     */
    private Hashtable accountsByKey = new Hashtable(); // account identifier or phone number to ExchangeUser
    /**
     * Values are Vectors of Long image ids; the same id can be added more than once.
     */
    private Hashtable imagesByAuthor = new Hashtable(); // author name to Vector of ids of images created by the author. 
    /**
     * Set only after a complete, successful phonebook read; clearPhoneEntries resets it so the
     * next access reads again.
     */
    private boolean loaded = false;
    /**
     * Set by addContacts and addUnresolvedImage and not reset by any method here; while true,
     * addPhonebookContact also indexes users by screen name.
     */
    private boolean changed = false;

	/**
	 * Package-private; each construction overwrites the shared instance.
	 */
	ContactManager()
	{
		instance = this;
	}

	public static ContactManager getInstance()
	{
		return instance;
	}
    
    /**
     * Loads contacts from phonebook. 
     * Load of phonebook contacts is attempted only once. If load has been already
     * done, this function does nothing. To reload contacts, first clear list of
     * contacts using clearPhoneEntries method.
     */
    public final synchronized void loadContacts()
    {
        // Makes repeated getPhoneEntries calls cheap once a read has succeeded.
        if (loaded) return;
        
        // Replaced before the PIM check, so when PIM is missing callers get an empty Vector and
        // loaded stays false, which means the next call tries again.
        phoneEntries = new Vector();
        
        // The property is defined when the PIM API is present; null means the device has no
        // phonebook access.
        final String version = System.getProperty("microedition.pim.version");
        if(version == null) {
            Log.error("CM: PIM not supported: ");
            return;
        }
        Log.printMemory();
        
        long startTime = System.currentTimeMillis();
        
        int contactCount = 0;
        
        // Declared outside the try so the finally block can close the list on every path.
        ContactList contactList = null;
        try {
            contactList = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
            		                                                 PIM.READ_ONLY);
            // Without the TEL field there is nothing to index; loaded stays false.
            if (!contactList.isSupportedField(Contact.TEL)) {
                Log.error("CM: phone numbers are not supported");
                contactList.close();
                return;
            }
            Enumeration items = contactList.items();
            while(items.hasMoreElements()) {
                Contact contact = (Contact) items.nextElement();
                int phoneNumberCount = contact.countValues(Contact.TEL);
                String label = null;
                boolean marked = false;
                // A contact counts as labelled when one of its notes equals exactly "imex:" or
                // "exposure:"; the scan stops at the first match, and later only whether label is
                // non-null matters.
                if (contactList.isSupportedField(Contact.NOTE)) {
                    final int count = contact.countValues(Contact.NOTE);
                    for (int i = 0; i < count && !marked; i++) {
                        final String note = contact.getString(Contact.NOTE, i);
                        if (note.equals("imex:") || note.equals("exposure:")) {
                            label = note;
                            marked = true;
                        }
                    }
                }
                // Contacts with no phone number are skipped entirely and are not counted.
                if(phoneNumberCount > 0) {
                    // One map is shared by all entries of this contact, so every entry of a
                    // multi-number contact points to the same name map.
                    Hashtable contactTypeMap = new Hashtable();
                    String contactName = null;
                    if(contactList.isSupportedField(Contact.FORMATTED_NAME) &&
                       contact.countValues(Contact.FORMATTED_NAME) > 0) {
                        contactName = contact.getString(Contact.FORMATTED_NAME, 0);
                        contactName = contactName.trim();
                        contactTypeMap.put(nameKey, contactName);
                    }
                    // Each number becomes its own entry of the form [tag, number, name map]; the
                    // entry is built first but stored only if the number passes the checks below.
                    for(int i = 0; i < phoneNumberCount; i++) {
                        Vector entry = new Vector();
                        entry.addElement(contactTypeTag);
                        String number = contact.getString(Contact.TEL, i);
                        number = stripWhitespace(number);
                        entry.addElement(number);
                        entry.addElement(contactTypeMap);
                        // The attributes bitmask is ANDed with the assistant and fax bits; a
                        // number flagged as fax gives a non-zero result and is logged and skipped.
                        int attributes = contact.getAttributes(Contact.TEL, i);
                        if (isEmpty(number)) {
                            Log.debug("CM ignoring null or empty number");
                        } else if ((attributes & (Contact.ATTR_ASST | Contact.ATTR_FAX)) == 0) { // skip assistant and fax numbers
                            phoneEntries.addElement(entry);
                            numberToName.put(number, contactName);
                        } else {
                            Log.debug("CM ignoring number " + number + " with attributes " + attributes);
                        }
                    }
                    // Only labelled contacts that also have a name become ExchangeUsers; other
                    // contacts contribute only to phoneEntries and numberToName.
                    if (contactName != null && label != null) {
                    	addPhonebookContact(contactName, contact);
                	}
                    // Counts every contact with at least one number, even if all of its numbers
                    // were filtered out.
                    ++contactCount;
                }
            }

            // Must run after the whole scan because it checks users against the completed
            // numberToName; the account is saved only when a user was removed.
            if (verifyContacts()) {
            	ImagingClient.getInstance().saveAccount();
            }
            
            // Reached only without an exception, so a failed read leaves loaded false and the next
            // call reads the phonebook again.
            loaded = true;
        } catch(PIMException pe) {
            Log.error("CM read PIM error: " + pe);
        } catch(Exception e) {
            Log.error("CM read error: " + e);
        } finally {
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (PIMException ex) {
                    Log.error("CM PIM close error: " + ex);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        // Elapsed milliseconds as seconds, e.g. 250 ms becomes 0.25.
        float secs = (endTime - startTime)/1000.0f;
        // The per-contact rate is logged only when something was read, which avoids dividing by
        // zero.
        if (contactCount > 0) {
            Log.info("Contacts read: " + contactCount + " in " + secs + " secs " +
                     (secs/contactCount) + " secs/contact ");
        } else {
        	Log.info("No contacts read");
        }
        Log.printMemory();
    }

    /**
     * Gets phonebook contacts
     * 
     * @see #loadContacts()
     * 
     * @return Vector of Vectors. Vector elements are Objects, first Object of
     * each Vector is contact type, the second is phone number, and the third
     * a Hashtable holding the contact name. Vector may be null.
     */
    public final Vector getPhoneEntries()
    {
        // Triggers the lazy phonebook read on first use.
        loadContacts();
        return phoneEntries;
    }

    /**
     * Resets phone entries. Note, phonebook contacts are loaded automatically
     * when they are needed again.
     */
    public final void clearPhoneEntries()
    {
        // Only the entry list and flag are reset; numberToName, contacts and accountsByKey keep
        // their data.
        phoneEntries = null;
        loaded = false;
    }
    
    /**
     * Gets contacts
     * 
     * @return Vector
     */
    public final Vector getContacts()
    {
        // Returns the live Vector itself, so changes made by callers act directly on the manager's
        // list.
        return contacts;
    }
    
    /**
     * Resolves name for a phone number using phonebook contacts.
     * 
     * @param number phone number
     */
    public final String resolveName(String number) {
    	// Empty or null input gives null.
    	if (isEmpty(number)) return null;
    	// For marked ids the text after the first colon is returned with " @ imex" appended, e.g.
    	// "exposure:bob" gives "bob @ imex".
    	if (number.startsWith("imex:") ||
    			number.startsWith("exposure:")) {
    		return number.substring(number.indexOf(':') + 1) +
    	               " @ imex";
    	}
    	// "phonebook:" is 10 characters long, so "phonebook:Ann" gives "Ann".
    	if (number.startsWith("phonebook:")) {
    		return number.substring(10);
    	}
        // Any other value is looked up as a stripped phone number; null when unknown or not yet
        // loaded.
        return (String)numberToName.get(number);
    }

    /**
     * Adds multiple contacts.
     * 
     * @param numbers Vector of phone numbers. May be null or empty.
     */
    public final void addContacts(Vector numbers) {
        if (numbers == null || numbers.size() == 0) {
            Log.debug("CM added no contacts");
            return;
        }
        // Set before the loop, so later phonebook contacts are also indexed by screen name.
        changed = true;
        for (int i = 0; i < numbers.size(); i++) {
            // Each number becomes a user with no id or name, flagged as contact and friend, with
            // no phonebook check and no marking; numbers already indexed are rejected by
            // addContact.
            addContact(null, null, (String) numbers.elementAt(i), true, true, false, false, false);
        }
        Log.debug("CM added contacts " + numbers);
    }
    
    /**
     * Returns true only when a new user was created. A single-number contact reuses or creates one
     * user keyed by that number; a multi-number contact either renames the first already-known
     * user or creates one user holding all its numbers.
     */
    private boolean addPhonebookContact(String screenName, Contact phonebookContact) {
    	if (phonebookContact.countValues(Contact.TEL) == 1) {
            Log.debug("CM adding phonebook contact " + screenName + "-" + phonebookContact.getString(Contact.TEL, 0));
    	} else if (phonebookContact.countValues(Contact.TEL) > 1) {
            Log.debug("CM adding multiple-number phonebook contact " + screenName + "-" + phonebookContact.getString(Contact.TEL, 0) + "...");
    	}
    	ExchangeUser user = null;
    	if (phonebookContact.countValues(Contact.TEL) == 1) {
    		final String phoneNumber = stripWhitespace(phonebookContact.getString(Contact.TEL, 0));
    		if (isEmpty(phoneNumber)) {
        		return false;
    		}
    		// An existing user under this number is renamed instead of being duplicated.
    		user = (ExchangeUser) accountsByKey.get(phoneNumber);
    		boolean added = false;
    		if (user != null) {
    			user.setDisplayName(screenName);
    		} else {
    			user = new ExchangeUser(ImageData.defaultAccountId,
    			                        screenName,
    			                        phoneNumber,
    			                        true,
    			                        false,
    			                        false);
    			accountsByKey.put(phoneNumber, user);
    			contacts.addElement(user);
    			added = true;
    		}
    		// While changed is set, the user also becomes reachable by screen name.
    		if (changed) {
    			accountsByKey.put(screenName, user);
    		}
    		// Saves on every successful call, including a pure rename.
    		ImagingClient.getInstance().saveAccount();
            Log.info("CM " + (added ? "added": "updated") + " phonebook contact " +
        			 "screenName =" + screenName + 
        			 " phoneNumber=" + phoneNumber);
    		return added;
    	} else {
    		// Collects the non-assistant, non-fax numbers until one is found that already belongs
    		// to a user.
    		Vector phoneNumbers = new Vector();
    		// Starts true and turns false at the first already-known number.
    		boolean added = true;
    		for (int i = 0; i < phonebookContact.countValues(Contact.TEL); i++) {
    			final String phoneNumber = stripWhitespace(phonebookContact.getString(Contact.TEL, i));
    			int attributes = phonebookContact.getAttributes(Contact.TEL, i);
                // Unlike the single-number path, empty numbers are not filtered here but only when
                // keys are added below.
                if ((attributes & (Contact.ATTR_ASST | Contact.ATTR_FAX)) != 0) { // skip assistant and fax numbers
                    Log.debug("CM ignoring number " + phoneNumber + " with attributes " + attributes);
                } else {
	    			user = (ExchangeUser) accountsByKey.get(phoneNumber);
	    			if (user != null) {
	    				user.setDisplayName(screenName);
	    				if (changed) {
	    	    			accountsByKey.put(screenName, user);
	    				}
	        	    	Log.debug("CM contact " + phoneNumber + " already stored in " + user.getIdentifier());
	    				added = false;
	    				// Stops the scan; numbers collected so far are discarded and the known
	    				// user is only renamed.
	    				break;
	    			} else {
		    			phoneNumbers.addElement(phoneNumber);
	    			}
                }
    		}
			// A new user gets every collected number; e.g. unknown numbers A and B under name N
			// end up as keys N, A and B for the same user. If every number was assistant or fax,
			// the user is created with no number keys.
			if (added) {
		        Log.info("CM adding multiple-number phonebook contact " + screenName + "-" + phoneNumbers);
    			user = new ExchangeUser(ImageData.defaultAccountId,
    					                screenName,
    					                phoneNumbers,
    					                true,
    					                false,
    					                false);
    			contacts.addElement(user);
    			if (!isEmpty(screenName)) {
    				accountsByKey.put(screenName, user);
    			}
    	    	Log.debug("CM stored multiple-number mapping: " + screenName + "=>" + user.getIdentifier());
        		Enumeration it = phoneNumbers.elements();
        		while (it.hasMoreElements()) {
        			String phoneNumber = (String)it.nextElement();
        			if (!isEmpty(phoneNumber)) {
        				accountsByKey.put(phoneNumber, user);
            	    }
        	    	Log.debug("CM stored multiple-number mapping: " + phoneNumber + "=>" + user.getIdentifier());
        		}
			} else {
				// user is the already-known user found in the loop.
				user.setDisplayName(screenName);
			}
    		return added;
    	}
	}
    
    /**
     * Looks up by account id first, then phone number, then screen name, each only if the earlier
     * step found nothing and its key is non-null or non-empty; e.g. an unknown id with an indexed
     * number returns the number's user without consulting the name.
     */
    public final ExchangeUser getContact(Long accountId, String screenName, String phoneNumber) {
    	Log.debug("CM getting contact: accountId=" + accountId + 
				  " screenName=" + screenName + " phoneNumber=" + phoneNumber);
    	ExchangeUser found = null;
    	if (accountId == null || (found = (ExchangeUser) accountsByKey.get(accountId)) == null) {
    		if (isEmpty(phoneNumber) || (found = (ExchangeUser) accountsByKey.get(phoneNumber)) == null) {
	    		if (!isEmpty(screenName)) {
	        		found = (ExchangeUser) accountsByKey.get(screenName); 
	        	}
	        }
    	}
    	if (found != null) {
        	Log.debug("CM found contact: " + found.getIdentifier()); 
    	} else {
        	Log.debug("CM found not contact"); 
    	}
    	return found;
    }

    /**
     * Adds new user/contact.
     * 
     * @param accountId account id or null if unresolved
     * @param screenName screen name 
     * @param phoneNumber phone number or null if not available
     * @param isContact true if this user is a phone book contact
     * @param checkPhonebook true to check whether contact is in phonebook
     * @param markPhonebook true to mark contact to phonebook
     */
    public final boolean addContact(Long accountId,
    		                         String screenName,
    		                         String phoneNumber,
    		                         boolean isContact,
    		                         boolean isFriend,
    		                         boolean isFollowed,
    		                         boolean checkPhonebook,
    		                         boolean markPhonebook) {
    	Log.debug("CM adding contact: accountId=" + accountId + 
    			  " screenName=" + screenName + " phoneNumber=" + phoneNumber +
    			  " isContact=" + isContact + " isFriend=" + isFriend + 
    			  " isFollowed=" + isFollowed + " verify=" + checkPhonebook +
    			  " markPhonebook=" + markPhonebook);
    	// A match on any of the three keys rejects the add without modifying the existing user.
    	ExchangeUser found = getContact(accountId, screenName, phoneNumber);
    	if (found != null) {
    		Log.error("CM add account: account already exists: " + found.getIdentifier());
    		return false;
    	}
    	// The phonebook check can only downgrade the flags; a null or empty number is never in the
    	// phonebook, so it is always downgraded when checked.
    	if (isContact && checkPhonebook && !isInPhonebook(phoneNumber)) {
    		// user is not a phonebook contact
    	    Log.debug("CM: user is not in the phonebook");
    		isContact = false;
    		isFriend = false;
        }
    	// Without an account id the user gets a negative id, which getContactById and
    	// resolveImages treat as unresolved.
    	ExchangeUser user = new ExchangeUser(accountId!=null?
                                             accountId.longValue():-3L,
    			                             screenName,
    			                             phoneNumber,
    			                             isContact,
    			                             isFriend,
    			                             isFollowed);
    	// Indexed by id when known, otherwise by the name the new user reports through getName.
    	if (accountId != null) {
    		accountsByKey.put(accountId, user);
    	} else {
	    	final String name = user.getName();
	    	if (!isEmpty(name)) {
	    		accountsByKey.put(name, user);
	    	}
    	}
    	// The number key is added in both cases, so an id-keyed user is also reachable by number.
    	if (!isEmpty(phoneNumber)) {
    		accountsByKey.put(phoneNumber, user);
    	}
		contacts.addElement(user);
		// accountId is unboxed here, so a followed and visible user needs a non-null id.
		if (isFollowed && user.isVisible()) {
    		setFollowed(user, accountId.longValue(), true);
		}
		// Writes a marker note into the device phonebook for this number.
		if (markPhonebook && !isEmpty(phoneNumber)) {
			markImexContact(phoneNumber);
		}
		// Every successful add is persisted at once.
		ImagingClient.getInstance().saveAccount();
        Log.info("CM " + "added" + " contact " +
    			 "accountId=" + accountId +
    			 " screenName =" + user.getName() + 
    			 " phoneNumber=" + phoneNumber);
    	return true;
    }
    
    /**
     * Adds extra lookup keys for an existing user without touching the contacts list; a null id or
     * an empty name is skipped.
     */
    public final void putContact(ExchangeUser user,
    		                      Long accountId,
   		                          String displayName) {
    	if (user == null) return;
    	if (accountId != null) {
    		accountsByKey.put(accountId, user);
    	}
        if (!isEmpty(displayName)) {
    		accountsByKey.put(displayName, user);
    	}
    }

    /**
     * Opens the phonebook read-write, finds contacts matching the number, adds an "imex:" note to
     * each one that lacks it and commits each contact separately.
     */
    private static void markImexContact(String phoneNumber) {

		if (isEmpty(phoneNumber)) return;
		
	    final String version = System.getProperty("microedition.pim.version");
	    if(version == null) {
	        Log.error("CM: PIM not supported: ");
	        return;
	    }

	    long startTime = System.currentTimeMillis();

		ContactList contactList = null;
        try {
            contactList = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
            		                                                 PIM.READ_WRITE);
            // Both TEL and NOTE must be supported; otherwise nothing is written.
            if (!contactList.isSupportedField(Contact.TEL)) {
                Log.error("CM: phone numbers are not supported");
                contactList.close();
                return;
            }
            if (!contactList.isSupportedField(Contact.NOTE)) {
                Log.error("CM: notes are not supported");
                contactList.close();
                return;
            }
            // A template contact holding only the number; items(pattern) returns the contacts the
            // PIM implementation considers matching.
            Contact pattern = contactList.createContact();
            pattern.addString(Contact.TEL, 0, phoneNumber);
    		Enumeration it = contactList.items(pattern);
    		while (it.hasMoreElements()) {
                Contact contact = (Contact) it.nextElement();
                final int count = contact.countValues(Contact.NOTE);
                boolean marked = false;
                // Only "imex:" counts as a mark here, so a contact marked only with "exposure:"
                // gets an additional "imex:" note.
                for (int i = 0; i < count && !marked; i++) {
                    final String note = contact.getString(Contact.NOTE, i);
                    if (note.equals("imex:")) {
                    	marked = true;
                    }
                }
                if (!marked) {
	                contact.addString(Contact.NOTE, 0, "imex:");
                    // The name is used only in the failure log and falls back to the number.
                    String contactName = phoneNumber;
                    if (contactList.isSupportedField(Contact.FORMATTED_NAME) &&
                        contact.countValues(Contact.FORMATTED_NAME) > 0) {
                        contactName = contact.getString(Contact.FORMATTED_NAME, 0);
                        contactName = contactName.trim();
                    }
	                // A failed commit is logged and the loop goes on to the next matching contact.
	                try {
		                contact.commit();
		                Log.info("Contact marked: " + phoneNumber);
	                } catch (PIMException e) {
		                Log.error("CM cannot mark as an imex user: " + contactName);
	                }
                }
    		}
        } catch(PIMException pe) {
            Log.error("CM read PIM error: " + pe);
        } catch(Exception e) {
            Log.error("CM read error: " + e);
        } finally {
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (PIMException ex) {
                    Log.error("CM PIM close error: " + ex);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        float secs = (endTime - startTime)/1000.0f;
        Log.trace("Contact marking done: " + phoneNumber + " in " + secs + " secs ");
    }
    
    /**
     * Drops unconfirmed users, and confirmed ones whose nicknames are null or whose sole number is
     * non-empty and missing from numberToName; followed users are kept in every case. Returns true
     * if anything was removed.
     */
    private boolean verifyContacts() {
        Log.debug("CM verifying contacts");
        boolean removed = false;
        // Check for removed contacts
        for (int i = 0; i < contacts.size(); i++) {
        	final ExchangeUser account = (ExchangeUser) contacts.elementAt(i);
        	boolean remove = !account.confirmed;
        	if (!remove) {
            	// The phonebook check applies only when getSoleNickname gives a non-empty value.
            	final String phoneNumber = account.getSoleNickname();
        		if (account.getNicknames() == null ||
                    (!isEmpty(phoneNumber) && numberToName.get(phoneNumber) == null)) {
                	remove = true;
                    Log.info("CM removed non-existing phonebook contact " + phoneNumber);
        		}
        	}
        	if (remove && !account.isFollowed()) {
        		// Only the contacts list is changed; keys in accountsByKey stay.
        		contacts.removeElementAt(i);
        		// Steps back because removeElementAt shifts later elements down; e.g. removing
        		// index 2 of 5 moves the old index 3 into slot 2, which must be checked next.
        		i--;
                removed = true;
                Log.debug("CM removed contact " + account.getIdentifier());
        	}
        }
        Log.debug("CM verified contacts " + contacts);
        return removed;
    }
    
    /**
     * Depends on loadContacts having filled numberToName; before that it is false for every
     * number.
     */
    private boolean isInPhonebook(String phoneNumber) {
    	if (isEmpty(phoneNumber)) return false;
    	return numberToName.get(phoneNumber) != null;
    }
    
    /**
     * Gets contact with id. The contact is searched by first checking
     * ImagingClient id and then checking account resource id.
     * 
     * @param id ImagingClient id.
     * @param accountResourceId unique identifier resource id
     * @return contact. May be null if not found.
     */
    public final ExchangeUser getContactById(long id, String accountResourceId) {
        // Negative ids mark unresolved users and skip the id lookup; the key is boxed because ids
        // are stored as Long keys.
        if (id >= 0) {
            ExchangeUser contact = (ExchangeUser) accountsByKey.get(new Long(id));
            if (contact != null) return contact;
        }
        if (isEmpty(accountResourceId)) return null;
        return (ExchangeUser) accountsByKey.get(accountResourceId);
    }

    /**
     * Gets contact with the given key.
     * 
     * @param key account id, screen name or phone number
     * @return contact. May be null if not found.
     */
    public final ExchangeUser getContactByKey(Object key) {
    	// A null key returns null instead of being passed to Hashtable.get.
    	if (key != null) return (ExchangeUser) accountsByKey.get(key);
    	else return null;
    }

    /**
     * Removes phone number contact (note, it may refer to the phonebook).
     * 
     * @param phoneNumber
     * @return true if contact was found and removed
     */
    public final boolean removePhoneNumberContact(String phoneNumber) {
    	// Removes the number key and the user's name key, the latter only when it still maps to
    	// this same user (an identity check), so another user sharing that name keeps its entry.
    	// Any id key is left in place.
    	if (isEmpty(phoneNumber)) return false;
        ExchangeUser user = (ExchangeUser) accountsByKey.get(phoneNumber);
        if (user != null) {
      	    accountsByKey.remove(phoneNumber);
        	final String screenName = user.getName();
        	if (!isEmpty(screenName)) {
        		ExchangeUser anotherUser = (ExchangeUser) accountsByKey.get(screenName);
        		if (anotherUser == user) {
            	    accountsByKey.remove(screenName);
        		}
        	}
    		// The user's images are also removed from the main screen before the user leaves the
    		// contacts list.
    		MainScreen.getInstance().removeAuthor(user);
            contacts.removeElement(user);
            Log.debug("CM removed phone number contact=" + phoneNumber);
            return true;
        }
        return false;
    }

    /**
     * Removes phone number. Identifier may refer to a contact.
     * 
     * @param phoneNumber
     * @return true if contact was found and removed
     */
    public final boolean removePhoneNumber(String phoneNumber) {
    	// A resolved user is removed entirely (number key, identifier key and list entry) and the
    	// account is saved; an unresolved user only loses this number from its nicknames and
    	// stays. Returns true only in the first case.
    	if (isEmpty(phoneNumber)) return false;
    	Object key = null;
        boolean removed = false;
        boolean unresolved = false;
        ExchangeUser user = (ExchangeUser) accountsByKey.get(phoneNumber);
        if (user != null) {
            // The identifier is read before any removal so its key can be deleted afterwards.
            key = user.getIdentifier();
            unresolved = user.isUnresolved();
        }
        if (user != null) {
      	    accountsByKey.remove(phoneNumber);
            if (!unresolved) {
                contacts.removeElement(user);
          	    accountsByKey.remove(key);
                removed = true;
                Log.debug("CM removed phone number=" + phoneNumber);
            } else {
                Vector nickNames = user.getNicknames();
                nickNames.removeElement(phoneNumber);
                // One remaining number is logged as the contact being resolved.
                if (nickNames.size() == 1) {
                    Log.debug("CM resolved contact phone number=" + phoneNumber);
                } else {
                    Log.debug("CM removed phone number=" + phoneNumber);
                }
                user.setNicknames(nickNames);
            }
        }
        if (removed) {
    		ImagingClient.getInstance().saveAccount();
            return true;
        }
        return false;
    }

    /**
     * Records an image id under its author name for later resolution; an empty author is rejected
     * and repeated ids are not filtered out.
     */
    public final void addUnresolvedImage(Long id, String author) {
    	if (isEmpty(author)) {
            Log.error("CM not added unresolved image: oid=" + id + " for null or empty author");
            return;
    	}
        Log.debug("CM added unresolved image: oid=" + id + " author=" + author);
    	Vector ids;
    	if ((ids = (Vector) imagesByAuthor.get(author)) == null) {
    		ids = new Vector();
    		imagesByAuthor.put(author, ids);
    	}
    	ids.addElement(id);
    	// Also switches addPhonebookContact to indexing users by screen name.
    	changed = true; 
    }

    /**
     * Returns null when nothing is pending, otherwise a new Vector (possibly empty) of image ids
     * that still lack a known author.
     */
    public final Vector resolveImages() {
    	if (imagesByAuthor.isEmpty()) {
            Log.debug("CM no images to resolve");
            return null;
    	}
        Log.debug("CM resolving images, authors=" + imagesByAuthor.size());
        Enumeration it = imagesByAuthor.keys();
        unresolvedImages = new Vector();
        while (it.hasMoreElements()) {
        	String authorName = (String) it.nextElement();
        	Vector ids = (Vector) imagesByAuthor.get(authorName);
        	ExchangeUser author;
        	long accountId;
        	// An author counts as resolved only when a user is indexed under the name and that
        	// user's id is zero or more.
        	if ((author = (ExchangeUser)accountsByKey.get(authorName)) != null &&
                (accountId = author.getId()) >= 0) {
                Log.debug("CM resolved author " + authorName);
        		// author is resolved
                for (int i = 0; i < ids.size(); i++) {
                	Long oid = (Long) ids.elementAt(i);
                    ImageData image = MainScreen.getInstance().getSharedImage(oid);
                    if (image != null) {
                    	// image found
                    	Log.debug("CM resolved image " + accountId);
                    	// Stamps each image still known to the main screen with the account id and
                    	// re-adds it; ids whose image is gone are ignored.
                    	image.setAccountId(accountId);
                    	MainScreen.getInstance().addSharedImageEntry(image, false);
                    }
                }
                // Only resolved authors leave the map, so the rest stay pending for resolveAuthor.
                imagesByAuthor.remove(authorName);
        	} else {
        		// filter author's images
       	        for (int i = 0; i < ids.size(); i++) {
       	        	Long oid = (Long) ids.elementAt(i);
                    ImageData image = MainScreen.getInstance().getSharedImage(oid);
       	        	// Images in publish state 1 or 4, and ids the main screen no longer has, are
       	        	// left out of the result but stay in imagesByAuthor.
       	        	if (image != null &&
       	        		image.getPublishState() != 1 &&
                        image.getPublishState() != 4) {
       	        		unresolvedImages.addElement(oid);
       	        	}
                }
       	    }
        }
        Log.debug("CM resolved: unresolved images=" + unresolvedImages.size());
        return unresolvedImages;
    }

    /**
     * Binds an account id to an author: an indexed user with a negative id or a null name is
     * updated in place, otherwise a new user is added, and then the author's pending images get
     * the id.
     */
    public final void resolveAuthor(String displayName, Long accountId, String authorName) {
    	Log.debug("CM resolving author " + displayName + " accountId=" + accountId + 
    			  " imageAuthor=" + authorName);
    	if (isEmpty(displayName) && isEmpty(authorName)) {
            Log.error("CM cannot resolve, no author name");
            return;
    	}
    	if (accountId == null) {
            Log.error("CM cannot resolve, no account id");
            return;
    	}
    	ExchangeUser account = null;
    	// accountId is already known to be non-null here.
    	if (accountId != null) account = (ExchangeUser) accountsByKey.get(accountId);
        if (account == null && !isEmpty(authorName)) {
        	account = (ExchangeUser) accountsByKey.get(authorName);
        }
        if (account == null && !isEmpty(displayName)) {
        	account = (ExchangeUser) accountsByKey.get(displayName);
        }
        // If the found user already has an id of zero or more and a name, the add below also
        // fails, because addContact finds it through the same keys.
        if (account != null && (account.getId() < 0 || account.getName() == null)) {
            Log.debug("CM resolved author " + displayName);
        	// Prioritize author name over screen name.
        	updateContact(account, accountId, isEmpty(authorName)?displayName:authorName, false); 
        	// Adds the id key next to the user's existing name or number keys.
        	accountsByKey.put(accountId, account); // account id and name resolved
        } else {
    		// Prioritize author name over screen name.
    		if (addContact(accountId,
                           isEmpty(authorName)?displayName:authorName,
                           null/*phone number*/,
                           true/*isContact*/,
                           false/*isFriend*/,
                           false/*isFollowed*/,
                           true /*verify*/,
                           false/*mark phone*/)) {
    			getContact(accountId, isEmpty(authorName)?displayName:authorName, null);
    		}
        }
        // Pending images are looked up under displayName first, then authorName; both keys are
        // removed afterwards.
        Vector images = null; 
        if (!isEmpty(displayName)) {
            images = (Vector) imagesByAuthor.get(displayName);
        }
        if (images == null && !isEmpty(authorName)) {
            images = (Vector) imagesByAuthor.get(authorName);
        }
        if (images != null) {
            for (int i = 0; i < images.size(); i++) {
            	Long oid = (Long) images.elementAt(i);
                ImageData image = MainScreen.getInstance().getSharedImage(oid);
                if (image != null) {
                	// image found
                	Log.debug("CM resolved image id=" + oid + " with accountId=" + accountId);
                	image.setAccountId(accountId.longValue());
                	MainScreen.getInstance().addSharedImageEntry(image, false);
                }
                // Keeps the list last returned by resolveImages in step with what has now been
                // resolved.
                unresolvedImages.removeElement(oid);
            }
            imagesByAuthor.remove(displayName);
            imagesByAuthor.remove(authorName);
        } else {
            Log.debug("CM has no images to resolve for " + displayName);
        }
    }
    
    /**
     * isContact holds when the sole number is in the phonebook, or when there is no sole number
     * but nicknames exist. isFriend is isContact & checkPhonebook, so e.g. isContact true with
     * checkPhonebook false gives false. A null id becomes a negative one.
     */
    public final void updateContact(ExchangeUser account,
    		                         Long accountId, 
    		                         String accountName,
    		                         boolean checkPhonebook) {
    	if (account == null) return;
    	final String phoneNumber = account.getSoleNickname();
    	boolean isContact = false;
		if (isInPhonebook(phoneNumber) ||
                		  (phoneNumber == null && account.getNicknames() != null)) {
			isContact = true;
    	}
        account.update(accountId!=null?accountId.longValue():-4L,
    			       accountName,
			           isContact/*isContact*/,
			           isContact/*isFriend*/&checkPhonebook);
    }

	/**
	 * A negative id is never followable, an unknown id always is, and a known user is followable
	 * exactly when visible.
	 */
	public final boolean isFollowable(long accountId) {
		if (accountId < 0) {
			Log.debug("CM isFollowable: no account id");
			return false;
		}
    	ExchangeUser account = getContactById(accountId, null/*accountResourceId*/);
		if (account != null) {
			return account.isVisible();
		} else {
			return true;
		}
	}
    
    /**
     * Follows user.
     * 
     * @param accountId id account id
     * @param accountName account name
     * @param follow true to follow
     */
    public final boolean followUser(long accountId, String accountName, boolean follow) {
    	// Follow or unfollow by account id. An unknown id is created as a followed user when
    	// following, or only dropped from followedIds when unfollowing. Returns true when the user
    	// becomes newly followed.
    	Long key = new Long(accountId);
    	Log.debug("CM: start follow user id " + accountId + ":" + follow);
    	ExchangeUser account = (ExchangeUser) accountsByKey.get(key);
    	if (account == null) {
        	Log.debug("CM: follow user id " + accountId + " not found");
        	if (!follow) {
    	        followedIds.removeElement(key);
    	        return false;
        	} else {
        		// create user
            	if (addContact(key, accountName, null/*phone number*/, false, false,
            			       true, true, false)) {
	    	        // addContact already follows the user when it is visible; the contains check
	    	        // avoids a duplicate id, and an invisible user's id is still recorded.
	    	        if (!followedIds.contains(key)) {
	    	            followedIds.addElement(key);
	    	        }
	    	    	Log.debug("CM: created followed user id " + accountId + ":" + follow);
	    	    	return true;
            	} else {
	    	    	Log.debug("CM: not created followed user id " + accountId + ":" + follow);
            		return false;
            	}
        	}
    	}
    	// A user can be indexed but absent from the list, e.g. after removePhoneNumberContact,
    	// which leaves the id key; the user is added back here.
    	if (!contacts.contains(account)) {
    		contacts.addElement(account);
    	}
    	// The result is true only when the id was newly added to followedIds.
    	boolean newlyFollowed = setFollowed(account, accountId, follow);
  		ImagingClient.getInstance().saveAccount();
    	return newlyFollowed;
    }
    
    /**
     * Checks whether user is followed.
     * 
     * @param accountId account id
     * @return true if followed
     */
    public final boolean isFollowed(Long accountId) {
    	if (accountId != null && followedIds.contains(accountId)) return true;
    	else return false;
    }
    
    /**
     * The flag is always set, but the id list changes only when the state differs. Unfollowing a
     * non-hidden user removes its images, and also its id key if unconfirmed, while the user stays
     * in the contacts list. Returns true only when a follow was added.
     */
    private boolean setFollowed(ExchangeUser account, long accountId, boolean follow) {
    	Long key = new Long(accountId);
    	account.setFollowed(follow);
    	if (follow && !followedIds.contains(key)) {
        	Log.debug("CM: add follow user id " + accountId);
    		followedIds.addElement(key); // add followed id
    		return true;
    	} else if (!follow && followedIds.contains(key)) {
        	Log.debug("CM: remove follow user id " + accountId);
            // now unfollowed user is removed from the follow list
    		followedIds.removeElement(key); // remove followed id
    		if (!account.hidden) {
		    	MainScreen.getInstance().removeAuthorImages(account);
		    	if (!account.confirmed) {
		    		// auto-added follow user is removed
  	    	        accountsByKey.remove(key); // remove contact
		    	}
    		}
    	}
    	return false;
	}

    public static String stripWhitespace(String original) {
    	if (original == null) return null;
    	// Fast path: a string with no space is returned as the same instance, even if it contains
    	// tabs.
    	if (original.indexOf(' ') == -1) return original;
    	StringBuffer buf = new StringBuffer();
    	for (int i = 0; i < original.length(); i++) {
    		final char ch = original.charAt(i);
    		// Once a space is present, every character at or below space is dropped, control
    		// characters included; e.g. "+1 555\t01" becomes "+155501".
    		if (ch > ' ') {
    			buf.append(ch);
    		}
    	}
    	Log.debug("Trimmed " + original + " to " + buf.toString());
    	return buf.toString();
    }

    /**
     * Treats null and "" alike; whitespace-only strings count as non-empty.
     */
    public static boolean isEmpty(String s) {
    	return s == null || s.length() == 0;
    }

}
