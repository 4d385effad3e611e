// Stand-in for the app's REST backend: the replacement server written for this project (loopback only, state in memory).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, under baseUrl(): sapi/&lt;endpoint&gt; (the app's REST calls, dispatched on URL + "mod"),
 * solr/select, maps/api/geocode/json, images/&lt;file&gt; and pay/&lt;order_id&gt;. Every answer is computed
 * from this instance's state, seeded from the class-path resource /seed.json.
 */
public class ReplacementServer implements HttpHandler {

    /** Set only by tests: the pay/ page then marks the order paid and redirects to the success URL. */
    public static volatile boolean testPaymentSucceeds = false;

    private static final String[] STARS = {"one", "two", "three", "four", "five"};
    private static final String[] ORDER_KEYS = {"order_id", "order_type", "order_source", "invoice_no", "order_split",
            "customer_id", "payment_type", "payment_status", "payment_transaction_id", "net_amount", "currency_id",
            "currency_code", "order_status", "date_added", "date_modify", "schedule_date", "schedule_time_slot",
            "complete_date", "complete_time", "address_id", "address"};
    /** PRODUCT_LIST's special_flag values and the "This Week" tab keys (ProductsScreen sub_cat_list) that name a product flag. */
    private static final Map<String, String> FLAGS = Map.of("new", "New", "os", "On Sale", "on_sale", "On Sale", "yp", "Your Pick", "your_pick", "Your Pick");
    private static final String[][] ADDRESS_FIELDS = {{"address_title"}, {"address"}, {"country", "country_name"},
            {"state", "state_name"}, {"city", "city_name"}, {"area", "area_name"}, {"pincode"}, {"landmark"},
            {"paci_number"}, {"latitude"}, {"longitude"}};

    private final HttpServer http;
    private final String base;
    private final JSONObject seed, brands, stateNames = new JSONObject(), cityNames = new JSONObject();
    private final Map<String, String> categoryNames = new HashMap<>();
    private final List<JSONObject> customers, addresses, products, reviews, cities, categories;
    private final List<JSONObject> orders = new ArrayList<>(), complaints = new ArrayList<>(), enquiries = new ArrayList<>();
    private final Map<String, Set<String>> favourites = new HashMap<>();
    private final Set<String> picks = new LinkedHashSet<>();
    private int lastId = 1000;

    /** An app-level refusal: answered with HTTP 200 and this status and message in the body. */
    private static class Refusal extends Exception {
        final String status;

        Refusal(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ReplacementServer(int port) throws Exception {
        try (InputStream in = ReplacementServer.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        brands = seed.getJSONObject("brands");
        customers = list(seed.getJSONArray("customers"));
        addresses = list(seed.getJSONArray("addresses"));
        products = list(seed.getJSONArray("products"));
        reviews = list(seed.getJSONArray("reviews"));
        cities = list(seed.getJSONArray("cities"));
        categories = list(seed.getJSONArray("categories"));
        for (int i = 0; i < seed.getJSONArray("your_pick").length(); i++) picks.add(seed.getJSONArray("your_pick").getString(i));
        for (JSONObject s : list(seed.getJSONArray("states"))) stateNames.put(s.getString("state_id"), s.getString("name"));
        for (JSONObject c : cities) cityNames.put(c.getString("city_id"), c.getString("name"));
        for (JSONObject c : categories) {
            categoryNames.put(c.getString("id"), c.getString("name"));
            for (JSONObject s : list(c.getJSONArray("sub_category"))) categoryNames.put(s.getString("id"), s.getString("name"));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this);
        http.start();
        base = "http://127.0.0.1:" + port() + "/";
    }

    /** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
    public static ReplacementServer start(int port) {
        try {
            return new ReplacementServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("replacement server could not start on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        int port = URI.create(System.getProperty("blueberry.server", "http://127.0.0.1:8080/")).getPort();
        System.out.println("Replacement server listening at " + start(port < 0 ? 80 : port).baseUrl());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        String type = "application/json; charset=utf-8";
        int code = 200;
        byte[] out;
        try {
            if (path.startsWith("/images/")) {
                try (InputStream in = ReplacementServer.class.getResourceAsStream(path)) {
                    code = in == null ? 404 : 200;
                    type = in == null ? "text/plain" : "image/png";
                    out = in == null ? "not found".getBytes(StandardCharsets.UTF_8) : in.readAllBytes();
                }
            } else if (path.startsWith("/pay/")) {
                type = "text/html; charset=utf-8";
                out = payPage(path.substring(5)).getBytes(StandardCharsets.UTF_8);
            } else {
                JSONObject answer;
                if (path.startsWith("/sapi/")) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    answer = api(path.substring(6), body.isEmpty() ? new JSONObject() : new JSONObject(body));
                } else if (path.equals("/maps/api/geocode/json")) {
                    answer = geocode(param(query, "latlng"));
                } else if (path.equals("/solr/select")) {
                    answer = solr(param(query, "q"), param(query, "rows"));
                } else {
                    code = 404;
                    answer = reply("404", "Not Found", "");
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            out = ("{\"status\":\"500\",\"status_message\":" + JSONObject.quote(e.toString()) + ",\"data\":{\"success\":\"\"}}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject api(String endpoint, JSONObject body) throws Exception {
        String[] seg = endpoint.split("/", -1);
        String mod = body.optString("mod");
        JSONObject d = body.has("data_arr") ? body.getJSONObject("data_arr") : body;
        try {
            switch (seg[0]) {
                case "customer-reg": return customerReg(mod, d);
                case "customer-update-detail": return updateCustomer(mod, d);
                case "google-device-reg":
                    need(customers, "customer_id", d.optString("customer_id"), "Customer not found").put("device_id", d.optString("device_id"));
                    return reply("200", "Success", "Device registered.");
                case "master-list": return slider(d.optString("banner_name"));
                case "fetch-address-library": return library(mod, d);
                case "fetch-city-list": return reply("200", "Success", cityList());
                case "fetch-express": return express(at(seg, 1), at(seg, 2));
                case "fetch-category": return categories();
                case "customer-address": return address(mod, d);
                case "product-search": return mod.equals("PRODUCT_DETAIL") ? productDetail(d.optString("product_id")) : productList(d);
                case "fetch-sort-product": return sortProducts(d);
                case "get-product-detail": return oldProductDetail(at(seg, 1));
                case "favorite-product": return favourite(mod, d);
                case "product-review": return review(mod, d);
                case "order-place": return orderPlace(mod, d);
                case "order-place-checkout": return checkout(mod, d);
                case "order-payment-url":
                    JSONObject o = newOrder(d.optString("customer_id"), d.optJSONArray("proItemArr"), "Android");
                    schedule(o, d.optString("address_id"), d.optString("delivery_date"), d.optString("delivery_time"));
                    payment(o, "online");
                    return reply("200", "Success", base + "pay/" + o.getString("order_id"));
                case "fetch-slot-date-time": return slots();
                case "order-search": return orderList(d);
                case "order-detail": return orderDetail(at(seg, 1));
                case "order-status-change": return changeStatus(d);
                case "complaint": return complaint(mod, d);
                case "status-master":
                    JSONObject m = seed.getJSONObject("status_master").optJSONObject(at(seg, 1));
                    return m == null ? reply("404", "No Records Found", new JSONObject()) : reply("200", "success", m);
                case "enquiry":
                    if (mod.equals("ENQUIRY_LIST")) return reply("200", "success", new JSONArray(enquiries)); // read by tests
                    JSONObject e = new JSONObject(d.toString()).put("enquiry_id", newId()).put("date_added", now());
                    for (JSONObject a : list(e.optJSONArray("attachment"))) a.put("file_data", a.optString("file_data").replaceAll("\\s", ""));
                    enquiries.add(e);
                    return reply("200", "success", new JSONObject().put("enquiry_id", e.getString("enquiry_id")));
                default: return reply("404", "Unknown endpoint " + endpoint, "");
            }
        } catch (Refusal r) {
            return reply(r.status, r.getMessage(), new JSONObject());
        }
    }

    // ---- customers ----

    private JSONObject customerReg(String mod, JSONObject d) throws Exception {
        if (mod.equals("CUSTOMER_LOGIN")) {
            JSONObject c = find(customers, "mobile", d.optString("username").trim());
            if (c == null) return reply("410", "New user, please sign up.", new JSONObject().put("customer_id", "").put("name", "").put("email", ""));
            c.put("register_key", d.optString("register_key")).put("google_device_id", d.optString("google_device_id"));
            return reply("200", "Success", new JSONObject().put("customer_id", c.getString("customer_id"))
                    .put("name", fullName(c)).put("email", c.optString("email")).put("mobile", c.optString("mobile")));
        }
        if (mod.equals("CUSTOMER_DETAIL")) {
            JSONObject c = find(customers, "mobile", d.optString("mobile").trim());
            if (c == null || c.optString("password").isEmpty() || !c.optString("password").equals(d.optString("password")))
                return reply("401", "Invalid Mobile Number or Password.", "");
            return authorized(c);
        }
        if (mod.equals("MOBILE_REG_FB")) {
            String mobile = d.optString("mobile").trim();
            if (mobile.isEmpty()) throw new Refusal("400", "Mobile number is required.");
            JSONObject c = find(customers, "mobile", mobile);
            if (c == null) {
                c = new JSONObject().put("customer_id", newId()).put("title", "").put("firstname", "").put("lastname", "")
                        .put("email", "").put("mobile", mobile).put("password", "");
                customers.add(c);
            }
            for (String k : new String[]{"firstname", "lastname", "email", "register_key"}) if (d.has(k)) c.put(k, d.optString(k));
            return authorized(c);
        }
        return reply("400", "Unknown mod " + mod, "");
    }

    private JSONObject authorized(JSONObject c) throws JSONException {
        JSONObject info = new JSONObject(c, new String[]{"customer_id", "title", "firstname", "lastname", "email", "mobile"});
        JSONObject r = reply("200", "Authorized", info);
        r.getJSONObject("data").put("customer_info", info);
        return r;
    }

    private JSONObject updateCustomer(String mod, JSONObject d) throws Exception {
        JSONObject c = need(customers, "customer_id", d.optString("customer_id"), "Customer not found");
        if (mod.equals("UPDATE_PASSWORD")) {
            if (d.optString("password").isEmpty()) throw new Refusal("400", "Password is required.");
            c.put("password", d.optString("password"));
            return reply("200", "success", "Password updated.");
        }
        List<String> words = new ArrayList<>(Arrays.asList(d.optString("name").trim().split("\\s+")));
        if (words.size() > 1 && words.get(0).equalsIgnoreCase(c.optString("title"))) words.remove(0);
        if (!words.get(0).isEmpty()) c.put("firstname", words.get(0)).put("lastname", String.join(" ", words.subList(1, words.size())));
        if (d.has("email")) c.put("email", d.optString("email"));
        if (d.has("google_device_id")) c.put("google_device_id", d.optString("google_device_id"));
        return reply("200", "success", "Profile updated.");
    }

    // ---- places, banners, categories, geocode ----

    private JSONObject slider(String name) throws JSONException {
        name = name.isEmpty() ? "Home" : name;
        JSONArray files = seed.getJSONObject("sliders").optJSONArray(name);
        if (files == null) return reply("404", "No Records Found", new JSONArray());
        JSONArray images = new JSONArray(), out = new JSONArray();
        for (int i = 0; i < files.length(); i++)
            images.put(new JSONObject().put("image_path", img(files.getString(i))).put("image_full_path", img(files.getString(i))));
        for (int i = 0; i < files.length(); i++)
            out.put(new JSONObject(images.getJSONObject(i).toString()).put("banner_name", name).put("slider_image", images));
        return reply("200", "Success", out);
    }

    private JSONObject library(String mod, JSONObject d) throws JSONException {
        JSONObject out = new JSONObject();
        switch (mod) {
            case "IMAGE_SLIDER": return slider(d.optString("banner_name"));
            case "STATE":
                for (JSONObject s : list(seed.getJSONArray("states")))
                    if (d.optString("country_id").isEmpty() || d.optString("country_id").equals(s.getString("country_id")))
                        out.put(s.getString("state_id"), s.getString("name"));
                break;
            case "CITY":
                for (JSONObject c : cities)
                    if (d.optString("state_id").isEmpty() || d.optString("state_id").equals(c.getString("state_id")))
                        out.put(c.getString("city_id"), c.getString("name"));
                break;
            case "AREA":
                JSONObject c = find(cities, "city_id", d.optString("city_id"));
                if (c != null) out = c.getJSONObject("areas");
                break;
            case "CHARGES":
                out.put("delivery_charges", "0.00");
                break;
            default: return reply("400", "Unknown mod " + mod, "");
        }
        return reply("200", out.length() == 0 ? "No Records Found" : "Success", out);
    }

    /** {"<city_id>":{city_name, state_id, area_list:{"<area_id>":"name"}}}, the shape HomeActivity and AddressAddManuallyFragment read. */
    private JSONObject cityList() throws JSONException {
        JSONObject out = new JSONObject();
        for (JSONObject c : cities)
            out.put(c.getString("city_id"), new JSONObject().put("city_name", c.getString("name"))
                    .put("state_id", c.getString("state_id")).put("area_list", c.getJSONObject("areas")));
        return out;
    }

    private JSONObject express(String cityId, String areaId) throws JSONException {
        JSONObject c = find(cities, "city_id", cityId);
        boolean yes = c != null && (areaId.isEmpty() || c.getJSONObject("areas").has(areaId)) && c.optString("express").equals("1");
        String message = c == null ? "Please choose a city." : "Express delivery is " + (yes ? "" : "not ") + "available in " + c.getString("name") + ".";
        return reply("200", "Success", new JSONObject().put("express", yes ? "1" : "0").put("message", message));
    }

    /** One reply for Shop and CategoryListingFragment: category keyed by id with id, name, image, product, sorting, sub_category. */
    private JSONObject categories() throws JSONException {
        JSONObject cats = new JSONObject(), brandList = new JSONObject();
        for (JSONObject c : categories) {
            JSONObject subs = new JSONObject();
            for (JSONObject s : list(c.getJSONArray("sub_category")))
                subs.put(s.getString("id"), new JSONObject().put("id", s.getString("id")).put("name", s.getString("name")).put("image", img(s.getString("image"))));
            int count = 0;
            for (JSONObject p : products) if (p.getString("category_id").equals(c.getString("id"))) count++;
            cats.put(c.getString("id"), new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("image", img(c.getString("image"))).put("product", String.valueOf(count))
                    .put("sorting", c.getString("sorting")).put("sub_category", subs));
        }
        for (Iterator<String> it = brands.keys(); it.hasNext(); ) {
            String k = it.next();
            brandList.put(k, new JSONObject().put("id", k).put("name", brands.getString(k)));
        }
        return reply("200", "Success", new JSONObject().put("category", cats).put("brand", brandList)
                .put("minimum_order_amount", seed.getJSONObject("settings").getString("minimum_order_amount")));
    }

    /** Google-geocode-shaped answer for the seed city nearest to "lat,lng". */
    private JSONObject geocode(String latlng) throws JSONException {
        String[] ll = latlng.split(",");
        if (ll.length != 2) return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject c : cities) {
            double distance = Math.pow(num(ll[0]) - c.getDouble("lat"), 2) + Math.pow(num(ll[1]) - c.getDouble("lng"), 2);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = c;
            }
        }
        String area = best.getJSONObject("areas").getString(best.getJSONObject("areas").keys().next());
        String city = best.getString("name"), state = stateNames.getString(best.getString("state_id"));
        String country = seed.getJSONObject("countries").getString("1");
        JSONArray parts = new JSONArray().put(part(area, "sublocality", "sublocality_level_1", "political"))
                .put(part(city, "locality", "administrative_area_level_2", "political"))
                .put(part(state, "administrative_area_level_1", "political")).put(part(country, "country", "political"));
        JSONObject result = new JSONObject().put("address_components", parts)
                .put("formatted_address", area + ", " + city + ", " + state + ", " + country)
                .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", best.getDouble("lat")).put("lng", best.getDouble("lng"))))
                .put("types", new JSONArray().put("sublocality").put("political"));
        return new JSONObject().put("results", new JSONArray().put(result)).put("status", "OK");
    }

    private static JSONObject part(String name, String... types) throws JSONException {
        return new JSONObject().put("long_name", name).put("short_name", name).put("types", new JSONArray(Arrays.asList(types)));
    }

    // ---- addresses ----

    private JSONObject address(String mod, JSONObject d) throws Exception {
        String cid = d.optString("customer_id");
        if (mod.equals("ADDRESS_LIST")) {
            JSONArray out = new JSONArray();
            for (JSONObject a : addresses) if (a.getString("customer_id").equals(cid)) out.put(a);
            return reply("200", "success", out);
        }
        need(customers, "customer_id", cid, "Customer not found");
        JSONObject a = null;
        for (JSONObject x : addresses)
            if (x.getString("customer_id").equals(cid) && x.getString("address_id").equals(d.optString("address_id"))) a = x;
        boolean isNew = mod.equals("ADD_ADDRESS");
        if (isNew) {
            boolean first = true;
            for (JSONObject x : addresses) first &= !x.getString("customer_id").equals(cid);
            a = new JSONObject().put("address_id", newId()).put("customer_id", cid).put("is_default", first ? "1" : "0");
            addresses.add(a);
        } else if (a == null) {
            throw new Refusal("404", "Address not found");
        } else if (mod.equals("REMOVE_ADDRESS")) {
            addresses.remove(a);
            return reply("200", "success", "Address removed.");
        } else if (!mod.equals("UPDATE_ADDRESS")) {
            return reply("400", "Unknown mod " + mod, "");
        }
        for (String[] f : ADDRESS_FIELDS) {
            String v = isNew ? "" : a.optString(f[0]);
            for (String k : f) if (d.has(k)) v = d.optString(k);
            a.put(f[0], v);
        }
        JSONObject city = find(cities, "name", a.getString("city"));
        a.put("state_id", keyOf(stateNames, a.getString("state"))).put("city_id", keyOf(cityNames, a.getString("city")))
                .put("area_id", city == null ? "" : keyOf(city.getJSONObject("areas"), a.getString("area")));
        return reply("200", "success", new JSONObject().put("address_id", a.getString("address_id")));
    }

    // ---- catalogue ----

    private JSONObject productList(JSONObject d) throws JSONException {
        String sub = d.optString("subCate"), flag = FLAGS.getOrDefault(d.optString("special_flag"), d.optString("special_flag"));
        if (FLAGS.containsKey(sub)) {
            flag = FLAGS.get(sub);
            sub = "";
        }
        List<JSONObject> found = search(d.optString("searchKey"), d.optString("mainCate"), sub, d.optString("brandId"),
                d.optString("amount_start"), d.optString("amount_end"), "price", flag);
        String by = d.optString("sorting");
        Comparator<JSONObject> order = by.equalsIgnoreCase("price") ? Comparator.comparingDouble(p -> num(p.optString("price")))
                : by.equalsIgnoreCase("brand") ? Comparator.comparing(p -> brands.optString(p.optString("brand_id")).toLowerCase())
                : Comparator.comparingDouble(p -> 0);
        order = order.thenComparingDouble(p -> num(p.optString("product_id")));
        found.sort(d.optString("ordering").equalsIgnoreCase("desc") ? order.reversed() : order);
        JSONArray out = new JSONArray();
        for (JSONObject p : page(found, d.optString("start"), d.optString("limit"))) out.put(listRow(p));
        return reply("200", out.length() == 0 ? "No Records Found" : "Success", out);
    }

    /** Products matching every word of key and each non-empty filter; brandList is a comma list of brand ids or names. */
    private List<JSONObject> search(String key, String cat, String sub, String brandList, String from, String to, String priceKey, String flag) {
        List<String> wanted = new ArrayList<>();
        for (String b : brandList.split(",")) if (!b.trim().isEmpty()) wanted.add(b.trim().toLowerCase());
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : products) {
            boolean ok = true;
            for (String word : key.trim().toLowerCase().split("\\s+")) ok &= words(p).contains(word);
            ok &= cat.isEmpty() || cat.equals(p.optString("category_id"));
            ok &= sub.isEmpty() || sub.equals(p.optString("sub_category_id"));
            ok &= wanted.isEmpty() || wanted.contains(p.optString("brand_id")) || wanted.contains(brands.optString(p.optString("brand_id")).toLowerCase());
            ok &= from.isEmpty() || num(p.optString(priceKey)) >= num(from);
            ok &= to.isEmpty() || num(p.optString(priceKey)) <= num(to);
            ok &= flag.isEmpty() || flag.equalsIgnoreCase(p.optString("flag"))
                    || flag.equalsIgnoreCase("Your Pick") && picks.contains(p.optString("product_id"));
            if (ok) out.add(p);
        }
        return out;
    }

    private String words(JSONObject p) {
        return (p.optString("name") + " " + brands.optString(p.optString("brand_id")) + " " + categoryNames.get(p.optString("category_id"))
                + " " + categoryNames.get(p.optString("sub_category_id"))).toLowerCase();
    }

    private JSONObject listRow(JSONObject p) throws JSONException {
        return new JSONObject().put("product_id", p.getString("product_id")).put("pro_name", p.getString("name"))
                .put("brand_id", p.getString("brand_id")).put("brand_name", brands.optString(p.getString("brand_id")))
                .put("category_id", p.getString("category_id")).put("sub_category_id", p.getString("sub_category_id"))
                .put("pro_size", p.getString("size")).put("unit_name", p.getString("unit_name")).put("pro_mrp", p.getString("mrp"))
                .put("selling_price", p.getString("price")).put("pro_qty", p.getString("qty")).put("product_image", image(p))
                .put("flag", p.getString("flag"));
    }

    private JSONObject productDetail(String id) throws JSONException {
        JSONObject p = find(products, "product_id", id);
        if (p == null) return reply("404", "No Records Found", new JSONObject());
        JSONArray images = new JSONArray(), related = new JSONArray();
        for (int i = 0; i < p.getJSONArray("images").length(); i++) images.put(img(p.getJSONArray("images").getString(i)));
        for (JSONObject q : products)
            if (q != p && q.getString("category_id").equals(p.getString("category_id")))
                related.put(new JSONObject().put("product_id", q.getString("product_id")).put("pro_name", q.getString("name"))
                        .put("product_image", image(q)).put("selling_price", q.getString("price")).put("pro_mrp", q.getString("mrp")));
        return reply("200", "Success", listRow(p).put("pro_size_unit", p.getString("size") + " " + p.getString("unit_name"))
                .put("pro_sell_price", p.getString("price")).put("pro_display_content", p.getString("description"))
                .put("washcare_desc", p.getString("washcare")).put("measurement_desc", p.getString("measurement"))
                .put("product_share_link", base + "product?id=" + id).put("product_image", images)
                .put("related_product", related).put("basicDetail", basicDetail(p)));
    }

    private JSONObject basicDetail(JSONObject p) throws JSONException {
        JSONObject rating = ratingSummary(p.getString("product_id"));
        return new JSONObject().put("name", p.getString("name")).put("sell_price", p.getString("price")).put("mrp", p.getString("mrp"))
                .put("brand_name", brands.optString(p.getString("brand_id"))).put("size", p.getString("size"))
                .put("unit_name", p.getString("unit_name")).put("qty", p.getString("qty"))
                .put("rating", rating.getInt("user_count") == 0 ? "0" : String.valueOf(rating.getDouble("avg_rating"))).put("review_count", String.valueOf(rating.getInt("user_count")))
                .put("ingredient_data", p.getJSONObject("ingredients"));
    }

    private JSONObject oldProductDetail(String id) throws JSONException {
        JSONObject p = find(products, "product_id", id);
        if (p == null) return reply("404", "No Records Found", new JSONObject());
        JSONObject related = new JSONObject(), images = new JSONObject();
        for (JSONObject q : products)
            if (q != p && q.getString("category_id").equals(p.getString("category_id")))
                related.put(q.getString("product_id"), new JSONObject().put("product_name", q.getString("name")).put("image", image(q)));
        for (int i = 0; i < p.getJSONArray("images").length(); i++)
            images.put(String.valueOf(i), new JSONObject().put("image_path", img(p.getJSONArray("images").getString(i))));
        return reply("200", "Success", new JSONObject().put("basicDetail", basicDetail(p)).put("releated_product", related).put("proImageArr", images));
    }

    /** Keyset paging (start = last product_id shown), answer keyed by product_id. */
    private JSONObject sortProducts(JSONObject d) throws JSONException {
        JSONObject out = new JSONObject();
        int limit = d.optString("limit").isEmpty() ? Integer.MAX_VALUE : (int) num(d.optString("limit"));
        for (JSONObject p : search(d.optString("searchKey"), d.optString("main_cate"), d.optString("sub_cate"),
                d.optString("brand_id") + "," + d.optString("brand_name"), d.optString("mrp_start"), d.optString("mrp_end"), "mrp", d.optString("falg")))
            if (num(p.getString("product_id")) > num(d.optString("start")) && out.length() < limit)
                out.put(p.getString("product_id"), new JSONObject().put("name", p.getString("name"))
                        .put("brand_name", brands.optString(p.getString("brand_id"))).put("size", p.getString("size"))
                        .put("unit_name", p.getString("unit_name")).put("mrp", p.getString("mrp"))
                        .put("product_sell_price", p.getString("price")).put("qty", p.getString("qty")).put("image", image(p)));
        return reply("200", out.length() == 0 ? "No Records Found" : "Success", out);
    }

    /** Solr-shaped answer; q is like "meta_tag:*tok1* OR meta_tag:*tok2*" and a product matches any token. */
    private JSONObject solr(String q, String rows) throws JSONException {
        List<String> tokens = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\*([^*]+)\\*").matcher(q); m.find(); ) tokens.add(m.group(1).toLowerCase());
        JSONArray docs = new JSONArray();
        int numFound = 0;
        for (JSONObject p : products) {
            boolean hit = tokens.isEmpty();
            for (String t : tokens) hit |= words(p).contains(t);
            // With no rows parameter every match is returned here, whereas Solr returns 10 by
            // default. numFound still counts every match, beyond the rows cap too.
            if (hit && numFound++ < (rows.isEmpty() ? Integer.MAX_VALUE : num(rows)))
                docs.put(new JSONObject().put("product_id", p.getString("product_id")).put("name", p.getString("name"))
                        .put("brand_name", brands.optString(p.getString("brand_id"))).put("meta_tag", words(p))
                        .put("selling_price", p.getString("price")).put("mrp", p.getString("mrp")).put("image", image(p)));
        }
        // start is always reported as 0 and no start parameter is read, unlike Solr, which skips
        // that many results. QTime is a fixed 0.
        return new JSONObject().put("responseHeader", new JSONObject().put("status", 0).put("QTime", 0))
                .put("response", new JSONObject().put("numFound", numFound).put("start", 0).put("docs", docs));
    }

    private JSONObject favourite(String mod, JSONObject d) throws Exception {
        String cid = d.optString("customer_id"), pid = d.optString("product_id");
        Set<String> mine = favourites.computeIfAbsent(cid, k -> new LinkedHashSet<>());
        if (mod.equals("ADD_FAVORITE") || mod.equals("REMOVE_FAVORITE")) {
            need(customers, "customer_id", cid, "Please login first.");
            need(products, "product_id", pid, "Product not found");
            if (mod.equals("ADD_FAVORITE")) mine.add(pid);
            else mine.remove(pid);
            return reply("200", "Success", mod.equals("ADD_FAVORITE") ? "Added to favourites." : "Removed from favourites.");
        }
        JSONArray out = new JSONArray();
        for (String id : mine) {
            JSONObject p = find(products, "product_id", id);
            out.put(new JSONObject().put("product_id", id).put("name", p.getString("name")).put("brand_name", brands.optString(p.getString("brand_id")))
                    .put("image", image(p)).put("size", p.getString("size")).put("unit_name", p.getString("unit_name"))
                    .put("product_sell_price", p.getString("price")).put("mrp", p.getString("mrp")).put("qty", p.getString("qty")));
        }
        return reply("200", out.length() == 0 ? "No Records Found" : "Success", out);
    }

    // ---- reviews ----

    private JSONObject review(String mod, JSONObject d) throws Exception {
        String pid = d.optString("product_id"), cid = d.optString("customer_id");
        if (mod.equals("RATING_LIST")) return reply("200", "Success", ratingSummary(pid));
        if (mod.equals("ADD_REVIEW")) {
            need(customers, "customer_id", cid, "Please login to write a review.");
            need(products, "product_id", pid, "Product not found");
            JSONObject r = null;
            for (JSONObject x : reviews) if (x.getString("product_id").equals(pid) && x.getString("customer_id").equals(cid)) r = x;
            boolean isNew = r == null;
            if (isNew) reviews.add(r = new JSONObject().put("id", newId()).put("product_id", pid).put("customer_id", cid).put("rating", "0"));
            if (!d.optString("rating").isEmpty()) r.put("rating", String.format(Locale.US, "%.1f", num(d.optString("rating"))));
            r.put("review_title", d.optString("review_title")).put("review_description", d.optString("description")).put("date_added", now());
            return reply("200", "Success", isNew ? "Thank you for your review." : "Your review has been updated.");
        }
        List<JSONObject> productReviews = new ArrayList<>();
        for (JSONObject r : reviews) if (r.getString("product_id").equals(pid)) productReviews.add(0, r);
        List<JSONObject> shown = page(productReviews, d.optString("start"), d.optString("limit"));
        JSONArray out = new JSONArray();
        for (JSONObject r : shown) {
            JSONObject c = find(customers, "customer_id", r.getString("customer_id"));
            out.put(new JSONObject(r.toString()).put("customer_name", c == null ? "" : fullName(c))
                    .put("verify_purchase", bought(r.getString("customer_id"), pid) ? "1" : "0"));
        }
        // "No Records Found" tells the list to stop paging: nothing lies after this page.
        return reply("200", num(d.optString("start")) + shown.size() >= productReviews.size() ? "No Records Found" : "Success", out);
    }

    private JSONObject ratingSummary(String pid) throws JSONException {
        int[] stars = new int[5];
        int n = 0;
        double sum = 0;
        for (JSONObject r : reviews) {
            double v = num(r.optString("rating"));
            if (r.optString("product_id").equals(pid) && v >= 1) {
                stars[(int) Math.min(5, Math.round(v)) - 1]++;
                n++;
                sum += v;
            }
        }
        JSONObject out = new JSONObject().put("product_id", pid).put("user_count", n).put("avg_rating", n == 0 ? 0 : Math.round(sum / n * 10) / 10.0);
        for (int i = 0; i < 5; i++)
            out.put(STARS[i] + "_star", stars[i]).put(STARS[i] + "_star_percent", n == 0 ? 0 : Math.round(100f * stars[i] / n));
        return out;
    }

    private boolean bought(String cid, String pid) throws JSONException {
        for (JSONObject o : orders)
            if (o.getString("customer_id").equals(cid) && !o.getString("order_status").equals("5"))
                for (JSONObject line : list(o.getJSONArray("lines"))) if (line.getString("id").equals(pid)) return true;
        return false;
    }

    // ---- orders ----

    private JSONObject orderPlace(String mod, JSONObject d) throws Exception {
        if (mod.equals("CART_ORDER")) {
            JSONObject o = newOrder(d.optString("customer_id"), d.optJSONArray("cartItemArr"), d.optString("order_source"));
            return reply("200", "Success", new JSONObject().put("order_id", o.getString("order_id")));
        }
        if (mod.equals("CART_PRO_TAX")) {
            JSONArray out = new JSONArray();
            double totalTax = 0, save = 0;
            for (JSONObject item : list(d.optJSONArray("proItemArr"))) {
                JSONObject p = need(products, "product_id", item.optString("product_id"), "Product not found");
                double qty = num(item.optString("qty")), gross = num(p.getString("price")) * qty, rate = num(p.getString("tax_percent"));
                double tax = round2(gross * rate / (100 + rate));
                totalTax += tax;
                save += (num(p.getString("mrp")) - num(p.getString("price"))) * qty;
                out.put(new JSONObject().put("product_id", p.getString("product_id")).put("qty", item.optString("qty"))
                        .put("price", p.getString("price")).put("tax_percent", p.getString("tax_percent")).put("total_tax_amount", tax));
            }
            return reply("200", "Success", new JSONObject().put("proItemArr", out).put("total_tax_amount", round2(totalTax)).put("grand_save", round2(save)));
        }
        if (mod.equals("DEFAULT_ORDER")) {
            JSONObject o = newOrder(d.optString("customer_id"), d.optJSONArray("proItemArr"), "Android");
            schedule(o, d.optString("address_id"), d.optString("delivery_date"), d.optString("delivery_time"));
            o.put("payment_transaction_id", d.optString("transaction_id"));
            return payment(o, d.optString("payment_type"));
        }
        return reply("400", "Unknown mod " + mod, "");
    }

    private JSONObject checkout(String mod, JSONObject d) throws Exception {
        JSONObject o = need(orders, "order_id", d.optString("order_id"), "Order not found");
        if (mod.equals("ORDER_ADDRESS")) {
            schedule(o, d.optString("address_id"), d.optString("request_date"), d.optString("request_time_slot"));
            return reply("200", "Success", new JSONObject().put("order_id", o.getString("order_id")).put("msg", "Delivery address saved."));
        }
        if (mod.equals("ORDER_PAYMENT")) {
            if (d.optString("payment_mode").isEmpty()) throw new Refusal("400", "Please choose a payment mode.");
            o.put("order_flag", d.optString("order_flag"));
            return payment(o, d.optString("payment_mode"));
        }
        return reply("400", "Unknown mod " + mod, "");
    }

    private JSONObject newOrder(String cid, JSONArray items, String source) throws Exception {
        JSONObject c = need(customers, "customer_id", cid, "Please login first.");
        if (items == null || items.length() == 0) throw new Refusal("400", "Your cart is empty.");
        JSONArray lines = new JSONArray();
        double total = 0;
        for (JSONObject item : list(items)) {
            JSONObject p = need(products, "product_id", item.optString("product_id"), "Product not found");
            int qty = (int) num(item.optString("qty"));
            if (qty < 1) throw new Refusal("400", "Invalid quantity for " + p.getString("name"));
            if (qty > num(p.getString("qty"))) throw new Refusal("400", p.getString("name") + " is out of stock.");
            total += num(p.getString("price")) * qty;
            lines.put(new JSONObject().put("id", p.getString("product_id")).put("product_name", p.getString("name"))
                    .put("product_image", image(p)).put("qty", String.valueOf(qty)).put("price", p.getString("price"))
                    .put("total", money(num(p.getString("price")) * qty)));
        }
        JSONObject settings = seed.getJSONObject("settings");
        JSONObject o = new JSONObject().put("order_id", newId()).put("order_type", "Delivery").put("order_source", source)
                .put("invoice_no", "").put("order_split", "0").put("customer_id", c.getString("customer_id"))
                .put("payment_type", "").put("payment_status", "Unpaid").put("payment_transaction_id", "")
                .put("net_amount", money(total)).put("currency_id", settings.getString("currency_id"))
                .put("currency_code", settings.getString("currency_code")).put("date_added", now())
                .put("schedule_date", "").put("schedule_time_slot", "").put("complete_date", "").put("complete_time", "")
                .put("address_id", "").put("address", "").put("lines", lines).put("history", new JSONArray());
        setStatus(o, "1", "Order placed");
        orders.add(o);
        return o;
    }

    /** Attaches the customer's address (the given id, else their default/first one) and the delivery slot. */
    private void schedule(JSONObject o, String addressId, String date, String slot) throws JSONException {
        JSONObject chosen = null;
        for (JSONObject a : addresses) {
            if (!a.getString("customer_id").equals(o.getString("customer_id"))) continue;
            if (a.getString("address_id").equals(addressId)) {
                chosen = a;
                break;
            }
            if (chosen == null || a.optString("is_default").equals("1")) chosen = a;
        }
        if (chosen != null)
            o.put("address_id", chosen.getString("address_id")).put("address", chosen.getString("address") + ", "
                    + chosen.getString("area") + ", " + chosen.getString("city") + " " + chosen.getString("pincode"));
        o.put("schedule_date", date).put("schedule_time_slot", slot).put("date_modify", now());
    }

    /** cod: the order is placed (status 200, invoice). Any other mode: status 202 and the stand-in payment page. */
    private JSONObject payment(JSONObject o, String mode) throws JSONException {
        String id = o.getString("order_id");
        o.put("payment_type", mode).put("date_modify", now());
        if (mode.equalsIgnoreCase("cod")) {
            o.put("invoice_no", "INV-" + id).put("payment_status", "Cash on delivery");
            return reply("200", "Success", new JSONObject().put("order_id", id).put("invoice_no", "INV-" + id)
                    .put("message", "Order has been successfully placed!"));
        }
        o.put("payment_status", "Pending");
        return reply("202", "Payment pending", new JSONObject().put("order_id", id).put("invoice_no", "").put("payment_url", base + "pay/" + id));
    }

    private void setStatus(JSONObject o, String statusId, String comment) throws JSONException {
        o.put("order_status", statusId).put("date_modify", now());
        o.getJSONArray("history").put(new JSONObject().put("status_id", statusId).put("status_name", statusName(statusId))
                .put("date_added", now()).put("comment", comment));
    }

    private String statusName(String statusId) throws JSONException {
        return seed.getJSONObject("status_master").getJSONObject("ORDER_STATUS").optString(statusId);
    }

    /** One order with the keys of both list callers (MyOrders and MyOrdersFragment). */
    private JSONObject orderRow(JSONObject o) throws JSONException {
        JSONObject c = find(customers, "customer_id", o.getString("customer_id")), lines = new JSONObject();
        for (JSONObject line : list(o.getJSONArray("lines"))) lines.put(line.getString("id"), line);
        String status = o.getString("order_status");
        return new JSONObject(o, ORDER_KEYS).put("customer_name", fullName(c)).put("customer_mobile", c.optString("mobile"))
                .put("customer_email", c.optString("email")).put("order_status_name", statusName(status))
                .put("total_amount", o.getString("net_amount")).put("status_id", status).put("status_name", statusName(status))
                .put("delivery_date", o.getString("schedule_date")).put("delivery_time", o.getString("schedule_time_slot"))
                .put("product_list_arr", lines);
    }

    /** Newest first, offset paging; limit "6" is the legacy MyOrdersFragment, which reads an object keyed by order_id. */
    private JSONObject orderList(JSONObject d) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : orders) if (o.getString("customer_id").equals(d.optString("customer_id"))) mine.add(0, o);
        JSONArray array = new JSONArray();
        JSONObject keyed = new JSONObject();
        for (JSONObject o : page(mine, d.optString("start"), d.optString("limit"))) {
            array.put(orderRow(o));
            keyed.put(o.getString("order_id"), orderRow(o));
        }
        return reply("200", array.length() == 0 ? "No Records Found" : "Success", d.optString("limit").equals("6") ? keyed : array);
    }

    private JSONObject orderDetail(String id) throws JSONException {
        JSONObject o = find(orders, "order_id", id);
        if (o == null) return reply("404", "No Records Found", new JSONObject());
        JSONObject productInfo = new JSONObject();
        JSONArray lines = o.getJSONArray("lines");
        for (int i = 0; i < lines.length(); i++) productInfo.put(String.valueOf(i + 1), lines.getJSONObject(i));
        return reply("200", "OK", new JSONObject().put("detail_info", orderRow(o)).put("product_info", productInfo)
                .put("history_info", o.getJSONArray("history")));
    }

    private JSONObject changeStatus(JSONObject d) throws Exception {
        JSONObject o = need(orders, "order_id", d.optString("order_id"), "Order not found");
        String statusId = d.optString("status_id");
        if (statusName(statusId).isEmpty()) throw new Refusal("400", "Unknown status " + statusId);
        setStatus(o, statusId, d.optString("comment").isEmpty() ? "Changed by " + d.optString("added_type") : d.optString("comment"));
        return reply("200", "Success", new JSONObject().put("order_id", o.getString("order_id")).put("status_id", statusId)
                .put("status_name", statusName(statusId)));
    }

    /** The next three days, each with the seed slots. */
    private JSONObject slots() throws JSONException {
        JSONArray dates = new JSONArray(), names = seed.getJSONArray("delivery_slots");
        JSONObject bySlot = new JSONObject();
        for (int i = 1; i <= 3; i++) {
            String day = LocalDate.now().plusDays(i).toString();
            JSONArray daySlots = new JSONArray();
            for (int j = 0; j < names.length(); j++) daySlots.put(new JSONObject().put(names.getString(j), "Active"));
            dates.put(new JSONObject().put(day, "Active"));
            bySlot.put(day, daySlots);
        }
        return reply("200", "Success", new JSONObject().put("order_schedule_display", "Yes").put("delivery_date", dates).put("delivery_slot", bySlot));
    }

    // ---- complaints ----

    private JSONObject complaint(String mod, JSONObject d) throws Exception {
        if (mod.equals("COMPLAINT_LIST")) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject k : complaints) if (k.getString("initiate_id").equals(d.optString("initiate_id"))) mine.add(0, k);
            JSONArray out = new JSONArray();
            for (JSONObject k : page(mine, d.optString("start"), d.optString("limit")))
                out.put(new JSONObject(k, new String[]{"complaint_id", "date_added", "subject_id", "subject_name", "ref_object_id", "initiate_id", "status"}));
            return reply("200", "success", out);
        }
        if (mod.equals("ADD_COMPLAINT")) {
            JSONObject c = need(customers, "customer_id", d.optString("initiate_id"), "Please login first.");
            JSONArray messages = new JSONArray();
            if (!d.optString("reply_msg").isEmpty()) messages.put(message("Text", d.optString("reply_msg"), c));
            for (JSONObject a : list(d.optJSONArray("attachment"))) {
                String data = a.optString("file_data").replaceAll("\\s", "");
                if (!data.isEmpty()) messages.put(message("Image", data, c));
            }
            String subject = d.optString("subject");
            JSONObject k = new JSONObject().put("complaint_id", newId()).put("subject_id", subject)
                    .put("subject_name", seed.getJSONObject("status_master").getJSONObject("COMPLAINT_SUBJECT").optString(subject))
                    .put("ref_object_id", d.optString("ref_object_id")).put("initiate_id", c.getString("customer_id"))
                    .put("status", "Open").put("date_added", now()).put("messages", messages);
            complaints.add(k);
            return reply("200", "success", new JSONObject().put("complaint_id", k.getString("complaint_id")));
        }
        JSONObject k = need(complaints, "complaint_id", d.optString("complaint_id"), "Complaint not found");
        if (mod.equals("COMPLAINT_REPLY")) {
            JSONObject by = new JSONObject().put("customer_id", d.optString("replied_by_id")).put("firstname", d.optString("replied_by"));
            k.getJSONArray("messages").put(message("Text", d.optString("reply_msg"), by));
            return reply("200", "success", "Reply posted.");
        }
        if (mod.equals("COMPLAINT_DETAIL")) {
            JSONArray replies = new JSONArray();
            for (JSONObject m : list(k.getJSONArray("messages")))
                replies.put(new JSONObject(m, new String[]{"text", "reply_msg", "data_added", "name"})
                        .put("sendStatus", m.getString("replied_by_id").equals(d.optString("viewer_id")) ? "sender" : "receiver"));
            return reply("200", "success", new JSONObject(k, new String[]{"complaint_id", "subject_id", "subject_name", "ref_object_id", "status"})
                    .put("reply_info", replies));
        }
        return reply("400", "Unknown mod " + mod, "");
    }

    private JSONObject message(String type, String text, JSONObject by) throws JSONException {
        return new JSONObject().put("text", type).put("reply_msg", text).put("replied_by_id", by.optString("customer_id"))
                .put("name", fullName(by)).put("data_added", now());
    }

    // ---- payment page ----

    /** pay/<order_id> never takes money: it redirects to the failure URL unless a test set testPaymentSucceeds. */
    private String payPage(String rest) throws JSONException {
        if (rest.startsWith("checkout_")) {
            boolean ok = rest.startsWith("checkout_success");
            return html(ok ? "Payment successful" : "Payment failed", ok ? "Test payment recorded." : "The payment was not completed.", "");
        }
        JSONObject o = find(orders, "order_id", rest);
        if (o == null) return html("Unknown order", "There is no order " + rest + ".", "");
        boolean paid = testPaymentSucceeds;
        if (paid) o.put("payment_status", "Paid").put("payment_transaction_id", "TEST-" + rest).put("invoice_no", "INV-" + rest);
        else o.put("payment_status", "Failed");
        o.put("date_modify", now());
        return html("Payment", "Test payment page: no money is taken.", base + "pay/checkout_" + (paid ? "success" : "failure") + ".php?order_id=" + rest);
    }

    private static String html(String title, String text, String next) {
        String go = next.isEmpty() ? "" : "<meta http-equiv=\"refresh\" content=\"0;url=" + next + "\">";
        String link = next.isEmpty() ? "" : "<a href=\"" + next + "\">Continue</a><script>window.location.replace('" + next + "');</script>";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" + go + "<title>" + title + "</title></head><body><h3>"
                + title + "</h3><p>" + text + "</p>" + link + "</body></html>";
    }

    // ---- helpers ----

    private static JSONObject reply(String status, String message, Object success) throws JSONException {
        return new JSONObject().put("status", status).put("status_message", message).put("data", new JSONObject().put("success", success));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) if (!value.isEmpty() && value.equalsIgnoreCase(o.optString(key))) return o;
        return null;
    }

    private static JSONObject need(List<JSONObject> list, String key, String value, String message) throws Refusal {
        JSONObject o = find(list, key, value);
        if (o == null) throw new Refusal("404", message);
        return o;
    }

    private static String keyOf(JSONObject names, String name) {
        for (Iterator<String> it = names.keys(); it.hasNext(); ) {
            String k = it.next();
            if (names.optString(k).equalsIgnoreCase(name.trim())) return k;
        }
        return "";
    }

    private static <T> List<T> page(List<T> all, String start, String limit) {
        int from = Math.min(all.size(), Math.max(0, (int) num(start)));
        int n = limit.isEmpty() ? all.size() : Math.max(0, (int) num(limit));
        return all.subList(from, Math.min(all.size(), from + n));
    }

    private static String at(String[] seg, int i) {
        return i < seg.length ? seg[i] : "";
    }

    private static String param(String query, String name) throws IOException {
        for (String pair : (query == null ? "" : query).split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        return "";
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String fullName(JSONObject c) {
        return (c.optString("firstname") + " " + c.optString("lastname")).trim();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private String img(String file) {
        return base + "images/" + file;
    }

    private String image(JSONObject p) {
        return img(p.optJSONArray("images").optString(0));
    }
}
