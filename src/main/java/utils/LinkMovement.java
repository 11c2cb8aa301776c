package utils;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

public class LinkMovement {

    /**
     * Lets links inside the commentary text be followed.
     */
    public static MovementMethod create() {
        // This returns the shared instance, so every caller gets the same object.
        return LinkMovementMethod.getInstance();
    }
}
