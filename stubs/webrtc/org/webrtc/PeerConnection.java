// Stand-in for WebRTC (org.webrtc), which runs only on Android: just what ScreenService uses.
// It carries no media; it runs the offer/answer and ICE exchange so that the app's signalling works.
package org.webrtc;

import java.util.List;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
        default void onConnectionChange(PeerConnectionState state) {}
    }

    public static class IceServer {
        public final List<String> urls; public final String username, password;

        IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls; private String username = "", password = "";

            Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private final Observer observer;
    private SessionDescription remote, local;
    private boolean closed;

    PeerConnection(Observer observer) { this.observer = observer; }

    public RtpSender addTrack(VideoTrack track, List<String> streamIds) { return new RtpSender(); }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        if (closed || description.type != SessionDescription.Type.OFFER) { sdp.onSetFailure("Expected an offer"); return; }
        remote = description; local = null;
        sdp.onSetSuccess();
    }

    /** The answer takes the offer's lines, answering its setup role and sending where the offer receives. */
    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        if (closed || remote == null) { sdp.onCreateFailure("No remote offer"); return; }
        StringBuilder answer = new StringBuilder();
        for (String line : remote.description.split("\r?\n")) {
            if (line.isEmpty()) continue;
            if (line.equals("a=setup:actpass") || line.equals("a=setup:passive")) line = "a=setup:active";
            else if (line.equals("a=recvonly")) line = "a=sendonly";
            answer.append(line).append("\r\n");
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
    }

    /** Setting the answer gathers one host candidate on this machine for the offer's first media section. */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        if (closed || remote == null) { sdp.onSetFailure("No remote offer"); return; }
        local = description;
        sdp.onSetSuccess();
        String mid = "0";
        for (String line : remote.description.split("\r?\n")) if (line.startsWith("a=mid:")) { mid = line.substring(6); break; }
        observer.onIceCandidate(new IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || remote == null) return false;
        if (local != null) observer.onConnectionChange(PeerConnectionState.CONNECTED);
        return true;
    }

    public void close() {
        if (closed) return;
        closed = true;
        observer.onConnectionChange(PeerConnectionState.CLOSED);
    }

    public void dispose() {}
}
