// Stand-in for WebRTC (org.webrtc), which runs only on Android: just what ScreenService uses.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Keeps the capture grant and records what it was asked to do; there is no screen to capture here. */
public class ScreenCapturerAndroid {
    public final Intent permission;
    public final MediaProjection.Callback callback;
    public CapturerObserver observer;
    public int width, height, framerate;
    public boolean capturing;

    public ScreenCapturerAndroid(Intent permission, MediaProjection.Callback callback) {
        this.permission = permission; this.callback = callback;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
    public void startCapture(int width, int height, int framerate) {
        this.width = width; this.height = height; this.framerate = framerate; capturing = true;
    }
    public void stopCapture() { capturing = false; }
    public void dispose() {}
    public MediaProjection getMediaProjection() { return null; }
}
