/*
 * Builds each server route once per instance by appending a fixed path to the API base, which is
 * the host followed by "api/"; for example, emailLogin is the host plus "api/login". The host is
 * read from the system property when the object is created. A later change to the property
 * therefore reaches only instances made afterwards, which the upload failure test depends on.
 */
package com.jaldedex.lostprices.utils;

/**
 * The server's addresses. The host is a setting: the system property "lostprices.host"
 * (ending with "/"); the default is only a placeholder.
 */
public class Routes {
    public final String HOST_END_POINT = System.getProperty("lostprices.host", "http://lostprices.invalid/");
    public final String END_POINT = HOST_END_POINT + "api/";

    public final String emailLogin = END_POINT + "login";
    public final String socialAuth = END_POINT + "social-auth";
    public final String emailSignUp = END_POINT + "register";
    public final String socialSignUp = END_POINT + "social-register";
    public final String authenticateUser = END_POINT + "authenticate";
    public final String setPassword = END_POINT + "set-password";
    public final String finishRegistration = END_POINT + "finish-registration";
    public final String resetPassword = END_POINT + "reset-password";
    public final String getCategories = END_POINT + "categories";
    public final String searchItem = END_POINT + "search";
    public final String uploadReceipt = END_POINT + "receipt/upload";
    public final String userUploadedReceipts = END_POINT + "receipts";
    public final String userItemsToVerify = END_POINT + "verify-items";
    /**
     * These two end with a slash, ready for a further path segment to be appended.
     */
    public final String verifyItem = END_POINT + "verify-item/";
    public final String verifyItemUpload = END_POINT + "verify-item-upload/";
    public final String userTransactionPoints = END_POINT + "points";

    /**
     * Getter-style accessors exist for only these seven fields, and every field is public as well.
     */
    public String getHOST_END_POINT() { return HOST_END_POINT; }
    public String getSetPassword() { return setPassword; }
    public String getUserUploadedReceipts() { return userUploadedReceipts; }
    public String getUserItemsToVerify() { return userItemsToVerify; }
    public String getVerifyItem() { return verifyItem; }
    public String getVerifyItemUpload() { return verifyItemUpload; }
    public String getUserTransactionPoints() { return userTransactionPoints; }
}
