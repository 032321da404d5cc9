// Stand-in for WebRTC (org.webrtc), which runs only on Android: just what ScreenService uses.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context context, boolean intelVp8, boolean h264HighProfile) {}
}
