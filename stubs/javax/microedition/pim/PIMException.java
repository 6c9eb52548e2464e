// Stand-in for javax.microedition.pim.PIMException of the phone's JSR-75 PIM API
// (only the constructor the PIM stand-in uses; ContactManager only logs it).
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException(String message) {
        super(message);
    }
}
