/*
 * Captures the device screen through a MediaProjection and streams it over WebRTC to viewer peers,
 * with signalling relayed through Net.request. onStartCommand posts the ongoing notification. A
 * single-thread scheduled executor then builds the capture pipeline, calls "start" to obtain a
 * publisher id and ICE config, and polls every three seconds. Each poll reports per-peer message
 * cursors, applies offers and candidates, drops peers the server no longer lists and updates the
 * static status text. Peer and WebRTC work runs on that one thread, and onDestroy sets closing and
 * queues teardown on it.
 */
package in.bravaro.exam;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class ScreenService extends Service {
    /**
     * These are static and volatile so other components can read them; running also blocks a
     * second start.
     */
    public static volatile boolean running = false;
    public static volatile String status = "Screen sharing stopped";
    /**
     * Read and written only inside the synchronized initialize, so the library is initialised once
     * per process.
     */
    private static boolean initialized = false;

    interface Task { void run() throws Exception; }

    /**
     * The single thread serialises every access to peers and the WebRTC objects, which is why
     * peers can be a plain HashMap.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Peer> peers = new HashMap<>();
    private EglBase egl;
    private PeerConnectionFactory factory;
    private VideoSource source;
    private VideoTrack track;
    private SurfaceTextureHelper texture;
    /**
     * Volatile because onDestroy reads capturer and closing on the main thread while the io thread
     * writes them.
     */
    private volatile ScreenCapturerAndroid capturer;
    private String cookie, csrf, publisher;
    private JSONObject config;
    private int attempt, failures;
    private long deadline;
    private volatile boolean closing;

    /**
     * One Peer per viewer id. Candidates that arrive before the remote offer is applied wait in
     * pendingIce, and cursor holds the id of the last message consumed, which poll sends back.
     */
    private class Peer implements PeerConnection.Observer { final String id; final PeerConnection pc; final List<IceCandidate> pendingIce = new ArrayList<>(); boolean remoteReady; volatile boolean connected; boolean closed; long cursor;
        Peer(String id) throws Exception { this.id = id;
            // rtcConfig reads config, so peers can only be created after the start response has
            // been stored.
            pc = factory.createPeerConnection(rtcConfig(), this); if (pc == null) throw new Exception("Peer unavailable");
            RtpSender sender = pc.addTrack(track, Collections.singletonList("VIITScreen"));
            RtpParameters parameters = sender.getParameters();
            // Each encoding is capped at 650000 bps.
            for (RtpParameters.Encoding e : parameters.encodings) e.maxBitrateBps = 650000;
            sender.setParameters(parameters);
        }
        /**
         * The chain is: set the remote offer, then on the io thread flag remoteReady and flush
         * buffered candidates, create an answer, set it locally, and send it. Every step rechecks
         * closed because WebRTC callbacks arrive later and the peer may have been replaced.
         */
        void offer(String sdp) { pc.setRemoteDescription(new SdpAdapter() { @Override public void onSetSuccess() { queue(() -> { if (closed) return; remoteReady = true; for (IceCandidate c : pendingIce) pc.addIceCandidate(c); pendingIce.clear();
                pc.createAnswer(new SdpAdapter() { @Override public void onCreateSuccess(SessionDescription answer) { queue(() -> { if (closed) return; pc.setLocalDescription(new SdpAdapter(){@Override public void onSetSuccess(){queue(() -> { if (!closed) send(new JSONObject().put("description", new JSONObject().put("type","answer").put("sdp", answer.description)));});}}, answer);});}}, new MediaConstraints());
            });}}, new SessionDescription(SessionDescription.Type.OFFER, sdp)); }
        /**
         * A missing sdpMid becomes null and a missing line index becomes 0.
         */
        void ice(JSONObject c) { IceCandidate cand = new IceCandidate(c.isNull("sdpMid") ? null : c.optString("sdpMid"), c.optInt("sdpMLineIndex", 0), c.optString("candidate"));
            if (remoteReady) pc.addIceCandidate(cand); else pendingIce.add(cand); }
        /**
         * Each message carries a fresh random id with dashes removed, and its payload travels as a
         * JSON string.
         */
        void send(JSONObject m) throws Exception { call("send", new JSONObject().put("peer", id).put("message_id", UUID.randomUUID().toString().replace("-", "")).put("payload", m.toString())); }
        void close() { closed=true; pc.close(); pc.dispose(); }
        @Override public void onIceCandidate(IceCandidate c) { queue(() -> { if (!closed) send(new JSONObject().put("candidate", new JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))); }); }
        /**
         * Any state other than CONNECTED clears the flag.
         */
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) { connected = s == PeerConnection.PeerConnectionState.CONNECTED; }
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {} @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {} @Override public void onIceConnectionReceivingChange(boolean b) {} @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {} @Override public void onIceCandidatesRemoved(IceCandidate[] a) {} @Override public void onAddStream(MediaStream s) {} @Override public void onRemoveStream(MediaStream s) {} @Override public void onDataChannel(DataChannel d) {} @Override public void onRenegotiationNeeded() {}
    }
    /**
     * Every callback is a no-op, so a failed create or set step leaves the peer waiting with no
     * answer sent.
     */
    private static class SdpAdapter implements SdpObserver { @Override public void onCreateSuccess(SessionDescription s) {} @Override public void onSetSuccess() {} @Override public void onCreateFailure(String s) {} @Override public void onSetFailure(String s) {} }
    private static synchronized void initialize(Context c){ if(!initialized){PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(c).createInitializationOptions());initialized=true;}}

    @Override public int onStartCommand(Intent i, int f, int s) {
        // A null intent (a system restart) or the "stop" action ends the service.
        if (i == null || "stop".equals(i.getAction())) { stopSelf(); return START_NOT_STICKY; }
        if (running) return START_NOT_STICKY;
        NoticeJob.channels(this);
        // The notification's Stop action sends the "stop" intent back to this service.
        PendingIntent stop = PendingIntent.getService(this, 0, new Intent(this, ScreenService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "viit_screen").setSmallIcon(R.drawable.ic_notice)
            .setContentTitle("VIIT exam screen sharing").setContentText("Admin can view your screen. Tap Stop to end sharing.")
            .setOngoing(true).addAction(new Notification.Action.Builder(null, "Stop sharing", stop).build()).build();
        // Foreground status with the media-projection type must be in place before capture; if it
        // fails, the service stops.
        try { startForeground(236, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION); } catch (Exception e) { status = "Screen sharing permission unavailable."; stopSelf(); return START_NOT_STICKY; }
        cookie = i.getStringExtra("cookie"); csrf = i.getStringExtra("csrf"); attempt = i.getIntExtra("attempt", 0);
        // The deadline is at least one second away: seconds=90 gives now plus 90000 ms, and
        // seconds=0 gives 1000 ms.
        deadline = SystemClock.elapsedRealtime() + Math.max(1, i.getIntExtra("seconds",60)) * 1000L;
        Intent cap = Build.VERSION.SDK_INT >= 33 ? i.getParcelableExtra("capture", Intent.class) : i.getParcelableExtra("capture");
        running = true; status = "Starting mobile screen sharing…";
        io.execute(() -> {
            // Missing credentials or capture data abort setup through the catch below.
            try { if (closing) return; if (attempt < 1 || csrf == null || cookie == null || cap == null) throw new SecurityException("Open a running exam first.");
                initialize(this); egl = EglBase.create();
                factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext())).createPeerConnectionFactory();
                source = factory.createVideoSource(true); texture = SurfaceTextureHelper.create("VIITScreenCapture", egl.getEglBaseContext());
                // If the system ends the projection, the service stops.
                capturer = new ScreenCapturerAndroid(cap, new MediaProjection.Callback(){@Override public void onStop(){stopSelf();}});
                // closing is rechecked between setup steps, so a destroy during setup halts it.
                if (closing) return; capturer.initialize(texture, getApplicationContext(), source.getCapturerObserver());
                DisplayMetrics metrics = new DisplayMetrics(); ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
                // Longer side capped at 960 px; dimensions kept even.
                float scale = Math.min(1f, 960f / Math.max(metrics.widthPixels, metrics.heightPixels));
                // For example, 1080x2400 gives scale 0.4, so 432x960, captured at 8 fps.
                int w=Math.max(2,((int)(metrics.widthPixels*scale))/2*2), h=Math.max(2,((int)(metrics.heightPixels*scale))/2*2);
                if (closing) return; capturer.startCapture(w,h,8); track = factory.createVideoTrack("VIITScreen",source);
                JSONObject started=call("start",new JSONObject());
                // The exam may already be over, in which case nothing is published.
                if (started.optBoolean("ended")) { status="Exam ended; sharing stopped."; stopSelf(); return; }
                publisher=started.getString("publisher"); config=started.getJSONObject("config"); status="Mobile screen sharing on · Waiting for Admin";
                // The first poll runs at once, then three seconds after each one finishes.
                io.scheduleWithFixedDelay(this::poll,0,3,TimeUnit.SECONDS);
            } catch (Exception e) { status="Sharing stopped. Keep app open, sign in and retry."; stopSelf(); }
        }); return START_NOT_STICKY;
    }
    /**
     * Each call carries the CSRF token, attempt id and action, plus the publisher once "start" has
     * returned it, so "start" itself goes without one.
     */
    private JSONObject call(String action, JSONObject body) throws Exception { body.put("_csrf_token", csrf).put("attempt_id", attempt).put("action", action); if(publisher!=null)body.put("publisher",publisher); return Net.request(Net.API, cookie, body); }
    /**
     * Past the deadline the service stops. Otherwise cursors are sent as a JSON string, and a
     * successful response resets the failure count.
     */
    private void poll() { if(closing)return; if(SystemClock.elapsedRealtime()>=deadline){status="Exam time ended; sharing stopped.";stopSelf();return;} try { JSONObject cursors=new JSONObject();for(Map.Entry<String,Peer> e:peers.entrySet())cursors.put(e.getKey(),e.getValue().cursor); JSONObject r=call("poll",new JSONObject().put("cursors",cursors.toString()));if(closing)return;failures=0;
        if(r.optBoolean("ended")){status="Exam ended; screen sharing stopped.";stopSelf();return;}
        // An offer creates a new Peer when none exists or the current one already holds a remote
        // description, closing and replacing it. A candidate before any offer creates the peer so
        // it is buffered. The cursor advances to each message id.
        JSONArray arr=r.getJSONArray("peers"); Set<String>listed=new HashSet<>(); for(int i=0;i<arr.length();i++){JSONObject p=arr.getJSONObject(i);String id=p.getString("id");listed.add(id);Peer peer=peers.get(id);JSONArray msgs=p.getJSONArray("messages");for(int j=0;j<msgs.length();j++){JSONObject m=msgs.getJSONObject(j);JSONObject msg=new JSONObject(m.getString("payload"));if(msg.has("description")){ if(peer==null||peer.remoteReady){ if(peer!=null)peer.close();peer=new Peer(id);peers.put(id,peer);} peer.offer(msg.getJSONObject("description").getString("sdp"));} else if(msg.has("candidate")){ if(peer==null){peer=new Peer(id);peers.put(id,peer);} peer.ice(msg.getJSONObject("candidate"));}if(peer!=null)peer.cursor=m.getLong("id"); }}
        // Peers the server no longer lists are removed and closed.
        for(String id:new ArrayList<>(peers.keySet()))if(!listed.contains(id))peers.remove(id).close();
        boolean on=false; for(Peer p:peers.values())on|=p.connected; status=on?"Mobile screen LIVE · Admin viewing":"Mobile screen sharing on · Waiting for Admin";
    } catch(SecurityException e){status="Login expired; sharing stopped.";stopSelf();} catch(Exception e){if(closing)return;status="Screen connection interrupted; retrying…";if(++failures>=4)stopSelf();} }
    /**
     * urls may be one string or an array; missing credentials become "".
     */
    private PeerConnection.RTCConfiguration rtcConfig() throws Exception { List<PeerConnection.IceServer> servers=new ArrayList<>(); JSONArray arr=config.getJSONArray("iceServers"); for(int i=0;i<arr.length();i++){JSONObject s=arr.getJSONObject(i);Object u=s.get("urls");List<String>urls=new ArrayList<>();if(u instanceof JSONArray){JSONArray a=(JSONArray)u;for(int j=0;j<a.length();j++)urls.add(a.getString(j));}else urls.add((String)u);servers.add(PeerConnection.IceServer.builder(urls).setUsername(s.optString("username")).setPassword(s.optString("credential")).createIceServer());}
        // The "relay" policy restricts candidates to relay servers.
        PeerConnection.RTCConfiguration c=new PeerConnection.RTCConfiguration(servers); c.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN; if("relay".equals(config.optString("iceTransportPolicy")))c.iceTransportsType=PeerConnection.IceTransportsType.RELAY; return c; }
    /**
     * Tasks are dropped once closing. A task error only updates status, and submissions after
     * shutdown are swallowed.
     */
    private void queue(Task task) { if(closing)return; try { io.execute(() -> { if(closing)return; try { task.run(); } catch (Exception ignored) { status="Live signal interrupted. Share again to retry."; } }); } catch(RejectedExecutionException ignored) {} }
    @Override public IBinder onBind(Intent i) { return null; }
    /**
     * The projection stops at once on the calling thread. Status is kept if it already says
     * stopped, expired or unavailable. Teardown is queued before shutdown, so it still runs while
     * the periodic poll is cancelled, and it sends "stop" only if publishing had started.
     */
    @Override public void onDestroy() { closing=true; running=false; try { if(capturer!=null&&capturer.getMediaProjection()!=null)capturer.getMediaProjection().stop(); } catch(Exception ignored) {} if(!status.contains("stopped") && !status.contains("expired") && !status.contains("unavailable")) status="Screen sharing stopped. Tap Share Screen to restart."; io.execute(() -> { for(Peer p:peers.values())p.close(); peers.clear(); try{if(capturer!=null){capturer.stopCapture();capturer.dispose();}}catch(Exception ignored){} if(track!=null)track.dispose(); if(source!=null)source.dispose(); if(texture!=null)texture.dispose(); if(factory!=null)factory.dispose(); if(egl!=null)egl.release(); try{if(publisher!=null)call("stop",new JSONObject());}catch(Exception ignored){} cookie=null; csrf=null; }); io.shutdown(); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
}
