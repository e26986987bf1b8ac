/*
 * Handles Firebase Cloud Messaging: each new registration token is stored in the "sirrus"
 * preferences, and incoming messages become high-priority alerts that open MainActivity at a
 * requested page. onMessageReceived merges the notification and data payloads and fills in
 * defaults. It then drops a message whose tag matches a request recorded in preferences within the
 * last 12 seconds, makes sure the alert channel exists, and posts the notification under an id
 * derived from the tag. Every step swallows its exceptions, so a malformed message simply shows
 * nothing.
 */
package com.example.sirrusgarson;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class FcmServisi extends FirebaseMessagingService {

    /**
     * Sound and vibration are configured only when a channel with this id is first created;
     * kanaliKur leaves an existing one unchanged.
     */
    private static final String KANAL_UYARI = "sirrus_uyari2";

    @Override
    public void onNewToken(String token) {
        try {
            SharedPreferences p = getSharedPreferences("sirrus", MODE_PRIVATE);
            // Stored under "fcm_token"; apply writes asynchronously.
            p.edit().putString("fcm_token", token).apply();
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> d = message.getData();
            RemoteMessage.Notification n = message.getNotification();
            // A message with neither a data nor a notification part is ignored, and a
            // notification-only message continues with an empty data map.
            if ((d == null || d.isEmpty()) && n == null) return;
            if (d == null) d = new HashMap<>();

            String baslik,govde;

            // Notification fields take precedence over the data keys "baslik" and "govde"; the
            // page and tag always come from the data map.
            if (n != null && n.getTitle() != null) {
                baslik = n.getTitle();
            } else {
                baslik = d.get("baslik");
            }

            if (n != null && n.getBody() != null) {
                govde = n.getBody();
            } else {
                govde = d.get("govde");
            }

            String sayfa = d.get("sayfa");
            String tag = d.get("tag");

            if (baslik == null || baslik.isEmpty()) baslik = "Sirrus";
            if (govde == null) govde = "";
            if (sayfa == null || sayfa.isEmpty()) sayfa = "iptal-onay.html";

            // Ayni talep son 12 sn icinde baska yoldan bildirildiyse tekrar gosterme
            SharedPreferences p = getSharedPreferences("sirrus", MODE_PRIVATE);
            // Compared against the preference keys son_ws_talep_id and son_ws_talep_ts. With
            // nothing stored, the empty id never equals a non-empty tag, so the message is shown.
            if (tag != null && !tag.isEmpty()) {
                String wsTalep = p.getString("son_ws_talep_id", "");
                long wsTs = p.getLong("son_ws_talep_ts", 0);
                if (tag.equals(wsTalep) && (System.currentTimeMillis() - wsTs) < 12000) return;
            }

            kanaliKur();

            // Messages sharing a tag share an id, so a later one replaces the earlier
            // notification, and all untagged messages share 6000. A numeric tag such as "42" is
            // used as the id directly; any other tag uses the absolute value of its hash.
            int bildirimId = 6000;
            if (tag != null && !tag.isEmpty()) {
                try {
                    bildirimId = Integer.parseInt(tag);
                } catch (Exception e) {
                    bildirimId = Math.abs(tag.hashCode());
                }
            }

            bildir(baslik, govde, sayfa, bildirimId);
        } catch (Exception ignored) {}
    }

    private void kanaliKur() {
        // Notification channels exist only from API 26 on; on older versions the builder's own
        // sound and priority take effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (nm.getNotificationChannel(KANAL_UYARI) != null) return;
            NotificationChannel uyari = new NotificationChannel(
                KANAL_UYARI, "İptal Onayları", NotificationManager.IMPORTANCE_HIGH);
            uyari.setDescription("İptal talep ve karar bildirimleri");
            uyari.enableVibration(true);
            // The array is an initial delay followed by alternating vibrate and pause times in
            // milliseconds: three 300 ms pulses separated by 150 ms gaps.
            uyari.setVibrationPattern(new long[]{0, 300, 150, 300, 150, 300});
            uyari.setSound(sesUri(),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            nm.createNotificationChannel(uyari);
        } catch (Exception ignored) {}
    }

    private Uri sesUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.garson);
    }

    private PendingIntent acilisIntent(String hedef) {
        Intent i = new Intent(this, MainActivity.class);
        // SINGLE_TOP delivers the intent to an existing top instance of MainActivity instead of
        // stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (hedef != null) i.putExtra("hedef", hedef);
        // Using the page's hash as the request code gives each page its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extra when the same page repeats.
        return PendingIntent.getActivity(this,
            hedef == null ? 0 : hedef.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void bildir(String baslik, String metin, String hedef, int id) {
        try {
            // BigTextStyle shows the full body when the notification is expanded; the explicit
            // sound and priority apply where no channel exists.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, KANAL_UYARI)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle(baslik)
                    .setContentText(metin)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(metin))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(sesUri())
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setContentIntent(acilisIntent(hedef));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }
}
