/*
 * Shows a local camera preview through the WebRTC library. onCreate sets up a
 * PeerConnectionFactory, picks a camera, builds a media stream with one video and one audio track,
 * and starts capture. It draws the video track on a mirrored surface view. The shown code creates
 * no peer connection, so nothing is sent anywhere. onDestroy releases the capturer, helper,
 * renderer, EGL context and factory.
 */
package io.garronex;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class WebRTCDemo extends AppCompatActivity {

    private final String LOG_TAG = "@WEBRTC_DEBUG";
    private PeerConnectionFactory peerConnectionFactory;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private EglBase eglBase;
    private SurfaceViewRenderer videoTrackSurfaceRender;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webrtc_demo);

        // The library must be initialized once before any factory is built.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .createPeerConnectionFactory();

        videoCapturer = createVideoCapturer();
        Log.d(LOG_TAG,"##"+videoCapturer);
        MediaConstraints audioConstraints = new MediaConstraints();


        String stream_id = "Rapo_MEDIA";

        MediaStream stream = peerConnectionFactory.createLocalMediaStream(stream_id);
        // false marks the source as camera video rather than screen capture.
        VideoSource videoSource = peerConnectionFactory.createVideoSource(false);
        VideoTrack videoTrack = peerConnectionFactory.createVideoTrack("1010", videoSource);
        stream.addTrack(videoTrack);
        AudioSource audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        AudioTrack audioTrack = peerConnectionFactory.createAudioTrack("1011", audioSource);
        stream.addTrack(audioTrack);

        // One EGL context is shared by the capture helper and the renderer, so frames can pass
        // between them as textures.
        eglBase = EglBase.create();
        // With no usable camera, capture is skipped, but the tracks and renderer are still set up
        // and the view stays empty.
        if (videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
            // Asks for 1000x1000 at 30 frames per second; the camera may pick the closest size it
            // supports.
            videoCapturer.startCapture(1000,1000,30);
        }

        videoTrackSurfaceRender = findViewById(R.id.webrtcSurface);
        // Mirrored like a selfie view. SCALE_ASPECT_FILL crops the edges instead of letterboxing.
        videoTrackSurfaceRender.setMirror(true);
        videoTrackSurfaceRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        EglBase.Context rootEGLContext = eglBase.getEglBaseContext();
        videoTrackSurfaceRender.init(rootEGLContext,null);


        // Routes captured frames to the surface view for display.
        videoTrack.addSink(videoTrackSurfaceRender);



    }

    @Override
    protected void onDestroy() {
        if (videoCapturer != null) {
            try {
                // stopCapture can be interrupted; the interrupt flag is restored and disposal
                // continues.
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturer.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        if (videoTrackSurfaceRender != null) {
            videoTrackSurfaceRender.release();
        }
        // The EGL context is released after the helper and renderer that use it.
        if (eglBase != null) {
            eglBase.release();
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
        }
        super.onDestroy();
    }

    private VideoCapturer createVideoCapturer(){
        // Uses the Camera1 API; false means frames are captured into byte buffers rather than
        // textures.
        CameraEnumerator cameraEnumerator = new Camera1Enumerator(false);

        return createCameraCapturer(cameraEnumerator);
    }
    /**
     * Returns a capturer for the first front camera that opens, otherwise the first back camera,
     * or null if none can be opened.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator){
        final String[] deviceNames = enumerator.getDeviceNames();
        // First check if the device has a front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // If device does not have front facing camera, then check for back facing camera
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }
}
