/*
 * Builds synthetic touch, key and joystick events, sends them through the view's public dispatch
 * methods, and then compares what the RecordingViewController received. The renderer callbacks are
 * called straight on the test thread by reading GLSurfaceView's private renderer, so no GL thread
 * or surface is needed. Every event carries device id 4, which is why each gamepad record starts
 * with 4. Each test uses its own view and controller, so the calls list starts empty.
 */
package zipline.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.opengl.GLSurfaceView;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;


import com.sollatia.ggengine.RecordingViewController;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZLGLSurfaceViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingViewController controller = new RecordingViewController();
    /**
     * Constructing the view registers it with the controller, as a view built by the game would.
     */
    private final ZLGLSurfaceView view = new ZLGLSurfaceView(context, controller);

    {
        // Without this, mRenderer would be null and renderer() would have nothing to call.
        view.createRenderer(8, 8, 8, 0, 0, 0);
    }

    /** Pointers are given as id, x, y triples. */
    private static MotionEvent motion(int action, int source, float... pointers) {
        // Values beyond the last full triple are ignored; for example, seven values make two
        // pointers.
        int count = pointers.length / 3;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = (int) pointers[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[3 * i + 1];
            coords[i].y = pointers[3 * i + 2];
        }
        // In order, the arguments are down time, event time, action, count, pointers, meta and
        // button state, precisions, device id 4, edge flags, source and flags.
        return MotionEvent.obtain(0, 100, action, count, properties, coords, 0, 0, 1, 1, 4, 0, source, 0);
    }

    private static KeyEvent key(int action, int keyCode, int source) {
        // As in motion(), the seventh argument is device id 4.
        return new KeyEvent(0, 100, action, keyCode, 0, 0, 4, 0, 0, source);
    }

    private GLSurfaceView.Renderer renderer() {
        // Calling the renderer directly runs its callbacks synchronously on the test thread.
        return ReflectionHelpers.getField(view, "mRenderer");
    }

    @Test
    public void touchesReachTheControllerWithPointerIdsAndPositions() {
        // The action's pointer index is 1, which is the pointer whose id is 3, so only pointer 3
        // is reported as ended.
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0, 10, 20));
        // A move reports every pointer, while down, pointer-up and up report only the pointer that
        // acted.
        view.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_TOUCHSCREEN, 0, 11, 21, 3, 50, 60));
        view.dispatchTouchEvent(motion(pointerUp, InputDevice.SOURCE_TOUCHSCREEN, 0, 11, 21, 3, 52, 62));
        view.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHSCREEN, 0, 12, 22));
        // A cancel is forwarded even for an id that never began.
        view.dispatchTouchEvent(motion(MotionEvent.ACTION_CANCEL, InputDevice.SOURCE_TOUCHSCREEN, 5, 30, 40));
        assertEquals(List.of("TouchBegan 0 10.0 20.0", "TouchMoved 0 11.0 21.0", "TouchMoved 3 50.0 60.0",
                "TouchEnded 3 52.0 62.0", "TouchEnded 0 12.0 22.0", "TouchCancelled 5 30.0 40.0"), controller.calls);
    }

    @Test
    public void gamepadButtonsAndDPadKeysReachTheControllerWithZLIds() {
        view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        view.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD));
        view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, InputDevice.SOURCE_GAMEPAD));
        view.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, InputDevice.SOURCE_GAMEPAD));
        // Button A is recorded as id 5; D-pad left gives axis 0 with direction -1, and releasing
        // it gives direction 0.
        assertEquals(List.of("GamepadDigitalButtonChanged 4 5 true", "GamepadDigitalButtonChanged 4 5 false",
                "GamepadDPadChanged 4 0 -1", "GamepadDPadChanged 4 0 0"), controller.calls);
    }

    @Test
    public void joystickMotionReachesSticksAndTriggersAndOtherKeysAreDeclined() {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        coords.setAxisValue(MotionEvent.AXIS_Y, 0.25f);
        coords.setAxisValue(MotionEvent.AXIS_Z, -1f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, 1f);
        coords.setAxisValue(MotionEvent.AXIS_LTRIGGER, 0.75f);
        coords.setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
        // One joystick event fans out into five records: X/Y as stick 1, Z/RZ as stick 2, the two
        // triggers as ids 11 and 14, and the hat as stick 0. Every stick's Y is negated, so 0.25
        // becomes -0.25.
        view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 1, properties,
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 4, 0, InputDevice.SOURCE_JOYSTICK, 0));
        // A keyboard-sourced A key is declined, so dispatch returns false and nothing is recorded.
        assertFalse(view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(List.of("GamepadStickChanged 4 1 0.5 -0.25", "GamepadStickChanged 4 2 -1.0 -1.0",
                "GamepadAnalogButtonChanged 4 11 0.75", "GamepadAnalogButtonChanged 4 14 1.0",
                "GamepadStickChanged 4 0 1.0 -1.0"), controller.calls);
    }

    @Test
    public void gamepadConnectionsAreFoundByThePerFramePoll() {
        InputManager inputManager = context.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(7).setSources(InputDevice.SOURCE_GAMEPAD).build());
        // Each frame first polls the input devices and reports changes before DrawFrame.
        renderer().onDrawFrame(null);
        shadowOf(inputManager).removeInputDevice(7);
        // A device still listed but already unplugged when the poll looks it up.
        ReflectionHelpers.<SparseArray<InputDevice>>getField(InputManagerGlobal.getInstance(), "mInputDevices").put(8, null);
        // Device 7 is now gone, so this frame reports it as disconnected, while the null entry for
        // id 8 produces no record.
        renderer().onDrawFrame(null);
        // No devices have changed, so the third frame records only DrawFrame.
        renderer().onDrawFrame(null);
        assertEquals(List.of("GamepadConnectionChanged 7 true", "DrawFrame",
                "GamepadConnectionChanged 7 false", "DrawFrame", "DrawFrame"), controller.calls);
    }

    @Test
    public void rendererCallbacksAndLayoutChangesAreForwarded() {
        renderer().onSurfaceCreated(null, null);
        renderer().onSurfaceChanged(null, 640, 480);
        renderer().onDrawFrame(null);
        // Right minus left and bottom minus top give the recorded 800 by 600.
        view.layout(10, 20, 810, 620);
        assertEquals(List.of("SurfaceCreated", "SurfaceChanged 640 480", "DrawFrame", "ViewLayoutChanged 800 600"),
                controller.calls);
    }
}
