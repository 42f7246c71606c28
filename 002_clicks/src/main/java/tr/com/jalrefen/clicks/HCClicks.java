/*
 * Only this class's own code can create instances, because its constructor is private.
 */
package tr.com.jalrefen.clicks;

public class HCClicks {
    private static HCClicks instance = null;

    private boolean initialized = false;

    private HCClicks() {

    }

}
