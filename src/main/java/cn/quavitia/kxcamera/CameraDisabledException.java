/*
 * Checked exception with no fields or constructors beyond the defaults.
 */
package cn.quavitia.kxcamera;

public class CameraDisabledException extends Exception {
}
