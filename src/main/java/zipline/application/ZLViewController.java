/*
 * Connects an Android view and its activity to a native object whose handle is allocated in the
 * constructor and passed as the first argument to every native call. Layout, lifecycle, surface,
 * back-key and touch callbacks are forwarded to matching native methods, with touch events split
 * per pointer and positioned relative to the view. Each onDrawFrame first polls the attached input
 * devices, diffs them against the previous poll and reports connects and disconnects before
 * drawing. Gamepad motion and key events are translated into stick, analog trigger, d-pad and
 * digital button calls using the ZL constants. The view is held weakly and must be set before
 * touch events when raw screen coordinates are used.
 */
package zipline.application;

import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class ZLViewController {
    /**
     * Held weakly so the controller does not keep the view alive; get() returns null before
     * setView or after the view is collected.
     */
    private WeakReference<View> view = new WeakReference<>(null);
    /**
     * Device ids seen as gamepads at the previous poll; replaced as a whole at the end of
     * checkGamepadConnections so the next diff compares against it.
     */
    private HashSet<Integer> connectedGamepads = new HashSet<Integer>();
    /**
     * Native handle from AllocSelf, passed to each native call and released in finalize.
     */
    private final long self;
    /**
     * Last size reported through onViewLayoutChanged; here it is only printed by printTouchEvent.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Stick ids passed as stickId to GamepadStickChanged.
     */
    public static final int ZLDirectionPad = 0;
    public static final int ZLLeftStick = 1;
    public static final int ZLRightStick = 2;

    /**
     * Button ids start at 1 because onGamepadButtonEvent uses 0 to mean no button was mapped.
     */
    public static final int ZLButtonStart  = 1;
    public static final int ZLButtonSelect = 2;
    public static final int ZLButtonHome   = 3;
    public static final int ZLButtonShare  = 4;

    public static final int ZLButtonA = 5;
    public static final int ZLButtonB = 6;
    public static final int ZLButtonX = 7;
    public static final int ZLButtonY = 8;

    public static final int ZLButtonLeftShoulder = 10;
    public static final int ZLButtonRightShoulder = 13;

    public static final int ZLButtonLeftStick = 9;
    public static final int ZLButtonRightStick = 12;

    public static final int ZLButtonLeftTrigger = 11;
    public static final int ZLButtonRightTrigger = 14;

    /**
     * When true, getPointerPosition always uses the event's own coordinates instead of raw screen
     * coordinates.
     */
    private boolean usingAppCompatibility = false;

    public ZLViewController(String mainName, boolean usingAppCompatibility_) {
        // Allocated first, so self is valid before any other method forwards to native code.
        self = AllocSelf(mainName);
        this.usingAppCompatibility = usingAppCompatibility_;
    }
    private native long AllocSelf(String mainName);

    /**
     * The native object is released when the garbage collector finalizes this controller.
     */
    @Override
    protected void finalize() {
        ReleaseSelf(self);
    }
    private native void ReleaseSelf(long self);

    public long getSelf() {
        return self;
    }

    /**
     * Values are passed through unchanged, including scale.
     */
    public void setDisplayMetrics(int width, int height, int scale) {
        SetDisplayMetrics(getSelf(), width, height, scale);
    }
    public native void SetDisplayMetrics(long self, int width, int height, int scale);

    public void setView(View v) {
        view = new WeakReference<>(v);
    }

    public View getView() {
        return view.get();
    }

    public void onViewLayoutChanged(int left, int top, int right, int bottom) {
        // Size is the distance between edges, e.g. left 0 and right 1080 give a width of 1080.
        viewWidth = right - left;
        viewHeight = bottom - top;
        ViewLayoutChanged(getSelf(), viewWidth, viewHeight);
    }
    public native void ViewLayoutChanged(long self, int width, int height);

    public void onStartActivity() {
        ActivityStarted(self);
    }
    public native void ActivityStarted(long self);

    public void onStopActivity() {
        ActivityStopped(self);
    }
    public native void ActivityStopped(long self);

    public void onPauseActivity() {
        ActivityPaused(self);
    }
    public native void ActivityPaused(long self);

    public void onResumeActivity() {
        ActivityResumed(self);
    }
    public native void ActivityResumed(long self);

    public void onSurfaceCreated() {
        SurfaceCreated(self);
    }
    public native void SurfaceCreated(long self);

    public void onSurfaceChanged(int w, int h) {
        SurfaceChanged(self, w, h);
    }
    public native void SurfaceChanged(long self, int w, int h);

    public void onDrawFrame() {
        // Connection changes are reported before DrawFrame, so a gamepad plugged in since the last
        // frame is known to native code during this frame.
        checkGamepadConnections();
        DrawFrame(self);
    }
    public native void DrawFrame(long self);

    public void onBackPressed() {
        BackPressed(self);
    }
    public native void BackPressed(long self);

    /**
     * Logging helper; getRawX(int) and getRawY(int) with a pointer index need API 29, so raw
     * values are printed only there. Dereferences the view, so it needs setView first.
     */
    private void printTouchEvent(String s, MotionEvent event, int id) {
        int [] location = new int[2];
        view.get().getLocationOnScreen(location);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            System.out.println("ZLViewController " + s + ": pos=" + event.getX(id) + "," + event.getY(id) + "  raw=" + event.getRawX(id) + "," + event.getRawY(id) + "  view x=" + location[0] + " y=" + location[1] + " w=" + view.get().getWidth() + " h=" + view.get().getHeight() + "  layout w=" + viewWidth + " h=" + viewHeight);
        } else {
            System.out.println("ZLViewController " + s + ": pos=" + event.getX(id) + "," + event.getY(id) + "  view x=" + location[0] + " y=" + location[1] + " w=" + view.get().getWidth() + " h=" + view.get().getHeight() + "  layout w=" + viewWidth + " h=" + viewHeight);
        }
    }

    /**
     * Returns the pointer's position in view coordinates. On API 29 and later without
     * compatibility mode it subtracts the view's screen location from the raw screen position: raw
     * 500,800 with the view at 0,200 gives 500,600. Otherwise getX and getY already give
     * view-relative values.
     */
    float[] getPointerPosition(MotionEvent event, int idx) {
        float [] pp = new float[2];

        if ((usingAppCompatibility == false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            int[] location = new int[2];
            view.get().getLocationOnScreen(location);

            pp[0] = event.getRawX(idx) - location[0];
            pp[1] = event.getRawY(idx) - location[1];
        } else {
            pp[0] = event.getX(idx);
            pp[1] = event.getY(idx);
        }
        return pp;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Down, up and cancel actions concern only the pointer at the action index, so its id and
        // position are read once up front.
        long eventTime = event.getEventTime();
        int eventAction = event.getActionMasked();
        int pointerId = event.getPointerId(event.getActionIndex());
        float [] pp = getPointerPosition(event, event.getActionIndex());

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                onTouchBegan(eventTime, pointerId, pp[0], pp[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries the current position of every active pointer, so each
                // pointer gets its own TouchMoved call, all with the same event time.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pid = event.getPointerId(i);
                    pp = getPointerPosition(event, i);
                    onTouchMoved(eventTime, pid, pp[0], pp[1]);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                onTouchEnded(eventTime, pointerId, pp[0], pp[1]);
                break;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancelled(eventTime, pointerId, pp[0], pp[1]);
                break;
        }
        // Every touch event is reported as consumed, including actions not handled by the switch.
        return true;
    }

    public void onTouchBegan(long eventTime, int pointerId, float x, float y) {
        TouchBegan(self, eventTime, pointerId, x, y);
    }
    public native void TouchBegan(long self, long eventTime, int pointerId, float x, float y);

    public void onTouchMoved(long eventTime, int pointerId, float x, float y) {
        TouchMoved(self, eventTime, pointerId, x, y);
    }
    public native void TouchMoved(long self, long eventTime, int pointerId, float x, float y);

    public void onTouchEnded(long eventTime, int pointerId, float x, float y) {
        TouchEnded(self, eventTime, pointerId, x, y);
    }
    public native void TouchEnded(long self, long eventTime, int pointerId, float x, float y);

    public void onTouchCancelled(long eventTime, int pointerId, float x, float y) {
        TouchCancelled(self, eventTime, pointerId, x, y);
    }
    public native void TouchCancelled(long self, long eventTime, int pointerId, float x, float y);

    // polled every frame from onDrawFrame to detect connects and disconnects
    protected HashSet<Integer> findGamepadDevices() {
        HashSet<Integer> currentDevices = new HashSet<Integer>();

        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (dev == null)
                continue; // unplugged since the id list was read
            int sources = dev.getSources();

            // Verify that the device has gamepad buttons, control sticks, or both.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                currentDevices.add(deviceId);
            }
        }
        return currentDevices;
    }

    protected void checkGamepadConnections() {
        // New devices are those in the new set but not the old one, removed devices the reverse:
        // old {3,5} and new {5,7} report 7 connected and 3 disconnected. When both sets are empty
        // nothing can differ, so the diff is skipped.
        HashSet<Integer> oldSet = connectedGamepads;
        HashSet<Integer> newSet = findGamepadDevices();
        if (oldSet.isEmpty() && newSet.isEmpty()) {
            return;
        }

        HashSet<Integer> foundSet = new HashSet<Integer>(newSet);
        foundSet.removeAll(oldSet);
        for (int deviceId : foundSet) {
            System.out.println("Gamepad Connected: " + deviceId);

            GamepadConnectionChanged(getSelf(), deviceId, true);
        }

        HashSet<Integer> removedSet = new HashSet<Integer>(oldSet);
        removedSet.removeAll(newSet);
        for (int deviceId : removedSet) {
            System.out.println("Gamepad Disconnected: " + deviceId);

            GamepadConnectionChanged(getSelf(), deviceId, false);
        }

        // Stored only after both loops so devices are never reported twice across polls.
        connectedGamepads = newSet;
    }

    public native void GamepadConnectionChanged(long self, int deviceId, boolean connected);

    /**
     * Handles only joystick MOVE events and returns false for anything else so the caller can pass
     * it on. Both sticks and both triggers are sent on every event, whether or not they changed.
     */
    public boolean onGamepadStickEvent(MotionEvent event) {
        // Check that the event came from a game controller
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
            int deviceId = event.getDeviceId();
            long timestamp = event.getEventTime();

            float leftX = event.getAxisValue(MotionEvent.AXIS_X);
            // Android's Y axes grow downward; negating makes up positive, matching the d-pad where
            // up is 1.
            float leftY = -event.getAxisValue(MotionEvent.AXIS_Y);
            // The right stick is read from the Z and RZ axes.
            float rightX = event.getAxisValue(MotionEvent.AXIS_Z);
            float rightY = -event.getAxisValue(MotionEvent.AXIS_RZ);

            // Triggers are sent as analog buttons using the trigger ids rather than as stick
            // values.
            float leftTrigger = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            float rightTrigger = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);

            GamepadStickChanged(getSelf(), deviceId, timestamp, ZLLeftStick, leftX, leftY);
            GamepadStickChanged(getSelf(), deviceId, timestamp, ZLRightStick, rightX, rightY);

            GamepadAnalogButtonChanged(getSelf(), deviceId, timestamp, ZLButtonLeftTrigger, leftTrigger);
            GamepadAnalogButtonChanged(getSelf(), deviceId, timestamp, ZLButtonRightTrigger, rightTrigger);

            // devices with a d-pad source report it as key events, so the hat axes are only used otherwise
            if ((event.getSource() & InputDevice.SOURCE_DPAD) != InputDevice.SOURCE_DPAD) {
                float dpadX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
                // Hat Y is negated for the same reason as the stick Y axes, so up becomes
                // positive.
                float dpadY = -event.getAxisValue(MotionEvent.AXIS_HAT_Y);

                GamepadStickChanged(getSelf(), deviceId, timestamp, ZLDirectionPad, dpadX, dpadY);
            }
            return true;
        }
        return false;
    }

    public native void GamepadStickChanged(long self, int deviceId, long timestamp, int stickId, float x, float y);
    public native void GamepadAnalogButtonChanged(long self, int deviceId, long timestamp, int buttonId, float value);

    public native void GamepadDPadChanged(long self, int deviceId, long timestamp, int axis, int direction);

    public native void GamepadDigitalButtonChanged(long self, int deviceId, long timestamp, int buttonId, boolean value);

    /**
     * Maps gamepad key codes to ZL button ids and sends the press state as a digital button. D-pad
     * keys instead send an axis and a direction directly and leave outButtonId at 0. Any key from
     * a gamepad source returns true even when unmapped; other sources return false.
     */
    public boolean onGamepadButtonEvent(int keyCode, KeyEvent event, boolean down) {
        // Check that the event came from a game controller
        if (event.isFromSource(InputDevice.SOURCE_GAMEPAD)) {
            int deviceId = event.getDeviceId();
            long timestamp = event.getEventTime();

            int outButtonId = 0;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BUTTON_START:
                    outButtonId = ZLButtonStart;
                    break;
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    outButtonId = ZLButtonSelect;
                    break;
                case KeyEvent.KEYCODE_BUTTON_MODE:
                    outButtonId = ZLButtonHome;
                    break;

                case KeyEvent.KEYCODE_BUTTON_L1:
                    outButtonId = ZLButtonLeftShoulder;
                    break;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    outButtonId = ZLButtonRightShoulder;
                    break;

                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    outButtonId = ZLButtonLeftStick; break;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    outButtonId = ZLButtonRightStick; break;

                case KeyEvent.KEYCODE_BUTTON_A:
                    outButtonId = ZLButtonA;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    outButtonId = ZLButtonB;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    outButtonId = ZLButtonX;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    outButtonId = ZLButtonY;
                    break;

                // axis 0 is horizontal, axis 1 is vertical
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Vertical axis: up gives 1, down gives -1; releasing either sends 0 for the
                    // whole axis.
                    GamepadDPadChanged(getSelf(), deviceId, timestamp, 1, down ? 1 : 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    GamepadDPadChanged(getSelf(), deviceId, timestamp, 1, down ? -1 : 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Horizontal axis: left gives -1, right gives 1, release gives 0.
                    GamepadDPadChanged(getSelf(), deviceId, timestamp, 0, down ? -1 : 0);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    GamepadDPadChanged(getSelf(), deviceId, timestamp, 0, down ? 1 : 0);
                    break;
            }

            // Zero means the key had no button mapping or was a d-pad key already reported above.
            if (outButtonId != 0) {
                GamepadDigitalButtonChanged(getSelf(), deviceId, timestamp, outButtonId, down);
            }
            return true;
        }
        return false;
    }
}
