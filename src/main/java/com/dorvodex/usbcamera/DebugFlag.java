/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.dorvodex.usbcamera;

public class DebugFlag {
}
