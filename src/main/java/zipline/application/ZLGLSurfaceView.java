/*
 * Bridges an Android GL surface to a ZLViewController. The constructor links the two, and
 * createRenderer asks for an OpenGL ES 2 context and routes the renderer's three callbacks to the
 * controller. Layout and input overrides hand each event to the controller first. The renderer
 * callbacks run on GLSurfaceView's own rendering thread, while layout and input arrive on the UI
 * thread.
 */
package zipline.application;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's OpenGL ES view. It registers itself with its ZLViewController and forwards rendering,
 * layout, touch and gamepad events to it; events the controller declines go to GLSurfaceView.
 */
public class ZLGLSurfaceView extends GLSurfaceView {
    private final ZLViewController viewController;

    public ZLGLSurfaceView(Context context, ZLViewController viewController) {
        super(context);
        this.viewController = viewController;
        // Registering here gives the controller its view before any renderer, layout or input
        // callback can reach it.
        viewController.setView(this);
    }

    /**
     * Sizes are in bits, for example (8, 8, 8, 0, 0, 0) asks for RGB888 with no alpha, depth or
     * stencil buffer.
     */
    public void createRenderer(int red, int green, int blue, int alpha, int depth, int stencil) {
        // Both of these calls must come before setRenderer, because GLSurfaceView throws if they
        // are made once a renderer is set.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(red, green, blue, alpha, depth, stencil);
        setRenderer(new Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                viewController.onSurfaceCreated();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                viewController.onSurfaceChanged(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                viewController.onDrawFrame();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The controller gets the edges, not a size; ZLGLSurfaceViewTest lays out (10, 20, 810,
        // 620) and records an 800 by 600 layout.
        viewController.onViewLayoutChanged(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The || short-circuits, so GLSurfaceView's default handling runs only when the controller
        // returns false; the key and generic-motion overrides below follow the same rule.
        return viewController.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return viewController.onGamepadStickEvent(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return viewController.onGamepadButtonEvent(keyCode, event, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return viewController.onGamepadButtonEvent(keyCode, event, false) || super.onKeyUp(keyCode, event);
    }
}
