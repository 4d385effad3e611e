/*
 * Shows the cart rows stored for the current "instance" value, keeps a subtotal, and places the
 * order. loadData fills arrayList from the local CartProduct table, and the adapter displays that
 * same list. makeTotal re-reads the table to set the subtotal and show or hide the continue
 * button; the adapter calls it back after each item change, and the screen closes once the list is
 * empty. Continuing first requires a Customer row (otherwise a login dialog starts LoginScreen
 * with request code 100, and onActivityResult repeats the check), then compares the subtotal with
 * the stored minimum before apiCartOrder posts the items and opens CheckOutScreen. The swipe and
 * gap-painting helpers use recyclerView, so they need it assigned first.
 */
package com.dalvolin.blueberry;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dalvolin.blueberry.adapters.CartItemAdapter;
import com.dalvolin.blueberry.models.CartProduct;
import com.dalvolin.blueberry.models.Customer;
import com.dalvolin.blueberry.utilities.Constants;
import com.dalvolin.blueberry.utilities.GlobalMethods;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartScreen extends AppCompatActivity {
    private RecyclerView recyclerView;
    private CartItemAdapter mAdapter;
    /**
     * Refilled in place by loadData (clear then addAll) rather than reassigned, so it stays the
     * same List object that onCreate handed to the adapter.
     */
    private List<CartProduct> arrayList = new ArrayList<>();
    private TextView txtTotal, continue_button,nothingInCart;
    /**
     * Last subtotal computed by makeTotal; both continue paths call makeTotal immediately before
     * comparing this with the minimum order.
     */
    private float cart_amount;
    /**
     * Set by isLoggedIn from the first Customer row; apiCartOrder reads the id from its own query
     * instead.
     */
    private String customer_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_screen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // Must be looked up before loadData, which sets this view's visibility.
        nothingInCart = findViewById(R.id.nothingInCart);
        // Runs before the adapter is built, because the adapter receives the list that loadData()
        // fills.
        loadData();

        continue_button = findViewById(R.id.continue_button);

        txtTotal = findViewById(R.id.txt_cart_total);
        recyclerView = findViewById(R.id.recyclerview_cart);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CartItemAdapter(CartScreen.this, arrayList);
        recyclerView.setAdapter(mAdapter);
        // Needs continue_button and txtTotal, so it runs only after both are found.
        makeTotal();

        mAdapter.SetOnItemClick(new CartItemAdapter.SetOnItemClickListner() {
            @Override
            public void onTotalUpdate() {
                makeTotal();
                // The adapter reports every change here; when the last item goes, the screen
                // closes instead of showing an empty cart.
                if (arrayList.size() == 0) {
                    finish();
                }
            }
        });
    }

    /**
     * Loads the CartProduct rows whose instance column matches
     * GlobalMethods.getResponse("instance"). If the query throws, the list keeps its previous
     * contents, and the empty-state view reflects whatever remains.
     */
    private void loadData() {
        try {
            List<CartProduct> rows = new Select()
                    .from(CartProduct.class)
                    .where("instance=?",GlobalMethods.getResponse("instance"))
                    .execute();
            arrayList.clear();
            arrayList.addAll(rows);
        }catch (Exception ignored){}

        if(arrayList.isEmpty()){
            nothingInCart.setVisibility(View.VISIBLE);
        }else{
            nothingInCart.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
        // Safe to use mAdapter because onCreate, which builds it, always precedes onResume.
        mAdapter.notifyDataSetChanged();
        makeTotal();
    }

    /**
     * Attaches a left-only swipe handler; SimpleCallback(0, LEFT) allows no drag direction. A
     * swipe deletes the row from the table and the list. While a row slides, the strip it uncovers
     * is painted grey with a delete icon.
     */
    private void setUpItemTouchHelper() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            // Drawables are loaded lazily on the first onChildDraw and reused on every later
            // frame.
            boolean initiated;

            private void init() {
                background = new ColorDrawable(getResources().getColor(R.color.light_grey));
                xMark = ContextCompat.getDrawable(CartScreen.this, R.drawable.ic_delete_cart_item);
                xMarkMargin = (int) CartScreen.this.getResources().getDimension(R.dimen.activity_horizontal_margin);
                initiated = true;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            // no drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // This one position indexes both arrayList and the product whose stored rows are
                // deleted.
                int swipedPosition = viewHolder.getAdapterPosition();
                try {
                    // The table is changed before the list because makeTotal re-reads the table.
                    // Deleting by product_id and instance removes every stored row for that
                    // product in this instance.
                    new Delete().from(CartProduct.class).where("product_id=? AND instance=?",arrayList.get(swipedPosition).getProduct_id(),GlobalMethods.getResponse("instance")).execute();

                    arrayList.remove(swipedPosition);
                    mAdapter.notifyItemRemoved(swipedPosition);
                    makeTotal();
                }catch (Exception ignored){}


            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // not sure why, but this method get's called for viewholder that are already swiped away
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    // not interested in those
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                // The bounds above run from right + dX to right. A left swipe has a negative dX,
                // so with right 1080 and dX -300 the grey strip covers x 780 to 1080.
                background.draw(c);

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                // The icon sits xMarkMargin in from the right edge and is centred vertically. For
                // a row 200 high and an icon 48 high, its top is the row top + 76.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // The default implementation applies dX to the item view, which slides it over the
                // strip painted above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * While the item animator runs after a removal, this decoration paints white the gap between
     * rows sliding down and rows sliding up. It draws in onDraw, which runs before the children
     * are drawn.
     */
    private void setUpAnimationDecoratorHelper() {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {


            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.WHITE);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    // A negative translationY means the view is still above its final slot and
                    // moving down; a positive one means it is moving up.
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        // Scanning in layout order, this keeps the last down-moving child and only
                        // the first up-moving one, the two that border the gap.
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // Example: a down view with bottom 400 and translation -100 gives top 300, and
                    // an up view with top 500 and translation 150 gives bottom 650, so the strip
                    // 300–650 is painted. With no translating child, top and bottom stay 0 and
                    // nothing visible is drawn.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * First toggles the continue button; if that step throws, the method returns before computing
     * a total. The subtotal is summed from the table rather than from arrayList, multiplying each
     * row's quantity by its price (both parsed from strings). A row that fails to parse stops the
     * loop and leaves the previous cart_amount and text in place.
     */
    public void makeTotal() {
        float total = 0;
        try {
            // Every makeTotal call therefore also refreshes the whole list.
            mAdapter.notifyDataSetChanged();
            if (arrayList.isEmpty()) {
                continue_button.setVisibility(View.GONE);
            } else {
                continue_button.setVisibility(View.VISIBLE);

                continue_button.setText("Continue");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        List<CartProduct> list;
        try {
            list = new Select()
                    .from(CartProduct.class)
                    .where("instance=?",GlobalMethods.getResponse("instance"))
                    .execute();

            for (int i = 0; i < list.size(); i++) {
                double qty = Double.parseDouble(list.get(i).getProduct_qty());
                double price = Double.parseDouble(list.get(i).getProduct_price());

                // The double product is narrowed to float by the compound assignment. Example: qty
                // "2" and price "1.5" add 3.0.
                total += (qty * price);
            }
            cart_amount = total;
            String currency = getResources().getString(R.string.KD);
            // DecimalFormat always gives two decimals and rounds half-even by default, so 3
            // becomes " 3.00", including the pattern's leading space.
            DecimalFormat formatter = new DecimalFormat(" 0.00");
            txtTotal.setText(Html.fromHtml("Subtotal " + "<b>" + currency + " " + formatter.format(total) + "</b>"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks in this order: login, non-empty cart, fresh subtotal, minimum order. The minimum is a
     * string in shared preferences; if it is missing or unparsable, the exception is caught and
     * nothing happens. Only a strictly larger minimum blocks: with a minimum of 10, a total of 8.5
     * shows the toast, and a total of exactly 10 places the order.
     */
    public void onContinueClick(View v) {
        if (isLoggedIn()) {
            try {
                if (!arrayList.isEmpty()) {
                    makeTotal();
                    float min_order = Float.parseFloat(GlobalMethods.getFromSharedPreferences(this, "minimum_order_amount"));
                    if (min_order > cart_amount) {
                        GlobalMethods.showToast(this, "Oops!\n\nThe minimum order is Rs. " + GlobalMethods.getFromSharedPreferences(this, "minimum_order_amount") + " please add more items to continue");
                    } else {
                        apiCartOrder();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Request code 100 is the one onActivityResult checks before retrying the order.
            showLoginPopup(100);
        }
    }

    /**
     * Logged in means at least one Customer row exists. On an empty table, get(0) throws, the
     * exception is caught, and the result is false. As a side effect, a true result stores the
     * first row's id in customer_id.
     */
    private boolean isLoggedIn(){
        try {
            Customer customer = (Customer) new Select()
                    .from(Customer.class)
                    .execute().get(0);
            if (customer != null) {
                customer_id = customer.getCustomer_id();
                return true;
            }
        }catch (Exception ignored){}
        
        return false;
    }

    /**
     * Both buttons start LoginScreen with the caller's request code and then dismiss the dialog.
     * The close view only dismisses it.
     */
    public void showLoginPopup(final int id) {
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_checkout_login, null);
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(mView);
        final AlertDialog alertDialog = mBuilder.create();

        String msg = "Login to your account or Sign Up for a new account.";
        TextView message = mView.findViewById(R.id.message);
        message.setText(msg);

        View closeButton = mView.findViewById(R.id.view_checkout_login_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        final TextView login = mView.findViewById(R.id.btn_checkout_login_login);
        final TextView signup = mView.findViewById(R.id.btn_checkout_login_signup);
        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CartScreen.this, LoginScreen.class);
                startActivityForResult(intent, id);
                alertDialog.dismiss();
            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CartScreen.this, LoginScreen.class);
                startActivityForResult(intent, id);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Sends {"mod":"CART_ORDER","data_arr":{customer_id, order_source, cartItemArr}} to API_DOMAIN
     * + "order-place". Volley's JsonObjectRequest uses POST when given a body. Both callers reach
     * this only after isLoggedIn returned true, so list.get(0) has a row.
     */
    public void apiCartOrder() {
        JSONObject postData = new JSONObject();
        String url = Constants.API_DOMAIN + "order-place";
        List<Customer> list = new Select()
                .from(Customer.class)
                .execute();

        try {
            JSONObject dataArr = new JSONObject();
            dataArr.put("customer_id", list.get(0).getCustomer_id());
            dataArr.put("order_source", "Android");
            dataArr.put("cartItemArr",  getProductArray());
            postData.put("mod", "CART_ORDER");
            postData.put("data_arr", dataArr);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creates a new request queue on each call.
        RequestQueue requestQueue = Volley.newRequestQueue(CartScreen.this);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("TAG", "cartorder: " + response);

                try {
                    // Success requires a top-level status_message of "Success" (case-insensitive)
                    // and a non-empty data.success.order_id. The id is saved under "order_id"
                    // before CheckOutScreen starts. An empty id shows a toast and stays on the
                    // cart.
                    JSONObject data = response.optJSONObject("data");
                    JSONObject jsonObjectSuccess = data.optJSONObject("success");
                    String status = response.optString("status_message");

                    if (status.equalsIgnoreCase("Success")) {
                        String orderId = jsonObjectSuccess.optString("order_id");

                        GlobalMethods.saveValueInSharedPreferences(CartScreen.this, "order_id", orderId);

                        Log.e("TAG", "onResponse: " + orderId);
                        if (orderId.equalsIgnoreCase("")) {
                            Toast.makeText(CartScreen.this, "Sory", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent mIntent = new Intent(CartScreen.this, CheckOutScreen.class);
                            startActivity(mIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the user sees no message.
                VolleyLog.e("Error: ", error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the headers built by GlobalMethods.getApiHeaders.
                return GlobalMethods.getApiHeaders();
            }
        };
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Repeats onContinueClick's minimum-order check once LoginScreen returns RESULT_OK for
        // request 100. It does not call isLoggedIn again, so customer_id is not refreshed here.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            try {
                if (!arrayList.isEmpty()) {
                    makeTotal();
                    float min_order = Float.parseFloat(GlobalMethods.getFromSharedPreferences(this, "minimum_order_amount"));
                    if (min_order > cart_amount) {
                        GlobalMethods.showToast(this, "Oops!\n\nThe minimum order is Rs. " + GlobalMethods.getFromSharedPreferences(this, "minimum_order_amount") + " please add more items to continue");
                    } else {
                        apiCartOrder();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-reads the table and turns each row into {"product_id", "qty"} using the stored values as
     * they are. On any exception it returns null; org.json's put then drops the cartItemArr key
     * instead of sending an empty array.
     */
    private JSONArray getProductArray() {
        try {
            JSONArray cartProductArr = new JSONArray();

            List<CartProduct> cartProductList = new Select()
                    .from(CartProduct.class)
                    .where("instance=?",GlobalMethods.getResponse("instance"))
                    .execute();


            for (int i = 0; i < cartProductList.size(); i++) {
                JSONObject productObj = new JSONObject();
                productObj.put("product_id", cartProductList.get(i).getProduct_id());
                productObj.put("qty", cartProductList.get(i).getProduct_qty());


                cartProductArr.put(productObj);
            }
            return cartProductArr;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Closes the cart without touching the stored rows.
     */
    public void onCloseClick(View v){
        finish();
    }
}
