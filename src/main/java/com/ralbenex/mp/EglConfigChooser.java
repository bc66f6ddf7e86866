/*
 * Probes the default EGL display for window configs in 565, 888 and 8888 color layouts. For each
 * layout it records whether a match exists and the largest depth-buffer size among 24, 16, 8 and 0
 * that is met. chooseRenderConfig initializes the display, gets the list from chooseConfigsSafe,
 * tests each layout with hasMatchingConfig, and then terminates the display. The result is cached
 * in renderer, so later calls skip EGL entirely.
 */
package com.ralbenex.mp;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class EglConfigChooser {

    /**
     * Result of one probe. A supports flag of false with a depth of 0 means no config had the
     * exact color sizes.
     */
    public class ConfigResult {
        public boolean supports565 = false;
        public boolean supports888 = false;
        public boolean supports8888 = false;
        public int depth565 = 0;
        public int depth888 = 0;
        public int depth8888 = 0;
    }

    /**
     * Cache set by chooseRenderConfig; it stays null until a probe gets past display
     * initialization.
     */
    public ConfigResult renderer;

    /**
     * Adds a requirement that the config carries no caveat; the final EGL_NONE ends the list.
     */
    public static int[] attribsStrict = new int[] {
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
            EGL10.EGL_RENDERABLE_TYPE, 1,
            EGL10.EGL_CONFIG_CAVEAT,
            EGL10.EGL_NONE,
            EGL10.EGL_NONE
    };

    /**
     * The same request without the caveat requirement, used as the fallback.
     */
    public static int[] attribsBasic = new int[] {
            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
            EGL10.EGL_RENDERABLE_TYPE, 1,
            EGL10.EGL_NONE
    };

    public EglConfigChooser() {
        // NOP
    }

    /**
     * Calls eglChooseConfig twice: a call with a null array that only reports the count, then a
     * call that fills an array of that size. It throws when either call fails or nothing matches,
     * so callers never get an empty array.
     */
    public static EGLConfig[] chooseConfigs(EGL10 egl, EGLDisplay display, int[] attribs) {

        int[] num_config = new int[1];
        if (!egl.eglChooseConfig(display, attribs, null, 0, num_config)) {
            throw new RuntimeException("eglChooseConfig failed");
        }

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException(
                    "No configs match config spec.");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];

        if (!egl.eglChooseConfig(display,  attribs, configs, numConfigs,
                num_config)) {
            throw new RuntimeException("eglChooseConfig failed");
        }

        return configs;
    }


    /**
     * Any failure with the strict list falls back to the basic list; a failure there reaches the
     * caller.
     */
    public static EGLConfig[] chooseConfigsSafe(EGL10 egl, EGLDisplay display) {

        EGLConfig[] configs;

        try {
            configs = chooseConfigs(egl, display, attribsStrict);
        }
        catch(Throwable e)
        {
            configs = chooseConfigs(egl, display, attribsBasic);
        }

        return configs;
    }


    /**
     * A failed query yields defValue, which hasMatchingConfig passes as 0.
     */
    public final int getConfigAttrib(EGL10 egl,
                                EGLDisplay display, EGLConfig config, int attribute, int defValue) {
        int[] value = new int[1];
        if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
            return value[0];
        }
        return defValue;
    }



    /**
     * A config matches when its depth and stencil are at least the requested sizes and all four
     * color sizes are exactly equal, so a 5-6-5-0 request does not match an 8-8-8-0 config.
     */
    public boolean hasMatchingConfig(
            EGL10 egl, EGLDisplay display,
            EGLConfig[] configs, int red, int green, int blue, int alpha, int depth, int stencil ) {

        for (EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config,
                    EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config,
                    EGL10.EGL_STENCIL_SIZE, 0);
            if ((d >= depth) && (s >= stencil)) {

                int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                if ((r == red) && (g == green) && (b == blue) && (a == alpha)) {
                    return true;
                }
            }
        }

        return false;
    }

    public ConfigResult chooseRenderConfig() {

        if (renderer != null) return renderer;

        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (display == EGL10.EGL_NO_DISPLAY)
        {
            throw new RuntimeException("eglGetDisplay failed");
        }

        int[] version = new int[2];

        if(!egl.eglInitialize(display, version)){
            throw new RuntimeException("eglInitialize failed");
        }

        EGLConfig[] configs = chooseConfigsSafe(egl, display);

        renderer = new ConfigResult();

        // Each layout tries depth 24, 16, 8 and then 0, stopping at the first match. Depth 0
        // accepts any depth, so the last try fails only when no config has those exact color
        // sizes.
        renderer.depth565 = 24;
        renderer.supports565 = hasMatchingConfig(egl, display, configs, 5,6,5,0, renderer.depth565,  0);
        if (!renderer.supports565) { renderer.depth565 = 16; renderer.supports565 = hasMatchingConfig(egl, display, configs, 5,6,5,0, renderer.depth565,  0);}
        if (!renderer.supports565) { renderer.depth565 = 8; renderer.supports565 = hasMatchingConfig(egl, display, configs, 5,6,5,0, renderer.depth565,  0);}
        if (!renderer.supports565) { renderer.depth565 = 0; renderer.supports565 = hasMatchingConfig(egl, display, configs, 5,6,5,0, renderer.depth565,  0);}

        renderer.depth888 = 24;
        renderer.supports888 = hasMatchingConfig(egl, display, configs, 8,8,8,0, renderer.depth888,  0);
        if (!renderer.supports888) { renderer.depth888 = 16; renderer.supports888 = hasMatchingConfig(egl, display, configs, 8,8,8,0, renderer.depth888,  0);}
        if (!renderer.supports888) { renderer.depth888 = 8; renderer.supports888 = hasMatchingConfig(egl, display, configs, 8,8,8,0, renderer.depth888,  0);}
        if (!renderer.supports888) { renderer.depth888 = 0; renderer.supports888 = hasMatchingConfig(egl, display, configs, 8,8,8,0, renderer.depth888,  0);}

        renderer.depth8888 = 24;
        renderer.supports8888 = hasMatchingConfig(egl, display, configs, 8,8,8,8, renderer.depth8888,  0);
        if (!renderer.supports8888) { renderer.depth8888 = 16; renderer.supports8888 = hasMatchingConfig(egl, display, configs, 8,8,8,8, renderer.depth8888,  0);}
        if (!renderer.supports8888) { renderer.depth8888 = 8; renderer.supports8888 = hasMatchingConfig(egl, display, configs, 8,8,8,8, renderer.depth8888,  0);}
        if (!renderer.supports8888) { renderer.depth8888 = 0; renderer.supports8888 = hasMatchingConfig(egl, display, configs, 8,8,8,8, renderer.depth8888,  0);}

        // renderer is already assigned at this point, so even if terminate throws, the next call
        // returns the cached result.
        if (!egl.eglTerminate(display))
        {
            throw new RuntimeException("eglTerminate failed");
        }

        return renderer;
    }







}
