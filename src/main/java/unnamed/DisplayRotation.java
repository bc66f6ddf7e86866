package unnamed;

import android.view.Display;

/**
 * The display's rotation index (Surface.ROTATION_0 .. ROTATION_270, i.e. 0..3).
 */
public class DisplayRotation
{
    public static int getRotation(final Display display)
    {
        return display.getRotation();
    }
}
