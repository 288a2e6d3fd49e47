/*
 * Declares the native calls through which Java reaches the bridge: one command pipe is opened,
 * then byte messages are written to it and read from it with millisecond timeouts.
 */
package com.ti.eps.networkmanager.bridgelinkjni;

/**
 * The bridge's JNI class: the native library BridgeLinkJNI drives the BridgeLink bridge over USB.
 * Messages are sent and read on a pipe that openCmdMessageIO opens.
 */
public abstract class BridgeLinkMessageIO
{
	static
	{
		// Runs once, when the class is initialized, before any native method can be called.
		System.loadLibrary("BridgeLinkJNI");
	}
	
	/**
	 * Opens the command pipe and returns its reference.
	 */
	public static native long openCmdMessageIO();
	
	public static native boolean isUSBConnected();
	
	/**
	 * Returns true when the message was sent within the timeout.
	 */
	public static native boolean writeMessage(long pipeRef, byte[] msg, int timeoutMs);
	
	/**
	 * Returns the next message from the bridge, or null when none came within the timeout.
	 */
	public static native byte[] readMessage(long pipeRef, int timeoutMs);
}
