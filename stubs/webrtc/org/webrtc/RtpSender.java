// Stand-in for WebRTC (org.webrtc), which runs only on Android: just what ScreenService uses.
package org.webrtc;

public class RtpSender {
    private RtpParameters parameters = new RtpParameters();

    RtpSender() { parameters.encodings.add(new RtpParameters.Encoding()); }

    public RtpParameters getParameters() { return parameters; }
    public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
