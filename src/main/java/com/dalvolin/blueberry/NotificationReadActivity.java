/*
 * Shows one stored notification, found by the "id" extra, with its title, text, time and optional
 * image. Opening the screen marks the row as read. The floating button deletes it, and a
 * review-request notification offers a jump to the product details screen.
 */
package com.dalvolin.blueberry;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalvolin.blueberry.models.Notification;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.RegularTextView;

public class NotificationReadActivity extends AppCompatActivity {

    private ImageView imageView;
    private BoldTextView title;
    private RegularTextView message, time;
    private Button ok, review;
    private RelativeLayout review_again;
    private long id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_read);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Local row id of the notification; it is used for the lookup, for marking the row read
        // and for the delete.
        id = getIntent().getExtras().getLong("id");

        Notification notification = new Select()
                .from(Notification.class)
                .where("id=?", id)
                .executeSingle();

        imageView = (ImageView)findViewById(R.id.image);
        title = (BoldTextView)findViewById(R.id.title);
        message = (RegularTextView)findViewById(R.id.message);
        time = (RegularTextView)findViewById(R.id.time);
        ok = (Button)findViewById(R.id.ok);
        review_again = (RelativeLayout)findViewById(R.id.review_again);
        review = (Button)findViewById(R.id.review);

        // Any title containing this phrase shows the review section; other notifications keep it
        // at its layout default.
        if (notification.getNotification_title().contains("New Review Requested")){
            review_again.setVisibility(View.VISIBLE);
        }

        // "no_image" marks a notification without a picture; any other value is handed to Glide as
        // the image source.
        if (!notification.getImage_path().equalsIgnoreCase("no_image")){
            Glide.with(this).load(notification.getImage_path()).into(imageView);
        }

        title.setText(notification.getNotification_title());
        message.setText(notification.getNotification_text());
        time.setText(notification.getNotification_time());

        review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationReadActivity.this, ProductDetailsActivity.class);
                intent.putExtra("product_name", "");
                intent.putExtra("brand_name", "");
                // For review requests the notification_id is passed as product_id; the other
                // product extras are sent as empty strings.
                intent.putExtra("product_id", notification.getNotification_id());
                intent.putExtra("product_size", "");
                intent.putExtra("product_unit", "");
                intent.putExtra("selling_price", "");
                intent.putExtra("product_image_url", "");
                startActivity(intent);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Runs on every creation of the screen, so the row is set to read=yes as soon as it is
        // shown, before any button is pressed.
        new Update(Notification.class)
                .set("read=?", "yes")
                .where("id=?", id)
                .execute();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the stored row and then closes the screen.
                new Delete()
                        .from(Notification.class)
                        .where("id=?", id)
                        .execute();

                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
