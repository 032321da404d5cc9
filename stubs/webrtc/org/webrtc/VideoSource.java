// Stand-in for WebRTC (org.webrtc), which runs only on Android: just what ScreenService uses.
package org.webrtc;

public class VideoSource {
    private final CapturerObserver observer = new CapturerObserver() {};

    public CapturerObserver getCapturerObserver() { return observer; }
    public void dispose() {}
}
