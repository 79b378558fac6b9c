/*
 * Callback run when a one-shot focus ends, with its controller and result.
 */
package app.ixnovan.utsushite.copy.camera;

public interface AutoFocusListener {
	void onAutoFocus(CameraController source, boolean success);
}
