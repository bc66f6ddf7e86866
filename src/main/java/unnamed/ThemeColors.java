/*
 * Finds the text colors and sizes of the platform's default notification layout. It builds a
 * notification whose title and text are marker strings, inflates its content view into a throwaway
 * layout and searches the views for those markers. Results stay in static fields shared by the
 * notification styles. loadThemeColors does the work only while titleColor is null. Any failure
 * sets both colors to white and keeps the size defaults.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.mp.NotificationHelper;
import com.ralbenex.rceval.R;

public class ThemeColors
{
    /**
     * Null until found. Its non-null value, found or fallback, stops loadThemeColors from
     * searching again.
     */
    public static Integer titleColor = null;
    public static Integer textColor = null;
    /**
     * Sizes in scaled pixels; these defaults stand until a marker TextView is found.
     */
    public static float titleTextSize = 16;
    public static float textSize = 14;

    /**
     * Walks the view tree depth first, and each TextView whose text equals a marker sets the
     * matching color and size. The result reports whether both colors are set so far, including
     * values from earlier calls; results of recursive calls are ignored.
     */
    public static boolean readThemeColors(final NeutronMPService service, final ViewGroup root)
    {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)service.getSystemService(Service.WINDOW_SERVICE)).
            getDefaultDisplay().getMetrics(metrics);

        TextView textView;
        String text;

        final int count = root.getChildCount();
        for(int i = 0; i < count; ++i)
        {
            if(root.getChildAt(i) instanceof TextView)
            {
                textView = (TextView)root.getChildAt(i);
                text = textView.getText().toString();

                if("COLOR_SEARCH_RECURSE_TITLE".equals(text))
                {
                    // The default color is the one used for the view's default state.
                    titleColor = textView.getTextColors().getDefaultColor();
                    // Pixel size divided by scaledDensity gives scaled pixels: 42 px at
                    // scaledDensity 3.0 gives 14.
                    titleTextSize = textView.getTextSize() / metrics.scaledDensity;
                }
                else if("COLOR_SEARCH_RECURSE_TEXT".equals(text))
                {
                    textColor = textView.getTextColors().getDefaultColor();
                    textSize = textView.getTextSize() / metrics.scaledDensity;
                }
            }
            else if(root.getChildAt(i) instanceof ViewGroup)
            {
                readThemeColors(service, (ViewGroup)root.getChildAt(i));
            }
        }

        return (null != titleColor && null != textColor);
    }

    public static void loadThemeColors(final NeutronMPService service)
    {
        // If the search found no title marker, titleColor stays null and the next call searches
        // again.
        if(null != titleColor)
            return;

        // NOTE: render-style helper layout to determine resource-based colors
        try
        {
            final Notification notification;

            if(NeutronMP.isApi11OrLater())
            {
                notification =
                        NotificationHelper.createBuilder(service, true).
                            setContentIntent(service.createPendingIntentWithCode(null, 0)).
                            setContentTitle("COLOR_SEARCH_RECURSE_TITLE").
                            setContentText("COLOR_SEARCH_RECURSE_TEXT").
                            setSmallIcon(R.drawable.logo_100x100).
                            setTicker("ticker text").
                            getNotification();
            }
            else
            {
                notification = new Notification();
                NotificationHelper.setLatestEventInfo(notification, service,
                    "COLOR_SEARCH_RECURSE_TITLE", "COLOR_SEARCH_RECURSE_TEXT",
                    service.createPendingIntentWithCode(null, 0));
            }

            // The LinearLayout only serves as the parent for apply and is emptied afterwards; the
            // inflated view is what gets searched.
            final ViewGroup testLayout = new LinearLayout(service);
            readThemeColors(service,
                    (ViewGroup)notification.contentView.apply(service, testLayout));
            testLayout.removeAllViews();
        }
        catch(Throwable t)
        {
            // Any throwable, such as a null contentView, ends the search with both colors set to
            // white.
            titleColor = Color.WHITE;
            textColor = Color.WHITE;
        }
    }
}
