// Stand-in for WebRTC (org.webrtc), which runs only on Android: just what ScreenService uses.
package org.webrtc;

public class EglBase {
    public interface Context {}

    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return new Context() {}; }
    public void release() {}
}
