/*
 * Shows one product image from the "image" argument and opens it full screen on tap.
 */
package com.dalvolin.blueberry.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.dalvolin.blueberry.ImageViewActivity;
import com.dalvolin.blueberry.R;
import com.dalvolin.blueberry.utilities.GlobalData;

public class ProductImageView extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_image_view, container, false);

        final ImageView img_product_d_image = view.findViewById(R.id.img_product_d_image);

        // Requires arguments with an "image" entry; without arguments, getArguments() returns null
        // and this line throws.
        String image_url= getArguments().getString("image");
        Glide.with(getContext()).load(image_url).into(img_product_d_image);
        img_product_d_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ImageViewActivity.class);
                intent.putExtra("image_url",image_url);
                // The URL goes both into the intent extra and the shared GlobalData field before
                // ImageViewActivity starts.
                GlobalData.selected_image_url = image_url;
                startActivity(intent);
            }
        });

        return view;
    }
}
