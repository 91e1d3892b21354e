// Part of the LostPrices server stand-in: the data it holds, in memory, in the app's model shapes.
package com.jaldedex.lostprices.server;

import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    final List<Category> categories =
            Json.resource("/categories.json", new TypeToken<List<Category>>() {}.getType());
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();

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
