/*
 * Shows each complaint as a row with its date, subject and status, and opens
 * ComplaintConversationActivity for the tapped one. Each bind reads the list by index and its size
 * gives the row count, so the caller must notify the adapter after changing it. The tap sends the
 * subject, complaint id and subject id as extras and starts the screen from the context passed to
 * the constructor.
 */
package com.dalvolin.blueberry.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvolin.blueberry.ComplaintConversationActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.models.Complaint;
import com.dalvolin.blueberry.views.BoldTextView;
import com.dalvolin.blueberry.views.LightTextView;
import com.dalvolin.blueberry.views.RegularTextView;

import java.util.ArrayList;

public class ComplaintAdapter extends RecyclerView.Adapter<ComplaintAdapter.ComplaintViewHolder> {

    /**
     * Keeps the three typed text views of complaint_view so binding skips repeated lookups.
     */
    public class ComplaintViewHolder extends RecyclerView.ViewHolder {
        private LightTextView date;
        private BoldTextView subject;
        private RegularTextView status;

        ComplaintViewHolder(View view) {
            super(view);
            date = (LightTextView) view.findViewById(R.id.date);
            subject = (BoldTextView) view.findViewById(R.id.subject);
            status = (RegularTextView) view.findViewById(R.id.status);
        }
    }

    private ArrayList<Complaint> complaints;
    private Activity activity;
    private Context context;

    public ComplaintAdapter(Activity activity , Context context, ArrayList<Complaint> complaints) {
        this.activity = activity;
        this.context = context;
        this.complaints = complaints;
    }

    @Override
    public ComplaintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent without attaching, so the row gets layout parameters suited
        // to the RecyclerView.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.complaint_view, parent, false);
        return new ComplaintViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ComplaintViewHolder holder, int position) {
        // Final so the anonymous listener can read it; every bind installs a new listener tied to
        // the current complaint.
        final Complaint complaint = complaints.get(position);
        holder.date.setText(complaint.getDate());
        holder.subject.setText(complaint.getSubject());
        holder.status.setText(complaint.getStatus());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras "subject", "complaint_id" and "subject_id" are all the conversation
                // screen receives from this tap.
                Intent intent = new Intent(context, ComplaintConversationActivity.class);
                intent.putExtra("subject",complaint.getSubject());
                intent.putExtra("complaint_id",complaint.getId());
                intent.putExtra("subject_id",complaint.getSubject_id());
                context.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return complaints.size();
    }
}
