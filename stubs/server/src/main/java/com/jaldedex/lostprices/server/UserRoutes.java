// Part of the LostPrices server stand-in: categories and the user's sign-up, sign-in and profile routes.
package com.jaldedex.lostprices.server;

import com.jaldedex.lostprices.server.Router.Refusal;
import com.jaldedex.lostprices.server.Router.Reply;
import com.jaldedex.lostprices.server.Router.Request;
import com.jaldedex.lostprices.server.Store.Category;
import com.jaldedex.lostprices.server.Store.User;

import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class UserRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private final Store store;

    UserRoutes(Store store) {
        this.store = store;
    }

    void addTo(Router router) {
        router.add("GET", "api/categories", request -> Reply.ok(store.categories))
                .add("POST", "api/register", this::register)
                .add("POST", "api/authenticate", this::authenticate)
                .add("POST", "api/set-password", this::setPassword)
                .add("POST", "api/login", this::login)
                .add("POST", "api/finish-registration", this::finishRegistration)
                .add("POST", "api/social-auth", this::socialAuth)
                .add("POST", "api/social-register", this::socialRegister)
                .add("POST", "api/reset-password", this::resetPassword);
    }

    private Reply register(Request request) {
        String name = request.required("name");
        String email = email(request);
        if (!email.isEmpty() && store.byEmail(email) != null) request.problem("The email has already been taken.");
        List<Category> categories = categories(request);
        request.check();
        User user = profile(store.add(name, email), request, name, categories);
        store.sendCode(user);
        return Reply.ok(user);
    }

    private Reply authenticate(Request request) {
        User user = byToken(request);
        String email = request.required("email");
        String code = request.required("code");
        request.check();
        if (!user.email.equalsIgnoreCase(email)) throw Refusal.error(404, "No user has this token and email.");
        if (!code.equals(user.code)) throw Refusal.error(401, "The confirmation code is wrong.");
        user.is_authenticated = true;
        user.touch();
        return Reply.ok(user);
    }

    private Reply setPassword(Request request) {
        User user = byToken(request);
        String password = request.required("password");
        if (!password.isEmpty() && password.length() < 6) request.problem("The password must be at least 6 characters.");
        request.check();
        if (!user.is_authenticated) throw Refusal.error(403, "The email address is not confirmed yet.");
        user.password = password;
        user.touch();
        return Reply.ok(user);
    }

    private Reply login(Request request) {
        String email = email(request);
        String password = request.required("password");
        request.check();
        User user = store.byEmail(email);
        if (user == null || !password.equals(user.password)) {
            throw Refusal.error(401, "These credentials do not match our records.");
        }
        return Reply.ok(user);
    }

    private Reply finishRegistration(Request request) {
        User user = byToken(request);
        String address = request.required("address");
        String longitude = coordinate(request, "longitude");
        String latitude = coordinate(request, "latitude");
        request.check();
        user.address = address;
        user.country = request.field("country");
        user.town = request.field("town");
        user.longitude = longitude;
        user.latitude = latitude;
        user.touch();
        return Reply.ok(user);
    }

    private Reply socialAuth(Request request) {
        String email = email(request);
        String social = request.required("social");
        request.check();
        User user = store.byEmail(email);
        boolean created = user == null;
        if (created) {
            user = store.add(request.field("name"), email);
            user.social = social;
        }
        // The sign-in service has vouched for the address.
        user.is_authenticated = true;
        user.touch();
        return new Reply(created ? 201 : 200, user);
    }

    private Reply socialRegister(Request request) {
        String email = email(request);
        String name = request.required("name");
        List<Category> categories = categories(request);
        request.check();
        User user = store.byEmail(email);
        if (user == null || user.social == null) throw Refusal.error(404, "No social sign-in has this email.");
        return Reply.ok(profile(user, request, name, categories));
    }

    private Reply resetPassword(Request request) {
        String email = email(request);
        request.check();
        if (store.byEmail(email) == null) throw Refusal.error(404, "We can't find a user with that email address.");
        return Reply.ok(new Json.ServerResponse("success", "A password reset link has been sent to " + email + ".",
                200, Collections.<String>emptyList()));
    }

    /** Writes the checked sign-up fields into the user. */
    private static User profile(User user, Request request, String name, List<Category> categories) {
        user.name = name;
        user.gender = request.field("gender");
        user.dob = request.field("dob");
        user.phone = request.field("phone");
        user.categories = categories;
        user.touch();
        return user;
    }

    /** The categories of the body's list of ids like "1,3". */
    private List<Category> categories(Request request) {
        List<Category> categories = store.categories(request.field("categories"));
        if (categories == null) request.problem("The selected categories are invalid.");
        return categories;
    }

    /** The user of the body's token; refuses a missing or unknown one. */
    private User byToken(Request request) {
        User user = store.byToken(request.field("token"));
        if (user == null) throw Refusal.error(404, "No user has this token.");
        return user;
    }

    private String email(Request request) {
        String email = request.required("email");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) request.problem("The email must be a valid email address.");
        return email;
    }

    private String coordinate(Request request, String name) {
        String value = request.required(name);
        try {
            if (!value.isEmpty()) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            request.problem("The " + name + " must be a number.");
        }
        return value;
    }
}
