/*
 * Renders through GLSurfaceView and forwards input to a GLSurfaceController held through a weak
 * reference, so the view does not keep the controller alive. It declares itself a text editor and
 * gives the soft keyboard a BaseInputConnection whose input type comes from the controller's core.
 * Pointer scroll events go to NeutronMP as wheel steps. Touch events become a button number plus
 * action, pressure and position for the controller. releaseCore drops the reference, after which
 * touch events go unhandled.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralbenex.mp.GLSurfaceController;
import com.ralbenex.mp.GLSurfaceView;
import com.ralbenex.mp.NeutronMP;

import java.lang.ref.WeakReference;

public class NeutronGLView extends GLSurfaceView
{
    /**
     * Null after releaseCore; every reader checks both the reference and its target before use.
     */
    public WeakReference<GLSurfaceController> coreRef;

    public NeutronGLView(final Context context, final GLSurfaceController core)
    {
        super(context);

        coreRef = new WeakReference<GLSurfaceController>(core);
    }

    // IMPORTANT !!!: allows using the Android virtual keyboard
    @Override
    public boolean onCheckIsTextEditor() { return true; }

    @SuppressLint("InlinedApi")
    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttrs)
    {
        // With fullEditor false the connection keeps no editable text of its own and passes
        // committed text on as key events.
        BaseInputConnection bic = new BaseInputConnection(this, false);

        outAttrs.actionLabel = null;
        // Without a core (after releaseCore, or once it is collected) the default input type stays.
        if(null != coreRef && null != coreRef.get())
            outAttrs.inputType = NeutronMP.getInputType(coreRef.get().getCore().getCurrentInputType());
        outAttrs.imeOptions = NeutronMP.getWindowFlags();

        return bic;
    }

    @TargetApi(12)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Only pointer-class sources such as a mouse are checked for scroll; everything else falls
        // through to the superclass.
        if(0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER))
        {
            if(MotionEvent.ACTION_SCROLL == event.getAction())
            {
                // The float axis value is cast, which truncates toward zero: 1.0 sends 1, but 0.6
                // sends 0.
                NeutronMP.INPOnMouseWheel((int)event.getAxisValue(MotionEvent.AXIS_VSCROLL));
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if(null == coreRef)
            return false;
        final GLSurfaceController core = coreRef.get();
        if(null == core)
            return false;

        final int action = event.getAction();

        // With several pointers, only events whose action index is 0 reach the controller, always
        // as button 0 with the first pointer's pressure and position.
        if(event.getPointerCount() > 1)
        {
            // silently ignore all secondary touch events
            if(event.getActionIndex() == 0)
                core.onTouchEvent(0, action, event.getPressure(0), event.getX(0), event.getY(0),
                        true);
        }
        else
        {
            int button = 0;

            // for modern devices, determine mouse buttons from button state
            if(NeutronMP.isApi14OrLater())
            {
                // Buttons are read only on down and up, so move events carry button 0.
                if(MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_UP == action)
                {
                    // The button state must equal one button exactly: primary gives 1, tertiary 2,
                    // secondary or stylus secondary 3. A combined state such as primary plus
                    // secondary matches no case and leaves 0.
                    switch(event.getButtonState())
                    {
                        case MotionEvent.BUTTON_PRIMARY:
                            button = 1;
                            break;
                        case MotionEvent.BUTTON_SECONDARY:
                        case MotionEvent.BUTTON_STYLUS_SECONDARY:
                            button = 3;
                            break;
                        case MotionEvent.BUTTON_TERTIARY:
                            button = 2;
                            break;
                        case MotionEvent.BUTTON_BACK:
                            // BUTTON_BACK is not sent to the core, it triggers a back press instead
                            if(MotionEvent.ACTION_DOWN == action)
                                core.postBackPress();
                            return true;
                    }
                }
            }

            core.onTouchEvent(button, action, event.getPressure(), event.getX(), event.getY(), true);
        }

        // Returning true consumes every event once a controller is present.
        return true;
    }

    public void releaseCore()
    {
        if(null != coreRef)
        {
            coreRef.clear();
            coreRef = null;
        }

        if(NeutronMP.isApi14OrLater())
            releaseSurface();
    }

    @TargetApi(14)
    public void releaseSurface()
    {
        final Surface surf = getHolder().getSurface();
        if(null != surf)
            surf.release();
    }
}
