package com.dalvolin.blueberry.utilities;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Values handed from one screen to the next.
 */
public class GlobalData {

    /** The choices SelectItemActivity lists. */
    public static ArrayList<String> itemList = new ArrayList<>();
    /** Created by the splash screen and by LocationChooserActivity (a launcher entry of its own). */
    public static GPSTracker gpsTracker;

    public static String order_customer_id;
    public static String order_address_id;
    public static String order_date;
    public static String order_time;
    public static String order_payment_type;
    public static String order_transaction_id;

    /** The image ImageViewActivity shows. */
    public static String selected_image_url;
    /** The "brand" object of the last category listing. */
    public static JSONObject brandListObject;
}
