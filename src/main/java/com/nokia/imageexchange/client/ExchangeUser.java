package com.nokia.imageexchange.client;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import unnamed.Log;

/**
 * User entity used internally within client code
 * 
 * Contacts from different address books identified by nickname are
 * merged into single ExchangeUser instance with multiple nicknames.
 */
public class ExchangeUser {
    
    private long      id = -1;        // registered user id, or negative
    private String    name = "";      // unique user name on server
    private String    displayName = null;  // local contact name, or null
    private boolean   followed = false;    // following subscribed?
    private Vector    nicknames = null;    // subscriber's channel names (for unregistered users)
    boolean           confirmed = false;   // have user confirmed being in contact with us?
    boolean           hidden = false;     // hide user?
    
    
    /**
     * Constructor ExchangeUser for registered user
     * @param id
     * @param name
     * @param nickname
     */
    public ExchangeUser(long id, String name, String nickname,
            boolean confirmed, boolean hidden, boolean followed) {
        this.id = id;
        this.name = name;
        // Name is assigned first so that the resolved contact name only becomes the display name
        // and does not replace a given non-empty name.
        setNickname(nickname);
        this.confirmed = confirmed;
        // Hidden must be set before setFollowed, which forces following off for hidden users.
        this.hidden = hidden;
        setFollowed(followed);
    }
    
    
    /**
     * Constructor ExchangeUser for unregistered user
     * @param id
     * @param name
     * @param nicknames
     */
    public ExchangeUser(long id, String name, Vector nicknames,
            boolean confirmed, boolean hidden, boolean followed)
    {
        this.id = id;
        this.name = name;
        // Nicknames must be in place before resolveName, which reads only the first one.
        this.nicknames = nicknames;
        // Resolve display name
        resolveName();

        this.confirmed = true;
        this.hidden = false;        // not hidden
        setFollowed(false);         // start actively not following
    }
    
    
    /**
     * Get some identifying object, for use as hash key or sort object
     * @return identifier object
     */
    public final Object getIdentifier()
    {
        // The result is a Long for registered users, otherwise a String. It is the nickname only
        // when there is exactly one, else the user name.
        if (id >= 0)
            return new Long(id);
        if (getSoleNickname() != null)
            return getSoleNickname();
        else
            return name;
    }
    
    
    /**
     * Get user id
     * @return id or negative
     */
    public final long getId()
    {
        return id;
    }
    
    
    /**
     * Get registered user name
     * @return name
     */
    public final String getName()
    {
        return name;
    }
    
    
    /**
     * Get display name for use in GUI
     * 
     * Display name is local contact name for this user,
     * or the user name when no local contact name is known.
     * 
     * @return display name
     */
    public final String getDisplayName()
    {
        if (displayName != null)
            return displayName;
        else
            return name;
    }
    
    
    /**
     * Set display name in unresolved special cases
     * @param string
     */
    public final void setDisplayName(String string)
    {
        displayName = string;
        // The user name is filled in only when empty, and only for unregistered or confirmed
        // users.
        if (ContactManager.isEmpty(name) && (id < 0 || confirmed))
            name = displayName;
    }
    

    /**
     * Do local name lookup for this user's name
     * setting display name and, when unset, actual name.
     */
    private void resolveName()
    {
        String nickname = null;
        if (nicknames != null && nicknames.size() > 0)
            nickname = (String)nicknames.firstElement();
        // With no usable first nickname, both names are left unchanged.
        if (ContactManager.isEmpty(nickname))
            return;
        String contactName = ContactManager.getInstance().resolveName(nickname);
        if (contactName != null) {
            displayName = contactName;
            if (ContactManager.isEmpty(this.name))
                this.name = contactName;
        }
    }
    

    /**
     * Get sole nickname for unregistered user
     * @return nickname or null
     */
    public final String getSoleNickname()
    {
        if (nicknames != null && nicknames.size() == 1)
            return (String)nicknames.firstElement();
        return null;
    }
    
    
    /**
     * Get nicknames associated with this user.
     * Note: returns actual vector, not a copy.
     * @return vector of String, zero to many
     */
    public final Vector getNicknames()
    {
        return nicknames;
    }
    
    
    /**
     * Set single nickname for unregistered user
     * @param string
     */
    public final void setNickname(String string)
    {
        if (string != null) {
            nicknames = new Vector();
            nicknames.addElement(string);
            resolveName();
        }
        else
            nicknames = null;
    }
    
    
    /**
     * Set nicknames for unregistered user
     * @param vector
     */
    public final void setNicknames(Vector vector)
    {
        nicknames = vector;
        resolveName();
    }

    
    /**
     * Update registration details
     * @param id
     * @param name
     */
    public final void update(long id, String name,
            boolean confirmed, boolean hidden)
    {
        this.id = id;
        // An empty new name keeps the old one, or falls back to the display name when the old one
        // is also empty.
        if (!ContactManager.isEmpty(name))
            this.name = name;
        else if (ContactManager.isEmpty(this.name) && !ContactManager.isEmpty(displayName))
            this.name = displayName;

        this.confirmed = confirmed;
        this.hidden = hidden;
        // A hidden user ends up confirmed and unfollowed, and the manager is told using the id and
        // name just assigned above.
        if (hidden) {
            // If user happens to be hidden at server, ensure local setting-up
            this.confirmed = true;
            if (followed) {
                followed = false;
                ContactManager.getInstance().followUser(this.id, this.name, false);
            }
        }
    }
    
    
    public final boolean isVisible()
    {
        return hidden ? false : true;
    }

    
    /**
     * Set following being actively enabled by original local user.
     * Hidden users are never followed.
     * @param yes
     */
    public final void setFollowed(boolean yes)
    {
        followed = hidden ? false : yes;
        Log.debug("User " + getIdentifier() + " followed: " + followed);
    }
    
    
    /**
     * Check if this user is followed locally
     * @return true if following
     */
    public final boolean isFollowed()
    {
        return followed;
    }

    
    /**
     * Check that user needs unmapped nickname resolving
     * @return true if unresolved
     */
    public final boolean isUnresolved()
    {
        // An unregistered user with no nickname list or several nicknames is unresolved. An empty
        // list does not count.
        if (id < 0 && (nicknames == null || nicknames.size() > 1))
            return true;
        else
            return false;
    }

    
    /**
     * Check that user is known in either direction
     * @return true if connected
     */
    public final boolean isConnected()
    {
        // An unregistered user needs exactly one nickname to be connected.
        if (id < 0 && getSoleNickname() == null)
            return false;
        if (confirmed || followed)
            return true;
        return false;
    }

    
    /**
     * Format epoch timestamp into DMY HMS
     * @param epoch milliseconds
     * @return formatted string
     */
    public static String formatTimestamp(long epoch)
    {
        if (epoch <= 0)
            return "";

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(epoch));
        int year = c.get(Calendar.YEAR);
        // Calendar months count from zero.
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        
        StringBuffer sb = new StringBuffer();
        sb.append(day).append('.').append(month).append('.').append(year);
        sb.append(' ');
        // Only time fields are zero-padded, so an hour of 9 prints as "09". Day and month are not
        // padded.
        sb.append(hour>9 ? "":"0").append(hour).append(':');
        sb.append(minute>9 ? "":"0").append(minute).append(':');
        sb.append(second>9 ? "":"0").append(second);
        
        return sb.toString();
    }
    
    
    /**
     * Convert server timestamp to local epoch time.
     * @param timestamp
     * @return
     */
    public static long toEpochMillis(Long timestamp)
    {
        if (timestamp == null)
            return 0;
        long ticks = timestamp.longValue();
        // Values below this bound pass through unchanged. Above it, the offset is removed and the
        // rest is divided by 1000, truncating; the offset alone gives 0.
        if (ticks < 56116544000720896L) // smaller values are returned unconverted
            return ticks;
        return (ticks - 62168256000000000L) / 1000;
    }
    
    
    /**
     * Convert local epoch time to server timestamp
     * @param millis
     * @return
     */
    public static Long toTicks(long millis)
    {
        // Inverse of toEpochMillis for non-negative millis: 0 gives 62168256000000000, which
        // converts back to 0.
        return new Long(millis * 1000 + 62168256000000000L);
    }
    
    
    /**
     * Sleep for number of secs
     * @param secs
     */
    public static void sleepSeconds(int secs)
    {
        try {
            // Widening before multiplying keeps large second counts from overflowing int.
            Thread.sleep(1000*(long)secs);
        } catch (InterruptedException e) {
        }
    }
    

    /**
     * Sleep for number of ms
     * @param millis
     */
    public static void sleepMillis(int millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
    

    public ExchangeUser() {
    }
}
