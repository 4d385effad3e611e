/*
 * Profile screen: shows the stored customer's name and contact details, and sends taps to the
 * address, account, enquiry and city-chooser screens. setData runs in onResume, so the text is
 * reread from the first Customer row each time the fragment becomes visible. Logout asks for
 * confirmation, deletes every Customer row and recreates the host activity, so its screens are
 * rebuilt with no stored customer.
 */
package com.dalvolin.blueberry.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.dalvolin.blueberry.EnquiryActivity;
import com.dalvolin.blueberry.ManageAccount;
import com.dalvolin.blueberry.ManageAddress;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.ShoppingLocationChooserActivity;
import com.dalvolin.blueberry.models.Customer;

import java.util.List;

public class ProfileFragment extends Fragment {

    private LinearLayout manage_address, manage_account, helpContact, log_out, changeCityView;
    private TextView email_id, user_name;

    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        manage_address = (LinearLayout) view.findViewById(R.id.manage_address);
        changeCityView = (LinearLayout) view.findViewById(R.id.changeCityView);
        manage_account = (LinearLayout) view.findViewById(R.id.manage_account);
        helpContact = (LinearLayout) view.findViewById(R.id.helpContact);
        log_out = (LinearLayout) view.findViewById(R.id.log_out);
        email_id = (TextView) view.findViewById(R.id.email_id);
        user_name = (TextView) view.findViewById(R.id.user_name);

        manage_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ManageAddress.class));
            }
        });

        manage_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ManageAccount.class));
            }
        });

        helpContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), EnquiryActivity.class));
            }
        });

        changeCityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ShoppingLocationChooserActivity.class));
                // The host activity finishes after starting the chooser, so Back from the chooser
                // does not return to it.
                getActivity().finish();
            }
        });

        log_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Confirm");
                builder.setMessage("Are you sure to logout?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes every Customer row. After this, the product list's loadData
                        // sends an empty customer_id.
                        new Delete().from(Customer.class).execute();
                        // Recreating rebuilds the activity and its fragments, which then read the
                        // now empty Customer table.
                        getActivity().recreate();
                    }
                });
                // The No button only closes the dialog.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
                builder.create().show();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    /**
     * Name text is title, first and last name joined by spaces, and the contact text is
     * "email/mobile". With no Customer row, get(0) throws, the exception is swallowed, and both
     * views keep their layout text.
     */
    private void setData() {
        try {
            List<Customer> customers = new Select().from(Customer.class).execute();
            Customer customer = customers.get(0);
            user_name.setText(customer.getTitle() + " " + customer.getFirst_name() + " " + customer.getLast_name());
            email_id.setText(customer.getEmail() + "/" + customer.getMobile());
        } catch (Exception ignored) {

        }
    }
}
