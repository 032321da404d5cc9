/*
 * Polls the portal's device_updates action with the stored token, either as a periodic job or on
 * demand through check, and turns the reply into notifications. Both entry points share the busy
 * flag and one single-thread executor, so at most one poll runs at a time. Each poll may post an
 * app update notice and one notice per event key missing from the stored seen list, then stores
 * the full key list and the raw events. The done callback is posted to the main thread on every
 * path.
 */
package in.bravaro.exam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodic job that fetches portal events and notifies about the ones not seen before. */
public class NoticeJob extends JobService {
    /**
     * True while a poll is queued or running.
     */
    static final AtomicBoolean busy=new AtomicBoolean();
    /**
     * One thread, so queued polls run in order and never overlap.
     */
    static final ExecutorService worker=Executors.newSingleThreadExecutor();

    /**
     * Called before each notify; creating a channel whose id already exists leaves the user's
     * settings for it in place.
     */
    static void channels(Context c){
        NotificationManager m=c.getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel("vision_messages","Messages & institute updates",NotificationManager.IMPORTANCE_HIGH));
        m.createNotificationChannel(new NotificationChannel("viit_screen","Exam screen sharing",NotificationManager.IMPORTANCE_LOW));
    }
    static void schedule(Context c){
        JobScheduler s=c.getSystemService(JobScheduler.class);
        // Skips scheduling while the job id is already pending, so the running period is not
        // restarted.
        if(s.getPendingJob(238)!=null)return;
        s.schedule(new JobInfo.Builder(238,new ComponentName(c,NoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15*60*1000).setPersisted(true).build());
    }
    /**
     * On-demand poll with nothing to signal when it ends.
     */
    static void check(Context c){run(c.getApplicationContext(),()->{});}
    /**
     * Returns true because the work continues on the worker; jobFinished is later called with
     * false, so no retry is requested.
     */
    @Override public boolean onStartJob(JobParameters p){run(getApplicationContext(),()->jobFinished(p,false));return true;}
    private static void run(Context c,Runnable done){
        // If a poll is already active, this call is dropped and done runs at once on the caller's
        // thread.
        if(!busy.compareAndSet(false,true)){done.run();return;}
        worker.execute(()->{
            try{
                Vault v=new Vault(c);String token=v.token();if(token.isEmpty()){return;}
                JSONObject updateState=Net.mobile("device_updates",new JSONObject(),token,"",false);
                // If the stored token changed while the request was in flight, the reply is
                // discarded.
                if(!token.equals(v.token()))return;
                showUpdate(c,updateState.optJSONObject("student_release"));
                JSONArray e=updateState.getJSONArray("events");
                // An empty seen value means nothing has been recorded yet: the first poll stores
                // all keys without notifying, e.g. five existing events give no notices, and a
                // later poll with one new key gives one.
                Set<String> previous=new HashSet<>();String seen=v.get("seen");boolean complete=!seen.isEmpty();
                if(complete){JSONArray old=new JSONArray(seen);for(int i=0;i<old.length();i++)previous.add(old.getString(i));}
                JSONArray all=new JSONArray();
                for(int i=0;i<e.length();i++){
                    // A missing event_key throws and aborts the whole poll before seen is
                    // rewritten, so the next run starts from the old list.
                    JSONObject x=e.getJSONObject(i);String key=x.getString("event_key");all.put(key);
                    if(complete&&!previous.contains(key))show(c,key,x.optString("title"),x.optString("body"),x.optString("path"));
                }
                // seen is replaced by the current keys, so a key that drops out and later returns
                // is notified again.
                v.put("seen",all.toString());v.put("events",e.toString());
            }catch(SecurityException ignored){new Vault(c).put("login_revoked","1");}catch(Exception ignored){}
            finally{busy.set(false);new Handler(Looper.getMainLooper()).post(done);}
        });
    }
    /**
     * Shows a single update notice when the portal offers a newer version_code than the installed
     * one, e.g. installed 237 and offered 238 notifies once and records "238" so later polls stay
     * quiet. A null release counts as version 0, which cancels any update notice already shown.
     */
    static void showUpdate(Context c,JSONObject release){
        try{
            NotificationManager m=c.getSystemService(NotificationManager.class);
            int current=(int)c.getPackageManager().getPackageInfo(c.getPackageName(),0).getLongVersionCode();
            int available=release==null?0:release.optInt("version_code");Vault v=new Vault(c);
            if(available<=current){m.cancel(247001);return;}
            // The release path must form an allowed download URL under ROOT, and a version already
            // notified is skipped.
            if(!PortalPolicy.releaseUrl(Net.ROOT+release.optString("path"))||String.valueOf(available).equals(v.get("notified_release")))return;
            if(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
            if(!m.areNotificationsEnabled())return;
            channels(c);
            PendingIntent p=PendingIntent.getActivity(c,247001,new Intent(c,MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            m.notify(247001,new Notification.Builder(c,"vision_messages")
                    .setSmallIcon(R.drawable.ic_notice)
                    .setContentTitle("Update your app")
                    .setContentText("Northbrook Student App update "+available+" is available.")
                    .setContentIntent(p).setAutoCancel(true).setOnlyAlertOnce(true).build());
            // The version is recorded only after notify succeeds, so a failure above lets the next
            // poll try again.
            v.put("notified_release",String.valueOf(available));
        }catch(Exception ignored){}
    }
    static void show(Context c,String key,String title,String body,String path){
        if(key==null)return;
        if(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
        channels(c);
        // A chat path matching the room pattern is kept; otherwise a key like "notice:42" opens
        // student/notifications.php?notice=42, and any other key opens the plain notifications
        // page.
        String target=(path!=null&&path.matches("mobile-v238/chat\\.php\\?room=[0-9]+"))?path:
                (key.matches("notice:[0-9]+")?"student/notifications.php?notice="+key.substring(7):"student/notifications.php");
        // The per-key request code and action make each event its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite another notice's target extra.
        PendingIntent p=PendingIntent.getActivity(c,key.hashCode()&0x7fffffff,
                new Intent(c,MainActivity.class).putExtra("vision_path",target).setAction("viit.notice."+key)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b=new Notification.Builder(c,"vision_messages")
                .setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(title==null?"Northbrook Academy":title)
                .setContentText(body==null?"New institute update":body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(p).setAutoCancel(false).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE);
        // ReadNotices gets an owner string built from the stored student_id before it is handed
        // the notification.
        ReadNotices.owner(c,"student:"+new Vault(c).get("student_id"));
        ReadNotices.post(c,key,b);
    }
    /**
     * Returning true asks the system to reschedule; the task already on the worker is not
     * interrupted.
     */
    @Override public boolean onStopJob(JobParameters p){return true;}
}
