/*
 * Shows notifications as rows with a title, text, time, an optional picture loaded by Glide and a
 * read marker. Each bind sets or clears both images, so a recycled row carries nothing over from
 * the notification it showed before. Tapping a row opens NotificationReadActivity with that
 * notification's id.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.NotificationReadActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Notification;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.LightTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    Activity activity;
    Context context;
    List<Notification> notifications;

    public NotificationAdapter(Activity activity, Context context, List<Notification> notifications) {
        this.activity = activity;
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_view, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        // Final so the click listener below uses this row's notification id.
        final Notification notification = notifications.get(position);

        holder.title.setText(notification.getNotification_title());
        holder.notification_text.setText(notification.getNotification_text());
        holder.time.setText(notification.getNotification_time());

        // "no_image", in any letter case, means there is no picture, and the row's image is
        // cleared. A null image path throws here.
        if(!notification.getImage_path().equalsIgnoreCase("no_image")){
            Glide.with(context).load(notification.getImage_path()).into(holder.image);
        } else {
            // Clearing cancels any pending load into this view and removes the old picture, which
            // a recycled holder would otherwise still show.
            Glide.with(context).clear(holder.image);
        }
        // The read flag is matched case-insensitively against "yes". For any other value the
        // indicator is cleared.
        if(notification.getRead().equalsIgnoreCase("yes")){

            holder.read_indicator.setImageResource(R.drawable.message_read);
        } else {
            // A null drawable removes the marker, so an unread row does not keep one left from an
            // earlier bind.
            holder.read_indicator.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start new activity
                Intent i = new Intent(context,NotificationReadActivity.class);
                // Only the id is passed as an extra.
                i.putExtra("id",notification.getId());

                context.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        BoldTextView title;
        ImageView icon;
        RegularTextView time;
        LightTextView notification_text;
        private ImageView image;
        private ImageView read_indicator;


        /**
         * Each cast must match the widget type in notification_view, or creating the holder throws
         * ClassCastException.
         */
        public NotificationViewHolder(View itemView) {
            super(itemView);

            title = (BoldTextView) itemView.findViewById(R.id.title);
            time = (RegularTextView) itemView.findViewById(R.id.notification_time);
            notification_text = (LightTextView) itemView.findViewById(R.id.notification_text);
            image = (ImageView) itemView.findViewById(R.id.image);
            read_indicator = (ImageView)itemView.findViewById(R.id.read_indicator);

        }
    }
}
