/*
 * Renders a complaint's conversation as chat bubbles, each holding either text or a Base64-encoded
 * image. A reply's msg_status sets the bubble's side and colour: "sender" aligns it right with the
 * wider margin on the left, "receiver" aligns it left with the wider margin on the right. Queued
 * replies show a progress bar in place of their date. getImageBitmap decodes image content during
 * the bind and returns null rather than throwing.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.ComplaintReply;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;

public class ComplaintReplyAdapter extends RecyclerView.Adapter<ComplaintReplyAdapter.ComplaintReplyViewHolder> {

    private ArrayList<ComplaintReply> complaintReplies;
    private Activity activity;
    private Context context;

    public ComplaintReplyAdapter(ArrayList<ComplaintReply> replies, Activity activity, Context context) {
        this.complaintReplies = replies;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public ComplaintReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.complaint_reply_view, parent, false);
        return new ComplaintReplyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ComplaintReplyViewHolder holder, int position) {
        final ComplaintReply reply = complaintReplies.get(position);
        holder.message_sender.setText(reply.getSender());
        holder.message_date.setText(reply.getDate_added());

        // The type check ignores case; any other type, unknown ones included, is shown as text.
        if (reply.getMsg_type().equalsIgnoreCase("Image")) {
            // Decoded again on every bind; no bitmap is kept between binds.
            final Bitmap bitmap = getImageBitmap(reply.getMsg_content());

            holder.message_text.setVisibility(View.GONE);
            holder.message_image.setVisibility(View.VISIBLE);

            // A failed decode sets a null bitmap, which clears any image left from a recycled row.
            if (bitmap != null)
                holder.message_image.setImageBitmap(bitmap);
            else
                holder.message_image.setImageBitmap(null);

            holder.message_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });


        } else {
            // Each branch sets both visibilities, so a recycled holder never shows text and image
            // together.
            holder.message_text.setVisibility(View.VISIBLE);
            holder.message_image.setVisibility(View.GONE);
            holder.message_text.setText(reply.getMsg_content());
        }

        holder.message_sender.setText(reply.getSender());
        holder.message_date.setText(reply.getDate_added());

        // New params on every bind, so rules from an earlier reply don't carry over. A status
        // other than sender or receiver leaves no alignment rule, zero margins and the card's
        // previous colour.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (reply.getMsg_status().equalsIgnoreCase("sender")) {
            // setMargins takes raw pixels; 50 on the left and 10 on the right push the sender
            // bubble toward the right edge.
            params.setMargins(50, 0, 10, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.cardView.setCardBackgroundColor(Color.parseColor("#FAEBD7"));
        } else if (reply.getMsg_status().equalsIgnoreCase("receiver")) {
            params.setMargins(10, 0, 50, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.cardView.setCardBackgroundColor(Color.parseColor("#F5F5DC"));
        }


        // A queued reply shows a spinner in place of its date until it is rebound as not queued.
        if (reply.isQueued()) {
            holder.loader.setVisibility(View.VISIBLE);
            holder.message_date.setVisibility(View.GONE);
        } else {
            holder.loader.setVisibility(View.GONE);
            holder.message_date.setVisibility(View.VISIBLE);
        }

        // Applied last, after the branches above have set margins and alignment.
        holder.cardView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return complaintReplies.size();
    }

    /**
     * Base64.decode throws on malformed input, which the catch turns into null, along with any
     * other exception such as null content; BitmapFactory.decodeByteArray itself returns null when
     * the bytes are not a decodable image.
     */
    private Bitmap getImageBitmap(String content64) {
        try {
            byte[] imageBytes = Base64.decode(content64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {

        }
        return null;
    }
    /**
     * Looks up the views of complaint_reply_view once per holder; the card is what gets new layout
     * params and colour on each bind.
     */
    public class ComplaintReplyViewHolder extends RecyclerView.ViewHolder {

        private RegularTextView message_date;
        private RegularTextView message_text;
        private RegularTextView message_sender;
        private ImageView message_image;
        private CardView cardView;
        private ProgressBar loader;

        public ComplaintReplyViewHolder(View view) {
            super(view);
            message_image=(ImageView)view.findViewById(R.id.message_image);
            message_text = (RegularTextView) view.findViewById(R.id.message);
            message_date = (RegularTextView) view.findViewById(R.id.date);
            message_sender = (RegularTextView) view.findViewById(R.id.sender);
            loader = (ProgressBar) view.findViewById(R.id.loader);
            cardView = (CardView) view.findViewById(R.id.chat_message_card_view);
        }
    }
}
