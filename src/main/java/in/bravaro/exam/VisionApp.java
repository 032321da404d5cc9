package in.bravaro.exam;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** Sets up Firebase push from the portal's firebase settings. */
final class VisionApp {
    private VisionApp() {}

    static synchronized void configure(Context context, JSONObject firebase) {
        if (firebase == null) return;
        Context app = context.getApplicationContext();
        // The default app is made once; the policy refresh calls this again with the same settings.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
            .setApiKey(firebase.optString("api_key")).setApplicationId(firebase.optString("app_id"))
            .setProjectId(firebase.optString("project_id")).setGcmSenderId(firebase.optString("sender_id")).build());
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> DeviceSync.registerPush(app, token));
    }
}
