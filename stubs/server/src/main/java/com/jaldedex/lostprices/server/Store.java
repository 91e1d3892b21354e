// Part of the LostPrices server stand-in: the data it holds, in memory, in the app's model shapes.
package com.jaldedex.lostprices.server;

import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {
    /** The app's Category model. */
    static final class Category {
        int id;
        String name;
        String created_at;
        String updated_at;
    }

    /** The app's User model; transient fields stay on the server. */
    static final class User {
        final int id;
        String name;
        final String email;
        String gender = "";
        String dob = "";
        String phone = "";
        String country = "";
        String town = "";
        String address = "";
        String longitude = "";
        String latitude = "";
        boolean is_authenticated;
        final String token = randomText(40);
        final String channel;
        String image;
        final String created_at = now();
        String updated_at = created_at;
        List<Category> categories = new ArrayList<>();
        transient String password;
        transient String code;
        transient String social;

        User(int id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.channel = "user-" + id;
        }

        void touch() {
            updated_at = now();
        }
    }

    /** The app's Receipt model; items are listed in the order they were read. */
    static final class Receipt {
        int id;
        int userId;
        String token;
        String number;
        String image;
        String content;
        int status;
        int isApproved;
        String address;
        String latitude;
        String longitude;
        int receiptPoints;
        int itemsPoints;
        int totalPoints;
        int isRemoved;
        List<ReceiptItem> items = new ArrayList<>();
    }

    /** The app's ReceiptItem model: one line of a receipt, tied to its product. */
    static final class ReceiptItem {
        int id;
        Product item;
        String name;
        String quantity;
        String price;
        String currency;
        String code;
        String weight;
        String weightMeasurement;
        String brand;
        String image = "";
        int points;
        String description = "";
        String isApproved = "0";
        String createdAt = now();
        String updatedAt = createdAt;
        double distance;
        Details details;
        transient Receipt receipt;
    }

    /** The app's ReceiptDetails model: where and when the item was bought. */
    static final class Details {
        Object provider;
        String latitude;
        String longitude;
        String serviceProvider;
        String address;
        String region;
        String receiptDate;
        String receiptTime;
        String phone;
        String email;
        String tin;
    }

    /** The app's ProductItem model: items of one name, across receipts. */
    static final class Product {
        int id;
        String name;
        Integer weight;
        String weightMeasurement;
        String brand;
        String description;
        Image defaultImage;
        List<Image> images = new ArrayList<>();
    }

    /** The app's ProductItemImage model. */
    static final class Image {
        final String image;

        Image(String image) {
            this.image = image;
        }
    }

    /** The app's PointTransaction model. */
    static final class PointTransaction {
        int id;
        int points;
        String sign;
        String reference;
        int reference_id;
        String created_at = now();
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    final List<Category> categories =
            Json.resource("/categories.json", new TypeToken<List<Category>>() {}.getType());
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    final List<Receipt> receipts = new ArrayList<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    final Map<Integer, List<PointTransaction>> points = new HashMap<>();
    private int itemIds;
    private int transactionIds;

    /** The product of an item name: names differing only in case and spaces are one product. */
    synchronized Product product(String name) {
        String key = name.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
        Product product = products.get(key);
        if (product == null) {
            product = new Product();
            product.id = products.size() + 1;
            product.name = name.trim();
            products.put(key, product);
        }
        return product;
    }

    synchronized int nextItemId() {
        return ++itemIds;
    }

    /** Adds points to (sign "+") or takes them from (sign "-") the user's balance. */
    synchronized void award(int userId, int amount, String sign, String reference, int referenceId) {
        PointTransaction transaction = new PointTransaction();
        transaction.id = ++transactionIds;
        transaction.points = amount;
        transaction.sign = sign;
        transaction.reference = reference;
        transaction.reference_id = referenceId;
        points.computeIfAbsent(userId, id -> new ArrayList<>()).add(0, transaction);
    }

    /** The user's balance: what was added less what was taken. */
    synchronized int balance(int userId) {
        int balance = 0;
        for (PointTransaction transaction : points.getOrDefault(userId, new ArrayList<>())) {
            balance += "+".equals(transaction.sign) ? transaction.points : -transaction.points;
        }
        return balance;
    }

    synchronized User add(String name, String email) {
        User user = new User(usersByEmail.size() + 1, name, email);
        usersByEmail.put(key(email), user);
        return user;
    }

    synchronized User byEmail(String email) {
        return usersByEmail.get(key(email));
    }

    synchronized User byToken(String token) {
        for (User user : usersByEmail.values()) {
            if (user.token.equals(token)) return user;
        }
        return null;
    }

    /** Makes the user a new 6-digit code and "e-mails" it: prints it on the console. */
    synchronized void sendCode(User user) {
        user.code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        System.out.println("confirmation code for " + user.email + ": " + user.code);
    }

    synchronized String confirmationCode(String email) {
        User user = byEmail(email);
        return user == null ? null : user.code;
    }

    /** The categories with the ids in a list like "1,3"; null if one is unknown. */
    List<Category> categories(String ids) {
        List<Category> picked = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            Category found = null;
            for (Category category : categories) {
                if (String.valueOf(category.id).equals(id.trim())) found = category;
            }
            if (found == null) return null;
            if (!picked.contains(found)) picked.add(found);
        }
        return picked;
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        return text.toString();
    }
}
