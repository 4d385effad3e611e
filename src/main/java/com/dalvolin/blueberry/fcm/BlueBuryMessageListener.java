/*
 * Handles incoming push data messages. It reads the notification id, title, text and time from the
 * data map, posts a system notification that opens the splash screen when tapped, and then stores
 * a local copy through the Notification model. The payload id serves as both the PendingIntent
 * request code and the NotificationManager id, so a repeated id replaces the earlier notification.
 * sendImageNotification builds the same notification with a big-picture style added.
 */
package com.dalvolin.blueberry.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.SplashScreenActivity;
import com.dalvolin.blueberry.models.Notification;

import java.util.Map;

public class BlueBuryMessageListener extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String from = remoteMessage.getFrom();

        // Values come from the data payload; a missing key yields null.
        Map<String, String> data = remoteMessage.getData();
        String noti_id = data.get("notification_id");
        String noti_title = data.get("notification_title");
        String noti_text = data.get("notification_text");
        String noti_time = data.get("notification_time");
        // Saved records always get "no_image" as their image value.
        String noti_image = "no_image";

        // notification_id must be a decimal integer string. Integer.parseInt throws
        // NumberFormatException on null or non-numeric text, and that ends the handler before
        // saveNotification runs, so the local copy is only saved after the notification was
        // posted.
        sendNotification(Integer.parseInt(noti_id), noti_title, noti_text);
        saveNotification(noti_id, noti_title, noti_text, noti_time, noti_image);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void sendNotification(int id, String noti_title, String noti_text) {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens the splash screen, and FLAG_ACTIVITY_CLEAR_TOP clears activities above an
        // existing instance of it. The notification id as request code gives each notification its
        // own pending intent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Builds against the notification channel with this id; the same id is used by both
        // builders in this class.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.sidereal.bluebury.ANDROID");
        notificationBuilder.setSmallIcon(R.drawable.blueburylogo);
        notificationBuilder.setContentTitle(noti_title);
        notificationBuilder.setTicker(noti_text);
        notificationBuilder.setContentText(noti_text);
        // Auto-cancel removes the notification once the user taps it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSound);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already showing replaces that notification instead of adding
        // a second one.
        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Same steps as sendNotification, except that a BigPictureStyle makes the expanded
     * notification show the given bitmap.
     */
    private void sendImageNotification(int id, String noti_title, String noti_text, Bitmap bitmap) {
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.sidereal.bluebury.ANDROID");
        notificationBuilder.setSmallIcon(R.drawable.blueburylogo);
        notificationBuilder.setContentTitle(noti_title);
        notificationBuilder.setTicker(noti_text);
        notificationBuilder.setContentText(noti_text);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSound);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notificationBuilder.build());
    }

    public void saveNotification(String noti_id, String noti_title, String noti_text, String noti_time, String noti_image) {

        // Stores the five payload fields plus a sixth value, "no", in the Notification model.
        Notification notification = new Notification(noti_id, noti_title, noti_text, noti_time, noti_image,"no");
        // Persists the record through the model's own save method.
        notification.save();

        // Fields are concatenated with no separator, so the log line runs them together.
        Log.d("Notifications: ", noti_id + noti_title + noti_text + noti_time);

    }

}
