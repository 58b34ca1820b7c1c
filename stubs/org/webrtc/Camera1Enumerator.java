// Stand-in for WebRTC (org.webrtc.Camera1Enumerator): lists the device's cameras (android.hardware.Camera);
// its capturers open no camera and produce no frames, and like the real ones they start only once initialized.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            // These names end with the facing, which isFrontFacing below reads; WebRTC's
            // Camera1Enumerator names also carry the camera's orientation after the facing.
            names[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private CapturerObserver observer;

            @Override
            public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver capturerObserver) {
                observer = capturerObserver;
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
                if (observer == null) throw new IllegalStateException("startCapture before initialize");
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void dispose() {
                observer = null;
            }
        };
    }
}
