/*
 * Wraps each view-controller entry point so that a test can read the calls later as strings, such
 * as "TouchBegan 0 10.0 20.0", in arrival order, while super still performs the call. The native
 * self handle and the event times are left out of each string, so the tests compare only names,
 * ids, positions and values. ZLGLSurfaceViewTest builds this controller with no activity, and
 * GGActivityTest installs it on GGActivity.viewController.
 */
package com.sollatia.ggengine;

import java.util.ArrayList;
import java.util.List;

/**
 * A GGViewController that records each native call that reaches it, then makes the call.
 */
public class RecordingViewController extends GGViewController
{
	static
	{
		// Loading the library here lets a test build this controller on its own, without an
		// ExampleActivity whose static block would load it.
		System.loadLibrary("ggengine");
	}

	/**
	 * The list is public and appended in call order; the tests compare it with exact expected
	 * lists, so the string formats below are part of their expectations.
	 */
	public final List<String> calls = new ArrayList<>();

	/**
	 * Each call is recorded before super runs, so it stays in the list even if super throws.
	 */
	@Override public void ViewLayoutChanged(long self, int width, int height) { calls.add("ViewLayoutChanged " + width + " " + height); super.ViewLayoutChanged(self, width, height); }
	@Override public void ActivityStarted(long self) { calls.add("ActivityStarted"); super.ActivityStarted(self); }
	@Override public void ActivityStopped(long self) { calls.add("ActivityStopped"); super.ActivityStopped(self); }
	@Override public void ActivityPaused(long self) { calls.add("ActivityPaused"); super.ActivityPaused(self); }
	@Override public void ActivityResumed(long self) { calls.add("ActivityResumed"); super.ActivityResumed(self); }
	@Override public void SurfaceCreated(long self) { calls.add("SurfaceCreated"); super.SurfaceCreated(self); }
	@Override public void SurfaceChanged(long self, int w, int h) { calls.add("SurfaceChanged " + w + " " + h); super.SurfaceChanged(self, w, h); }
	@Override public void DrawFrame(long self) { calls.add("DrawFrame"); super.DrawFrame(self); }
	@Override public void BackPressed(long self) { calls.add("BackPressed"); super.BackPressed(self); }
	/**
	 * The record is "TrimMemory", not the method's name; GGActivityTest expects that string.
	 */
	@Override public void GGViewControllerTrimMemory(long self) { calls.add("TrimMemory"); super.GGViewControllerTrimMemory(self); }

	/**
	 * Floats print with Java's default formatting, so a position of 10 is recorded as 10.0.
	 */
	@Override public void TouchBegan(long self, long eventTime, int pointerId, float x, float y) { calls.add("TouchBegan " + pointerId + " " + x + " " + y); super.TouchBegan(self, eventTime, pointerId, x, y); }
	@Override public void TouchMoved(long self, long eventTime, int pointerId, float x, float y) { calls.add("TouchMoved " + pointerId + " " + x + " " + y); super.TouchMoved(self, eventTime, pointerId, x, y); }
	@Override public void TouchEnded(long self, long eventTime, int pointerId, float x, float y) { calls.add("TouchEnded " + pointerId + " " + x + " " + y); super.TouchEnded(self, eventTime, pointerId, x, y); }
	@Override public void TouchCancelled(long self, long eventTime, int pointerId, float x, float y) { calls.add("TouchCancelled " + pointerId + " " + x + " " + y); super.TouchCancelled(self, eventTime, pointerId, x, y); }

	/**
	 * The boolean prints as true or false, as in "GamepadConnectionChanged 7 true".
	 */
	@Override public void GamepadConnectionChanged(long self, int deviceId, boolean connected) { calls.add("GamepadConnectionChanged " + deviceId + " " + connected); super.GamepadConnectionChanged(self, deviceId, connected); }
	/**
	 * Timestamps are dropped from these gamepad records, but the device id is kept; it is 4 for
	 * every event built by ZLGLSurfaceViewTest.
	 */
	@Override public void GamepadStickChanged(long self, int deviceId, long timestamp, int stickId, float x, float y) { calls.add("GamepadStickChanged " + deviceId + " " + stickId + " " + x + " " + y); super.GamepadStickChanged(self, deviceId, timestamp, stickId, x, y); }
	@Override public void GamepadAnalogButtonChanged(long self, int deviceId, long timestamp, int buttonId, float value) { calls.add("GamepadAnalogButtonChanged " + deviceId + " " + buttonId + " " + value); super.GamepadAnalogButtonChanged(self, deviceId, timestamp, buttonId, value); }
	@Override public void GamepadDPadChanged(long self, int deviceId, long timestamp, int axis, int direction) { calls.add("GamepadDPadChanged " + deviceId + " " + axis + " " + direction); super.GamepadDPadChanged(self, deviceId, timestamp, axis, direction); }
	@Override public void GamepadDigitalButtonChanged(long self, int deviceId, long timestamp, int buttonId, boolean value) { calls.add("GamepadDigitalButtonChanged " + deviceId + " " + buttonId + " " + value); super.GamepadDigitalButtonChanged(self, deviceId, timestamp, buttonId, value); }
}
