/*
 * Keeps app state in the default SharedPreferences: the raw category JSON, the user's chosen
 * categories, a registration stage and a list of captured receipts. Each list is stored as one
 * JSON string under its own key. Every update reads the whole list, changes it in memory,
 * re-serializes it with Gson and writes it back. Reads fall back to an empty JSON array when a key
 * is missing.
 */
package com.jaldedex.lostprices.providers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.jaldedex.lostprices.models.Category
import com.jaldedex.lostprices.models.Receipt

class LocalSavedData(context: Context) {

    private val context = context
    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * One editor is created per instance and shared by every save method.
     */
    private val  sharedPreferencesEditor =  sharedPreferences.edit()
    private val CAPTURED_IMAGES_KEY = "captured_images"


    /**
     * The string is stored without being checked, so getCategoriesFromSharedPreferences can read
     * it back only if it is a JSON array of Category.
     */
    fun saveCategoriesToSharedPreferences(data: String){
        sharedPreferencesEditor.putString("categories", data)
        sharedPreferencesEditor.apply()
        sharedPreferencesEditor.commit()
    }

    fun getCategoriesFromSharedPreferences(): List<Category>{
        val cats = sharedPreferences.getString("categories", "[]")
        var gson = GsonBuilder().create()
        return gson.fromJson(cats, object : TypeToken<List<Category>>() {}.type) as List<Category>
    }

    /**
     * The list is turned into a set before saving, so adding a category that is already stored
     * does not duplicate it. Removing a category that is not stored changes nothing. Both cases
     * depend on how Category defines equality.
     */
    fun saveUserCategoriesInSharedPreferences(category: Category,isChecked: Boolean){

        var userCategories = getUserCategoriesInSharedPreferences().toMutableList()
        if(isChecked){
            userCategories.add(category)
        }else{
            userCategories.remove(category)
        }

        var gson = Gson()
        var userCategoriesJson = gson.toJson(userCategories.toSet())

        sharedPreferencesEditor.putString("user_categories", userCategoriesJson)
        sharedPreferencesEditor.apply()
        sharedPreferencesEditor.commit()

    }

    fun getUserCategoriesInSharedPreferences(): List<Category> {

        val userCategoriesJson = sharedPreferences.getString("user_categories", "[]")
        var gson = GsonBuilder().create()

        var userCategories:List<Category> = mutableListOf()

        if (userCategoriesJson != null) {
            userCategories = gson.fromJson(userCategoriesJson, object : TypeToken<List<Category>>() {}.type) as List<Category>
        }

        return userCategories

    }


    /**
     * A stage that was never saved reads back as 0 in the getter below.
     */
    fun saveRegistrationStageInSharedPreferences(stage:Int){
        sharedPreferencesEditor.putInt("stage", stage)
        sharedPreferencesEditor.apply()
        sharedPreferencesEditor.commit()
    }

    fun getRegistrationStageFromSharedPreferences(): Int {
        return sharedPreferences.getInt("stage", 0)
    }

    fun getCapturedImagesFromSharedPreferences(): List<Receipt>{
        var capturedImagesJson = sharedPreferences.getString(CAPTURED_IMAGES_KEY, "[]")
        var gson = GsonBuilder().create()

        var receipts : List<Receipt> = mutableListOf()
        if (capturedImagesJson != null) {
            receipts = gson.fromJson(capturedImagesJson, object : TypeToken<List<Receipt>>() {}.type) as List<Receipt>
        }
        return receipts
    }

    /**
     * The new receipt is appended without checking its token, so saving the same receipt twice
     * stores two entries.
     */
    fun saveCapturedImagesInSharedPreferences(image: Receipt){
        var images = getCapturedImagesFromSharedPreferences().toMutableList()
        images.add(image)
        var gson = Gson()
        var imagesArray = gson.toJson(images)

        sharedPreferencesEditor.putString(CAPTURED_IMAGES_KEY, imagesArray)
        sharedPreferencesEditor.apply()
        sharedPreferencesEditor.commit()

    }
    /**
     * Only receipts whose content is still empty get the text, so existing text is never
     * overwritten. Every receipt with the token is updated, not just the first.
     */
    fun setTextToCapturedImage(token: String, text: String) {
        val images = getCapturedImagesFromSharedPreferences()

        for (image in images){
            if(image.token == token && image.content == ""){
                image.content = text
            }
        }

        var gson = Gson()
        var imagesArray = gson.toJson(images)

        sharedPreferencesEditor.putString(CAPTURED_IMAGES_KEY, imagesArray)
        sharedPreferencesEditor.apply()
        sharedPreferencesEditor.commit()

    }

    /**
     * The status is overwritten whatever its current value. An unknown token writes the list back
     * unchanged.
     */
    fun updateCapturedImageStatus(token: String, status: Int) {
        val images = getCapturedImagesFromSharedPreferences()

        for (image in images){
            if(image.token == token){
                image.status = status
            }
        }

        var gson = Gson()
        var imagesArray = gson.toJson(images)

        sharedPreferencesEditor.putString(CAPTURED_IMAGES_KEY, imagesArray)
        sharedPreferencesEditor.apply()
        sharedPreferencesEditor.commit()
    }

    /**
     * Returns the first match, or null if no receipt matches. The result is a freshly deserialized
     * copy, so changing it alters nothing stored until it is saved again.
     */
    fun getSingleCapturedImage(token: String): Receipt? {
        var capturedImages = sharedPreferences.getString(CAPTURED_IMAGES_KEY, "[]")
        var gson = GsonBuilder().create()

        if (capturedImages != null) {
            for (receipt in gson.fromJson(capturedImages, object : TypeToken<List<Receipt>>() {}.type) as List<Receipt>) {
                if(token == receipt.token){
                    return receipt;
                }
            }
        }
        return null;
    }



}
