/*
 * GL renderer that drives a native UI through NeutronMP calls and keeps it in step with surface
 * creation, resizing, multi-window mode and the soft keyboard. The surface callbacks only record
 * state, sizes and the needsDraw flag. onDrawFrame then runs processPending, which starts or hides
 * the UI and reports sizes, before running one native frame. The flags below are shared across
 * these steps, and the core is reached through a weak reference that release clears.
 */
package com.ralbenex.mp;

import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class UIRenderer implements GLSurfaceView.Renderer{

    public WeakReference<NeutronMPCore> coreRef;
    /**
     * True while the UI has no usable surface. It starts true, is cleared by onSurfaceCreated or a
     * successful restartUI, and is set again whenever updateVisibility runs.
     */
    public boolean surfacePending;
    public boolean uiActive;
    /**
     * Set by a relevant size change or by a new surface under a running UI; processPending then
     * calls updateVisibility and requests another pass.
     */
    public boolean layoutDirty;


    /**
     * Written on every resize: A gets a display dimension from updateSizes, and B gets the current
     * height from onSizeChanged.
     */
    public MediaHelpers.MutableInt surfaceSizeA;
    public MediaHelpers.MutableInt surfaceSizeB;
    /**
     * In a single window these hold the current size as (shorter, longer) edges; in multi-window
     * mode they hold the raw width and height.
     */
    public int lastWidth;
    public int lastHeight;
    public int width;
    public int height;
    public boolean needsDraw;
    public boolean viewportChanged;
    /**
     * Core-layer action run once by processPending on the GL thread; -1 means none.
     */
    public int pendingAction;
    public boolean allowPause;





    public UIRenderer(NeutronMPCore core, boolean allowPause)
    {
        coreRef = new WeakReference<>(core);
        surfacePending = true;
        uiActive = false;
        layoutDirty = false;

        surfaceSizeA = new MediaHelpers.MutableInt(0);
        surfaceSizeB = new MediaHelpers.MutableInt(0);
        lastWidth = 0;
        lastHeight = 0;
        width = 0;
        height = 0;
        needsDraw = false;
        viewportChanged = false;
        pendingAction = -1;
        this.allowPause = allowPause;



    }

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    public boolean isUiActive() {
        return uiActive;
    }





    /**
     * If the UI was running with a surface, a new surface means the layout must be redone.
     * surfacePending is cleared only so that updateVisibility, which returns early while the flag
     * is set, goes through; that call sets it again until restartUI succeeds.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        if ( uiActive && !surfacePending) {
            layoutDirty = true;
        }

        swapBuffers();

        surfacePending = false;

        updateVisibility(false, true);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        new StringBuilder().append("UIRenderer: onSurfaceChanged(").append(width).append("/").append(height).append(")");

        // Without a running UI, any keyboard viewport is dropped. With one, tryRestoreViewport may
        // absorb the change and return before the sizes or needsDraw are touched.
        if (!uiActive || surfacePending) {
            resetViewport(gl);
        }
        else
        {
            if (tryRestoreViewport(gl, width, height)) return;
        }


        // onSizeChanged must run first, because updateSizes reads the width and height it stores.
        onSizeChanged(width, height);
        updateSizes(width, height);

        needsDraw = true;
    }

    @Override
    public int onDrawFrame(GL10 gl) {
        boolean render  = !surfacePending;
        int result = 0;


        if (needsDraw)
        {
            // Taken before processing: if the UI was already running on a ready surface, this
            // frame does only the pending work and skips the native frame.
            boolean pendingVisibilityChange = (uiActive && !surfacePending);

            try {

                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                gl.glFlush();

                processPending(gl);
            }catch (Throwable e){
                e.printStackTrace();


                // Any failure while processing pending work is shown as a toast and schedules an
                // exit instead of crashing the GL thread.
                // The toast is made on the UI thread, since the GL thread has no looper.
                final NeutronMPCore core = coreRef.get();
                core.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(core, "Neutron UI: low memory? Try closing uneeded apps!", Toast.LENGTH_SHORT);
                        if (toast != null) toast.show();
                    }
                });


                coreRef.get().scheduleExit(false);

                return 0;

            }

            render = !surfacePending && !pendingVisibilityChange;
        }


        if (render) {
            result = NeutronMP.APPRunOneFrame();
            // A negative frame result hides the UI and asks the core to exit.
            if (result < 0) {
                updateVisibility( false, false);
                coreRef.get().scheduleExit(true);
            }
        }

        return result;
    }





    public void suspend(){
        updateVisibility( false, false);
    }



    // EGL

    public final boolean tryRestoreViewport(GL10 gl, int width, int height)
    {
        // Acts only while the core reports softInputShown or an earlier adjustment is still
        // active; the test compares the stored width with lastHeight. On a match, the old size is
        // kept and shifted by the new height minus the old height, which pins its top edge to the
        // top of the surface. For example, an old height of 1200 and a new height of 700 put the
        // viewport at y = -500.
        if (!coreRef.get().softInputShown && !viewportChanged) return false;

        if ((this.width < lastHeight) == (width < height))
        {

            gl.glViewport( 0, height-this.height, this.width, this.height);

            viewportChanged = coreRef.get().softInputShown;
            return  true;
        }

        viewportChanged = coreRef.get().softInputShown;
        return false;

    }

    /**
     * Restores the full viewport from the size stored before the current resize is applied.
     */
    public final void resetViewport(GL10 gl) {

        if (viewportChanged)
        {
            gl.glViewport( 0,0, width, height);
            viewportChanged = false;
        }
    }

    public void onIdle() {
    }

    /**
     * Presents the current draw surface through EGL, only on API 14 or later and only when a
     * display and a draw surface are current; errors are printed and ignored.
     */
    public final void swapBuffers()
    {
        if (!NeutronMP.isApi14OrLater()) return;
        try {
            EGL10 egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
            if (egl != null) {
                EGLDisplay display = egl.eglGetCurrentDisplay();
                EGLSurface drawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);


                if (display != EGL10.EGL_NO_DISPLAY && drawSurface != EGL10.EGL_NO_SURFACE) {
                    egl.eglSwapBuffers(display, drawSurface);
                }
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Returns the display size in pixels. When inverted is requested and the display is wider than
     * tall, the values are swapped, so 1920x1080 becomes (1080, 1920).
     */
    public final MediaHelpers.IntPair getDisplayDims(boolean surfaceSizeInverted)
    {
        DisplayMetrics displayMetrics = coreRef.get().getResources().getDisplayMetrics();
        int a = displayMetrics.widthPixels;
        int b = displayMetrics.heightPixels;

        if (a > b && surfaceSizeInverted)
        {
            int t = a;
            a = b;
            b = t;
        }

        return new MediaHelpers.IntPair(a, b);
    }

    /**
     * Returns null when a query fails, when no surface is current, or when either edge is 1 pixel
     * or less.
     */
    public final MediaHelpers.IntPair querySurfaceSize()
    {
        try {
            EGL10 egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
            if (egl != null) {
                EGLDisplay display = egl.eglGetCurrentDisplay();
                EGLSurface readSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);

                if (display != EGL10.EGL_NO_DISPLAY && readSurface != EGL10.EGL_NO_SURFACE) {
                    int[] width = {0}, height = {0};

                    if (!egl.eglQuerySurface(display, readSurface, EGL10.EGL_WIDTH, width)) return null;
                    if (!egl.eglQuerySurface(display, readSurface, EGL10.EGL_HEIGHT, height)) return null;

                    if (width[0] > 1 && height[0] > 1) {
                        return new MediaHelpers.IntPair( width[0], height[0] );
                    }
                    else return null;
                }
            }
        }catch (Throwable e){e.printStackTrace();}

        return null;
    }





    // It's time to react to the change in surface size
    public final void processPending(GL10 gl)
    {
        // needsDraw is cleared first, and only the layoutDirty branch sets it again, so the next
        // frame runs another pass after the UI has been hidden.
        if (needsDraw)
        {

            needsDraw = false;

            if (!uiActive)
            {
                restartUI(gl, false); // первый запуск
            }
            else
            {
                if (layoutDirty)
                {
                    layoutDirty = false;
                    updateVisibility( false, false);
                    needsDraw = true;

                }
                else if (surfacePending)
                {
                    restartUI(gl, false);
                }
            }

            if (uiActive) applyDisplaySize();

        }


        // Runs even on frames where needsDraw was false.
        if (pendingAction != -1)
        {
            coreRef.get().getCoreLayer().performAction(pendingAction);
            pendingAction = -1;
        }
    }

    /**
     * Afterwards coreRef is null, so no method that reaches the core may run on this renderer
     * again.
     */
    public void release()
    {
        Reference coreRef = this.coreRef;
        if ( coreRef != null) coreRef.clear();
        this.coreRef = null;
        surfaceSizeA = null;
        surfaceSizeB = null;
    }


    /**
     * Does nothing while the UI is active unless force is set. On success it posts message 0 and
     * clears surfacePending; on failure it posts message 1 and leaves surfacePending set.
     */
    public final void restartUI(GL10 gl, boolean force )
    {
        if (!uiActive || force) {
            applyDisplaySize();

            if (!force) uiActive = NeutronMP.UIOnVisible(false, false,true);
            else uiActive = NeutronMP.UIRestart();


            layoutDirty = false;
            coreRef.get().setProgress2(100);

            if (uiActive)
            {
                Message.obtain(coreRef.get().handler, 0).sendToTarget();
                surfacePending = false;
            }
            else
            {
                Message.obtain(coreRef.get().handler, 1).sendToTarget();
                surfacePending = true;
            }

        }
    }

    /**
     * Runs at most once per surface, because it sets surfacePending itself. visible survives only
     * when allowPause is true and no keyboard viewport is active. A true result from UIOnVisible
     * marks the UI inactive; otherwise the UI stays active and message 1 is posted.
     */
    public void updateVisibility(boolean visible, boolean force )
    {
        if (surfacePending) return;
        surfacePending = true;

        visible = (visible && allowPause);

        if (viewportChanged)
        {
            viewportChanged = coreRef.get().softInputShown;
            visible = false;
        }

        if (NeutronMP.UIOnVisible(force, visible, false))
        {
            uiActive = false;
        }
        else uiActive = true;

        if(uiActive) Message.obtain(coreRef.get().handler, 1).sendToTarget();

    }


    // выбирает актуальные размеры
    public final void updateSizes(int width, int height)
    {
        // Normalizes the size that onSizeChanged stored; the arguments only choose which display
        // dimension goes to surfaceSizeA. In a single window, rotating from 1080x1920 to 1920x1080
        // stores (1080, 1920) both times, so layoutDirty stays false. Any real edge change sets
        // it, except when the old values are still 0.
        int lastRawWidth = this.lastWidth;
        int lastHeight = this.lastHeight;
        boolean multiWin = coreRef.get().isInMultiWindow();
        MediaHelpers.IntPair intp = getDisplayDims(multiWin);

        if (width >= height && !multiWin)
        {
            surfaceSizeA.setValue(intp.first);
        }else surfaceSizeA.setValue(intp.second);

        if (multiWin)
        {
            intp.first = this.width;
            intp.second = this.height;
        }else
        {
            intp.first = this.width < this.height ? this.width : this.height;
            intp.second = this.height > this.width ? this.height : this.width;
        }


        this.lastWidth = intp.first;
        this.lastHeight = intp.second;

        if ( lastRawWidth != 0 && lastHeight != 0 && ( lastRawWidth != this.lastWidth || lastHeight != this.lastHeight ) )
        {
            layoutDirty = true;
        }
    }


    /**
     * Sets layoutDirty for a same-orientation change of the shorter or longer edge between two
     * non-square sizes; a plain rotation keeps both edges and sets nothing.
     */
    public final void onSizeChanged(int width, int height)
    {

        int lastWidth;
        int lastHeight;

        // проверим, надо ли ожидать перезагрузки UI
        // на разворот экрана на 180 - reloadUI не нужен
        if ( width != height && this.width != 0 && this.height != 0 && this.width != this.height)
        {
            if ((this.width < this.height) == (width < height))
            {
                if (
                        (this.width < this.height ? this.width : this.height) != ((width < height ? width : height))
                        ||
                        (this.height > this.width ? this.height : this.width) != ((height > width ? height : width)) )
                {
                    layoutDirty = true;
                }
            }
        }


        lastWidth = this.width;
        lastHeight = this.height;
        this.width = width;
        this.height = height;


        if (coreRef.get().firstLaunch)
        {

            // On first launch, the EGL surface size is read after a 50 ms pause. If available, it
            // replaces the callback size, swapped to keep the callback's orientation, so a
            // 1080x1920 callback with a 1920x1080 surface stays 1080x1920.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            MediaHelpers.IntPair intp = querySurfaceSize();
            if (intp != null)
            {
                // ориентация до запроса размеров поверхности
                boolean pWinOrientation = this.width >= this.height;
                boolean bWinOrientation;
                if (intp.first >= intp.second)
                {
                    this.width = intp.first;
                    this.height = intp.second;
                    bWinOrientation = true;
                }else
                {
                    this.width = intp.first;
                    this.height = intp.second;
                    bWinOrientation = false;
                }
                // если не совпадает с ориентацией главных размеров - меняем местами

                if (
                        (pWinOrientation && !bWinOrientation)
                                ||
                                (!pWinOrientation && bWinOrientation)
                        )
                {
                    int tmp = this.width;
                    this.width = this.height;
                    this.height = tmp;
                }

            }

            coreRef.get().firstLaunch = false;

        }

        // Any change of either edge against a previous nonzero size marks the layout dirty,
        // whatever the orientation.
        if ( lastWidth != 0 && lastHeight != 0 )
        {
            if (
                    (this.width < this.height ? this.width : this.height) != (lastWidth < lastHeight ? lastWidth : lastHeight)
                    ||
                    (this.height > this.width ? this.height : this.width) != (lastHeight > lastWidth ? lastHeight : lastWidth) )
            {
                layoutDirty = true;
            }
        }

        surfaceSizeB.setValue(this.height);

    }

    /**
     * Reports the last stored size and the current size to the native side; in multi-window mode
     * the current width and height are passed negated.
     */
    public final void applyDisplaySize()
    {
        if (coreRef.get().isInMultiWindow())
        {
            NeutronMP.UIOnDisplaySize(
                    lastWidth, lastHeight,
                    -width, -height
            );
        }
        else
        {
            NeutronMP.UIOnDisplaySize(
                    lastWidth, lastHeight,
                    width, height
            );
        }
    }




}
