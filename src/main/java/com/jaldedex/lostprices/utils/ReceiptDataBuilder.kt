/*
 * Extracts receipt fields from text recognised by Firebase ML Vision and collects them in one
 * JSONObject. build() runs the evaluators in a fixed order. Each one scans the strings in data for
 * case-insensitive keyword or pattern hits, keeps candidates that contain digits, and puts its
 * result under its own keys in the shared jsonObject. A fixed currency is added at the end. Only
 * receiptItems walks textBlocks, reading the item section between a header block and a total-like
 * block. Most fields dedupe their candidates with toSet() and join them into one string, and most
 * become an empty string when nothing qualifies.
 */
package com.jaldedex.lostprices.utils

import android.annotation.SuppressLint

import com.google.firebase.ml.vision.text.FirebaseVisionText

import java.math.BigDecimal
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * Holds the recognised text in two shapes: data, a list of strings scanned by most evaluators, and
 * textBlocks, whose blocks and their lines are read only by receiptItems. Results build up in
 * jsonObject until build() returns it.
 */
internal class ReceiptDataBuilder(
    private val data: ArrayList<String>,
    private val text: String,
    private val textBlocks: MutableList<FirebaseVisionText.TextBlock>
) {
    /**
     * This is the shared result that every evaluator writes into by key. JSONObject.put replaces
     * an existing value, so a second build() call overwrites each field rather than adding to it.
     */
    private var jsonObject: JSONObject = JSONObject()

    /**
     * an array holding the different possible keys that may represent the name of the institution
     * */
    private val nameKeys: Array<String> =
        arrayOf("supermarket", "market", "super", "ltd", "limited", "mall", "shop", "service")

    /**
     * an array holding the different possible keys that may represent the address of the institution
     * */
    private val addressKeys: Array<String> =
        arrayOf(" plot ", " road ", " rd ", " rd. ", " rd, ", "p.o.box ", "box ")

    /**
     * an array holding the different possible keys that may represent the phone contact of the institution
     * */
    private val phoneKeys: Array<String> = arrayOf("phone", "fax", "tel")

    /**
     * an array holding the different possible keys that may represent the date
     * */
    private val dateKeys: Array<String> = arrayOf("date", "date & time")

    /**
     * an array holding the different possible keys that may represent the time
     * */
    private val timeKeys: Array<String> = arrayOf("time", "date & time")

    /**
     * an array holding the different possible keys that may represent the TIN
     * */
    private val tinKeys: Array<String> = arrayOf("tin", "11n")

    /**
     * an array holding the different possible keys that may represent the Vat
     * */
    private val vatKeys: Array<String> = arrayOf("vat")

    /**
     * an array holding the different possible keys that may represent the total
     * */
    private val totalKeys: Array<String> = arrayOf("total", "tota", "otal", "subtotal")

    /**
     * an array holding the different possible keys that may represent the cash amount
     * */
    private val cashKeys: Array<String> = arrayOf("cash", "tendered", "ash")

    /**
     * an array holding the different possible keys that may represent the change
     * */
    private val changeKeys: Array<String> = arrayOf("change", "balance", "oalance", "ohange")

    /**
     * an array holding the different possible keys that may represent the cashier
     * */
    private val cashierKeys: Array<String> =
        arrayOf("you were", "served by", "served", "cashier", "oashier", "ashier")

    /**
     * an array holding the different possible keys that may represent the receipt number
     * */
    private val receiptNumberKeys: Array<String> =
        arrayOf("receipt", " no", " no ", "no ", "invoice")

    /**
     * a regex expression to check if given number string contains digits
     */
    private val numbersRegex: String = "(.)*(\\d)(.)*"

    /**
     * a pattern to match numbers
     */
    private val numbersPattern: Pattern = Pattern.compile(numbersRegex)

    /**
     * patterns to match date
     */
    private val datePatterns: ArrayList<String> =
        arrayListOf("\\d{2,4}-\\d{1,2}-\\d{1,2}\$", "\\d{2,4}/\\d{1,2}/\\d{1,2}\$")

    /**
     * an array of patterns that are used to match date
     */
    private val datePatternElse = arrayListOf("([0-9]{1,2})/([0-9]{1,2})/([0-9]{4})", "([0-9]{1,2})-([0-9]{1,2})-([0-9]{4})")

    /**
     * patterns to match time
     */
    private val timePatterns: ArrayList<String> =
        arrayListOf("\\d{1,2}:\\d{1,2}\$", "\\d{1,2}:\\d{1,2}:\\d{1,2}\$")

    /**
     * an array of patterns that are used to match time
     */
    private val timePatternElse = arrayListOf("([0-9]{1,2}):([0-9]{1,2})","([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})")


    /**
     * method takes in an array of strings and returns the longest string
     * */
    private fun longestString(array: ArrayList<String>): String {
        // Only a strictly longer string replaces the current one, so the first of several equally
        // long strings wins, and an empty list gives an empty string.
        var string = ""
        for (str in array) {
            if (str.length > string.length) {
                string = str
            }
        }
        return string
    }

    /**
     * method to check if a string can convert to an integer
     */
    private fun String.isInt(): Boolean {
        // Decimals such as "12.5", grouped numbers such as "1,000" and values past the Int range
        // such as "3000000000" all return false.
        return this.toIntOrNull() != null
    }

    /**
     * method takes in a string and removes all the elements of the elementList that are found in the string
     */
    private fun String.removeElements(vararg elementList: String): String {
        val keptChars = ConcurrentLinkedQueue<String>()
        for (elem in this) {
            // Each character is compared as a one-character string, so only single-character
            // entries in elementList can remove anything.
            if (!elementList.contains(elem.toString())) {
                keptChars.add(elem.toString())
            }
        }
        return keptChars.joinToString()
    }

    /**
     * method that checks whether string contains more digits than letters
     */
    private fun String.hasMoreDigits(): Boolean {
        // Whitespace is dropped before counting, and every other non-digit, punctuation included,
        // counts against the digits. A tie returns true, so "1a" satisfies both this and
        // hasMoreChars.
        val str = this.replace("\\s".toRegex(), "")
        var numbers = 0
        var others = 0
        for (char in str) {
            if (char.isDigit()) {
                numbers += 1
            } else {
                others += 1
            }
        }
        return numbers >= others
    }

    /**
     * method that checks whether string contains more alphabets than digits
     */
    private fun String.hasMoreChars(): Boolean {
        // This is hasMoreDigits with the comparison reversed. "12,000" has 5 digits to 1 other and
        // returns false, while "Shs12" has 2 to 3 and returns true.
        val str = this.replace("\\s".toRegex(), "")
        var numbers = 0
        var others = 0
        for (elem in str) {
            if (elem.isDigit()) {
                numbers += 1
            } else {
                others += 1
            }
        }
        return numbers <= others
    }

    /**
     * method that returns a number of digits contained in a given string
     */
    private fun String.digits(): Int {
        var count = 0
        for (elem in this) {
            if (elem.isDigit()) {
                count += 1
            }
        }
        return count
    }

    /**
     * method that returns a number of letters contained in a given string
     */
    private fun String.letters(): Int {
        var count = 0
        for (elem in this) {
            // Counts every non-digit, spaces and punctuation included, and unlike hasMoreChars it
            // does not strip whitespace first.
            if (!elem.isDigit()) {
                count += 1
            }
        }
        return count
    }

    /**
     * method that splits a string and keeps only the parts that contain digits
     */
    private fun getNumber(candidates: String): String {
        // Splitting on space, colon and comma and then collecting into a set drops repeats but
        // keeps first-seen order. For "Tel: 0414 123456, Fax: 0414" the set is Tel, an empty
        // token, 0414, 123456 and Fax, and the digit-bearing tokens give "0414, 123456".
        val elements = candidates.split(" ", ":", ",").toMutableSet()
        var num = candidates
        if (elements.isNotEmpty()) {
            val numberTokens: ArrayList<String> = ArrayList()
            for (elem in elements) {
                if (numbersPattern.matcher(elem).matches()) {
                    numberTokens.add(elem)
                }
            }
            num = numberTokens.joinToString(", ")
        }
        return num
    }

    /**
     * method to convert string to digits
     */
    private fun String.parseDigits(): Int {
        var number = ""
        for (char in this) {
            if (char.isDigit()) {
                number += char
            }
        }
        // Only digits are kept, so "1,250.50" gives 125050. A string with no digits leaves number
        // empty, and toInt then throws NumberFormatException, as it does when the digits exceed
        // the Int range.
        return number.toInt()
    }

    /**
     * method to convert string to integer
     */
    private fun toInteger(string: String): Int {
        var strInt = 0
        // Splits on dots and takes the last part as the fraction, with the digits of all earlier
        // parts concatenated as the integer. "12,500.75" becomes "12500.75".
        val parts: List<String> = string.split(".")
        if (parts.isNotEmpty()) {
            if (parts.size >= 2) {
                val decimalPart = parts[parts.size - 1].parseDigits()
                var integerPart = ""
                for ((index, elem) in parts.withIndex()) {
                    if (index != parts.size - 1) {
                        integerPart += elem.parseDigits()
                    }
                }
                val number = "$integerPart.$decimalPart"
                try {
                    // BigDecimal.toInt drops the fraction, so the example above yields 12500. A
                    // failure here leaves the result at 0.
                    strInt = BigDecimal(number).toInt()
                } catch (e: Exception) {
                    // do nothing
                }
            } else {
                try {
                    // With no dot the digits are read whole, so "5,000" gives 5000. A part without
                    // digits throws inside the try and leaves 0.
                    strInt += parts[0].parseDigits()
                } catch (e: Exception) {
                    // do nothing
                }
            }

        }
        return strInt
    }

    /**
     * method to evaluate the name of the institution
     * */
    @SuppressLint("DefaultLocale")
    private fun institutionName() {
        try {
            // data[0] is the fallback name. When data is empty this throws
            // IndexOutOfBoundsException, and the catch below turns that into an empty institution.
            val name: String = this.data[0]
            val altNames: ArrayList<String> = ArrayList()
            for (str in this.data) {
                for (key in nameKeys) {
                    if (str.toLowerCase().contains(key.toLowerCase())) {
                        // A line is added once for each key it contains, so "City Supermarket"
                        // enters three times, via supermarket, market and super. Lines with
                        // several hits therefore weigh more in the random pick below.
                        altNames.add(str)
                    }
                }
            }
            if (altNames.size > 0) {
                // Iterating a toList() copy lets altNames.remove run inside the loop. Each call
                // drops one occurrence, and every copy of a duplicate is visited, so all copies of
                // a line with more than four space-separated words go.
                for (elem in altNames.toList()) {
                    if (elem.split(" ").size > 4) {
                        altNames.remove(elem)
                    }
                }
                if (altNames.size > 0) {
                    // random() means the chosen name can differ between calls when several short
                    // candidates remain.
                    this.jsonObject.put("institution", JavaUtils.removeBackslashes(altNames.random()))
                } else {
                    this.jsonObject.put("institution", JavaUtils.removeBackslashes(name))
                }
            } else {
                this.jsonObject.put("institution", JavaUtils.removeBackslashes(name))
            }
        } catch (e: Exception) {
            this.jsonObject.put("institution", "")
        }
    }

    /**
     * method to evaluate the address of the institution
     * */
    @SuppressLint("DefaultLocale")
    private fun institutionAddress() {
        val altAddresses: ArrayList<String> = ArrayList()
        for (str in this.data) {
            for (key in addressKeys) {
                // The keys carry their own spaces, so a key matches only with those spaces
                // present. "Main Rd, Box 12" matches " rd, " and "box ", whereas a line starting
                // "Plot 5" has no space before "plot".
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    altAddresses.add(str)
                }
            }
        }
        if (altAddresses.size > 0) {
            // Every matching line is kept and joined with spaces, so a line that hits two keys,
            // like the one above, appears twice in the address.
            val address = altAddresses.joinToString(" ")
            this.jsonObject.put("address", JavaUtils.removeBackslashes(address))
        } else {
            this.jsonObject.put("address", "")
        }
    }

    /**
     * method to evaluate the phone contact of the institution
     * */
    @SuppressLint("DefaultLocale")
    private fun institutionPhone() {
        // ConcurrentLinkedQueue has a weakly consistent iterator, so remove can be called while
        // looping over it below without ConcurrentModificationException. The other queues in this
        // class rely on the same property.
        val altPhoneNumbers: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for (str in this.data) {
            for (key in phoneKeys) {
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    altPhoneNumbers.add(str)
                }
            }
        }
        if (altPhoneNumbers.size > 0) {
            for (elem in altPhoneNumbers) {
                // numbersPattern requires a digit somewhere in the whole string, since matches()
                // covers all of it. A labelled line with no number is dropped here.
                if (!numbersPattern.matcher(elem).matches()) {
                    altPhoneNumbers.remove(elem)
                }
            }
            if (altPhoneNumbers.size > 0) {
                // Lines are deduplicated and joined with commas, which getNumber also splits on,
                // so numbers from several lines end up in one comma-separated list.
                val phoneNumbers = altPhoneNumbers.toSet().joinToString(",")
                this.jsonObject.put("phone", getNumber(phoneNumbers))
            } else {
                this.jsonObject.put("phone", "")
            }
        } else {
            this.jsonObject.put("phone", "")
        }
    }

    /**
     * method to evaluate the TIN of the institution
     * */
    @SuppressLint("DefaultLocale")
    private fun institutionTIN() {
        val altTinNumbers: ArrayList<String> = ArrayList()
        for (str in this.data) {
            for (key in tinKeys) {
                // Any line containing "tin" or "11n" anywhere qualifies, ignoring case. No digit
                // check is made, so the picked line can give an empty string from getNumber.
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    altTinNumbers.add(str)
                }
            }
        }
        if (altTinNumbers.size > 0) {
            // random() picks one line when several qualify, so the result can differ between
            // calls.
            val tinNumber: String = altTinNumbers.random()
            this.jsonObject.put("tin", getNumber(tinNumber))
        } else {
            this.jsonObject.put("tin", "")
        }
    }

    /**
     * method to evaluate the cashier name
     * */
    @SuppressLint("DefaultLocale")
    private fun institutionCashier() {
        val altCashiers: ArrayList<String> = ArrayList()
        val cashiers: ArrayList<String> = ArrayList()
        for (str in this.data) {
            for (key in cashierKeys) {
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    altCashiers.add(str)
                }
            }
        }
        if (altCashiers.size > 0) {
            for (str in altCashiers) {
                val list = str.split(" ")
                if (list.isNotEmpty()) {
                    // Only the last space-separated word is kept, so "Served by: ADMIN" gives
                    // "ADMIN", and a line ending in a space gives an empty word. A line matching
                    // both "served" and "served by" is queued twice, and toSet collapses the
                    // repeat.
                    cashiers.add(list[list.size - 1])
                }
            }
            this.jsonObject.put("cashier", JavaUtils.removeBackslashes(cashiers.toSet().joinToString(", ")))
        } else {
            this.jsonObject.put("cashier", "")
        }
    }

    /**
     * method to evaluate the receipt number
     * */
    @SuppressLint("DefaultLocale")
    private fun receiptNumber() {
        val altReceiptNumbers: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for (str in this.data) {
            for (key in receiptNumberKeys) {
                // Keys are plain substrings, so " no" matches any word that starts with "no" after
                // a space. "Receipt No: 004512" matches both "receipt" and " no" and is queued
                // twice until toSet below.
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    altReceiptNumbers.add(str)
                }
            }
        }
        if (altReceiptNumbers.size > 0) {
            for (elem in altReceiptNumbers) {
                if (!numbersPattern.matcher(elem).matches()) {
                    altReceiptNumbers.remove(elem)
                }
            }
            if (altReceiptNumbers.size > 0) {
                val receiptNumberString = altReceiptNumbers.toSet().joinToString(",")
                // getNumber keeps only the tokens that contain digits, giving "004512" for the
                // line above.
                this.jsonObject.put("number", getNumber(receiptNumberString))
            } else {
                this.jsonObject.put("number", "")
            }
        } else {
            this.jsonObject.put("number", "")
        }
    }

    /**
     * method to evaluate the receipt date and time
     * */
    @SuppressLint("DefaultLocale")
    private fun receiptDateTime() {
        val altDate: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        val altTime: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        // Tokens come from all strings joined with spaces and split again, so a date and a time on
        // the same line are tested separately.
        val joinedText = this.data.joinToString(" ")
        val arr = joinedText.split(" ")
        for (str in arr) {
            for (pattern in datePatterns) {
                // Each token must match a pattern in full. "2021/05/12" fits datePatterns,
                // "12/05/2021" fits datePatternElse, and "14:35" fits both time lists, so it is
                // queued twice until toSet removes the repeat.
                if (Pattern.compile(pattern).matcher(str).matches()) {
                    altDate.add(str)
                }
            }
            for (pattern in timePatterns) {
                if (Pattern.compile(pattern).matcher(str).matches()) {
                    altTime.add(str)
                }
            }
            for (pattern in datePatternElse) {
                if (pattern.toRegex().matches(str)) {
                    altDate.add(str)
                }
            }
            for (pattern in timePatternElse) {
                if (pattern.toRegex().matches(str)) {
                    altTime.add(str)
                }
            }
        }
        for (pattern in datePatterns) {
            // Without MULTILINE, $ anchors at the end of the input, so findAll over the joined
            // text finds only a match that ends the whole text, such as a trailing "2021/05/12".
            val matchItems = pattern.toRegex().findAll(joinedText)
            for (element in matchItems) {
                altDate.add(element.value)
            }
        }
        for (pattern in timePatterns) {
            val matchItems = pattern.toRegex().findAll(joinedText)
            for (element in matchItems) {
                altTime.add(element.value)
            }
        }

        val altDateTime: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        val altTimeLines: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for (str in this.data) {
            for (key in dateKeys) {
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    // The label "date & time" is in both key lists, so such a line feeds both
                    // labelled passes below.
                    altDateTime.add(str)
                }
            }
        }
        for (str in this.data) {
            for (key in timeKeys) {
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    altTimeLines.add(str)
                }
            }
        }
        if (altTimeLines.size > 0) {
            for (elem in altTimeLines) {
                if (!numbersPattern.matcher(elem).matches()) {
                    altTimeLines.remove(elem)
                }
            }
            // A labelled line's digit-bearing tokens are its value, less those already read as a
            // date.
            for (str in altTimeLines) {
                for (elem in str.split(" ")) {
                    if (numbersPattern.matcher(elem).matches() && !altDate.contains(elem)) {
                        altTime.add(elem)
                    }
                }
            }
        }
        if (altDateTime.size > 0) {
            for (elem in altDateTime) {
                if (!numbersPattern.matcher(elem).matches()) {
                    altDateTime.remove(elem)
                }
            }
            // The time pass above runs first, so its tokens are already in altTime here. For "Date
            // & Time: 12/05/2021 14:35", the time pass skips the date already found by pattern,
            // and this pass skips "14:35".
            for (str in altDateTime) {
                for (elem in str.split(" ")) {
                    if (numbersPattern.matcher(elem).matches() && !altTime.contains(elem)) {
                        val elements: List<String> = elem.split(" ")
                        if (elements.size >= 2) {
                            altDate.add(elements[0])
                            altTime.add(elements[1])
                        } else {
                            altDate.add(elements[0])
                        }
                    }
                }
            }
        }

        for (elem in altDate) {
            if (!numbersPattern.matcher(elem).matches()) {
                altDate.remove(elem)
            }
        }
        for (elem in altTime) {
            if (!numbersPattern.matcher(elem).matches()) {
                altTime.remove(elem)
            }
        }

        // toSet keeps first-seen order, so pattern matches come before label-derived tokens, and
        // repeats from the several passes appear once.
        this.jsonObject.put("date", JavaUtils.removeBackslashes(altDate.toSet().joinToString(", ")))
        this.jsonObject.put("time", JavaUtils.removeBackslashes(altTime.toSet().joinToString(", ")))
    }

    /**
     * method to evaluate the amounts payed, bought
     * */
    @SuppressLint("DefaultLocale")
    private fun receiptAmount() {
        val tempCashStr: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        // indexCashList records where each labelled string sits in data, for the neighbour
        // fallback below. A string matching both "cash" and "ash" is recorded twice, and toSet
        // later collapses it.
        val indexCashList: ArrayList<Int> = ArrayList()
        val cashList: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for ((index, str) in this.data.withIndex()) {
            for (key in cashKeys) {
                // "ash" also matches a cashier line, whose number is no amount.
                if (str.toLowerCase().contains(key.toLowerCase()) && cashierKeys.none { str.toLowerCase().contains(it) }) {
                    tempCashStr.add(str)
                    indexCashList.add(index)
                }
            }
        }
        // Every digit-bearing token on a labelled string is a candidate, so "Cash 20,000" gives
        // "20,000".
        for (str in tempCashStr) {
            val elems: List<String> = str.split(" ")
            if (elems.isNotEmpty()) {
                for (elem in elems) {
                    if (numbersPattern.matcher(elem).matches()) {
                        cashList.add(elem)
                    }
                }
            }
        }
        // Neighbours are tried only when no labelled string held a digit-bearing token. For cash
        // these are the strings one before and one and two after each label, and each must contain
        // a digit and pass hasMoreDigits.
        if (cashList.isEmpty()) {
            for (index in indexCashList.toSet()) {
                try {
                    // An index below 0 or past the end throws IndexOutOfBoundsException, which the
                    // catch treats as no neighbour. The same holds for every neighbour lookup in
                    // this method.
                    if (numbersPattern.matcher(this.data[(index - 1)]).matches()) {
                        if (this.data[(index - 1)].hasMoreDigits()) {
                            cashList.add(this.data[(index - 1)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index + 1)]).matches()) {
                        if (this.data[(index + 1)].hasMoreDigits()) {
                            cashList.add(this.data[(index + 1)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index + 2)]).matches()) {
                        if (this.data[(index + 2)].hasMoreDigits()) {
                            cashList.add(this.data[(index + 2)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
            }
        }

        val tempTotalStr: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        val indexTotalList: ArrayList<Int> = ArrayList()
        val totalList: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for ((index, str) in this.data.withIndex()) {
            for (key in totalKeys) {
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    // Only lines free of lowercase i, e, m and s pass, and the check is
                    // case-sensitive. "TOTAL 15,000" and "Total 15,000" pass, while "Total items
                    // 3" is skipped.
                    if (!(str.contains("i") || str.contains("e") || str.contains("m") || str.contains(
                            "s"
                        ))
                    ) {
                        tempTotalStr.add(str)
                        indexTotalList.add(index)
                    }
                }
            }
        }
        for (str in tempTotalStr) {
            val elems: List<String> = str.split(" ")
            if (elems.isNotEmpty()) {
                for (elem in elems) {
                    if (numbersPattern.matcher(elem).matches()) {
                        totalList.add(elem)
                    }
                }
            }
        }
        if (totalList.isEmpty()) {
            // The total fallback also tries the string two before each label, which the cash
            // fallback does not.
            for (index in indexTotalList.toSet()) {
                try {
                    if (numbersPattern.matcher(this.data[(index - 1)]).matches()) {
                        if (this.data[(index - 1)].hasMoreDigits()) {
                            totalList.add(this.data[(index - 1)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index - 2)]).matches()) {
                        if (this.data[(index - 2)].hasMoreDigits()) {
                            totalList.add(this.data[(index - 2)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index + 1)]).matches()) {
                        if (this.data[(index + 1)].hasMoreDigits()) {
                            totalList.add(this.data[(index + 1)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index + 2)]).matches()) {
                        if (this.data[(index + 2)].hasMoreDigits()) {
                            totalList.add(this.data[(index + 2)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
            }
        }

        val tempChangeStr: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        val indexChangeList: ArrayList<Int> = ArrayList()
        val changeList: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for ((index, str) in this.data.withIndex()) {
            for (key in changeKeys) {
                if (str.toLowerCase().contains(key.toLowerCase())) {
                    // Only lines without lowercase i, m or s pass. Unlike the total filter, "e" is
                    // allowed, so "Change 5,000" and "Balance 5,000" qualify.
                    if (!(str.contains("i") || str.contains("m") || str.contains("s"))) {
                        tempChangeStr.add(str)
                        indexChangeList.add(index)
                    }
                }
            }
        }
        for (str in tempChangeStr) {
            val elems: List<String> = str.split(" ")
            if (elems.isNotEmpty()) {
                for (elem in elems) {
                    if (numbersPattern.matcher(elem).matches()) {
                        changeList.add(elem)
                    }
                }
            }
        }
        if (changeList.isEmpty()) {
            for (index in indexChangeList.toSet()) {
                try {
                    if (numbersPattern.matcher(this.data[(index - 1)]).matches()) {
                        if (this.data[(index - 1)].hasMoreDigits()) {
                            changeList.add(this.data[(index - 1)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index - 2)]).matches()) {
                        if (this.data[(index - 2)].hasMoreDigits()) {
                            changeList.add(this.data[(index - 2)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index + 1)]).matches()) {
                        if (this.data[(index + 1)].hasMoreDigits()) {
                            changeList.add(this.data[(index + 1)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
                try {
                    if (numbersPattern.matcher(this.data[(index + 2)]).matches()) {
                        if (this.data[(index + 2)].hasMoreDigits()) {
                            changeList.add(this.data[(index + 2)])
                        }
                    }
                } catch (e: Exception) {
                    // do nothing
                }
            }
        }
        // Candidates whose non-digits at least equal their digits are dropped. "12,000" stays with
        // 5 digits to 1, and "Shs12" goes with 2 to 3.
        for (str in totalList) {
            if (str.hasMoreChars()) {
                totalList.remove(str)
            }
        }
        for (str in cashList) {
            if (str.hasMoreChars()) {
                cashList.remove(str)
            }
        }
        for (str in changeList) {
            if (str.hasMoreChars()) {
                changeList.remove(str)
            }
        }
        // Repeats, such as the same token taken from a line that matched two keys, collapse in
        // toSet before joining.
        this.jsonObject.put("total", totalList.toSet().joinToString(", "))
        this.jsonObject.put("cash", cashList.toSet().joinToString(", "))
        this.jsonObject.put("balance", changeList.toSet().joinToString(", "))
    }

    /**
     * method to evaluate the individual items paid for
     * */
    @SuppressLint("DefaultLocale")
    private fun receiptItems() {
        val itemKeys: Array<String> =
            arrayOf("item", "qty", "price", "amount", "iten", "count", "description")
        // Shadows the field totalKeys with three extra end markers, used here only to find where
        // the item list stops.
        val totalKeys: Array<String> = this.totalKeys + arrayOf("tendered", "change", "payment")
        val startEndIndices: ArrayList<Int> = ArrayList()
        val altStartIndices: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()
        val altEndIndices: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()
        for ((index, block) in this.textBlocks.withIndex()) {
            for (key in itemKeys) {
                // A block holding a column header such as "qty" or "price" is a possible start. A
                // block is queued once for each key it contains.
                if (block.text.toLowerCase().contains(key.toLowerCase())) {
                    altStartIndices.add(index)
                }
            }
            for (key in totalKeys) {
                if (block.text.toLowerCase().contains(key.toLowerCase())) {
                    val str = block.text.toLowerCase()
                    if (str.contains("tax")) {
                        // A block containing both "tax" and "invoice" is never an end, because
                        // this condition skips every key for that block.
                        if (str.contains("invoice")) continue
                    }
                    altEndIndices.add(index)
                }
            }
        }
        for (index in altStartIndices) {
            try {
                // Starts after the earliest end are dropped. With no ends, min() returns null, !!
                // throws, and the catch leaves the starts untouched.
                if (index > altEndIndices.min()!!) {
                    altStartIndices.remove(index)
                }
            } catch (e: Exception) {
                // do nothing
            }
        }
        var startIndex = 0
        try {
            // Items begin in the block after the last remaining header. With no header, max() is
            // null, the throw is caught, and startIndex stays 0.
            startIndex += altStartIndices.max()!! + 1
        } catch (e: Exception) {
            // do nothing
        }
        for (index in altEndIndices) {
            if (startIndex > index) {
                altEndIndices.remove(index)
            }
        }
        // Ends before the start were dropped, so endIndex is the first remaining end, or
        // textBlocks.size when none is left. With headers in blocks 2 and 3 and ends in blocks 7
        // and 9, startIndex is 4, endIndex is 7, and blocks 4 to 6 are read.
        var endIndex = this.textBlocks.size
        if (altEndIndices.isNotEmpty()) {
            endIndex = altEndIndices.min()!!
        }
        val nameLines: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        val priceArray: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()
        for ((index, item) in this.textBlocks.withIndex()) {
            if (startIndex <= index) {
                if (endIndex - 1 >= index) {
                    for (line in item.lines) {
                        val str = line.text
                        // A line whose non-digits at least equal its digits, whitespace ignored,
                        // is a name line. Otherwise letters(), which counts spaces, decides: "2 x
                        // 5,000" has 5 digits to 4 non-digits, so it becomes a price line, while
                        // six or more non-digits keep a line as a name.
                        if (str.hasMoreChars()) {
                            nameLines.add(str)
                        } else if (str.hasMoreDigits()) {
                            if (str.letters() >= 6) {
                                nameLines.add(str)
                            } else {
                                priceArray.add(str)
                            }
                        }
                    }
                }
            }
        }
        val itemsList: ArrayList<JSONObject> = ArrayList()
        // Name lines and price lines are paired by position. When its own tokens lack them, the
        // n-th name line takes its price from the n-th price line and its quantity from the
        // (n+1)-th.
        for ((index, str) in nameLines.withIndex()) {
            val itemJsonObject = JSONObject()
            val stringArray: List<String> = str.split(" ")
            val nameWords: ArrayList<String> = ArrayList()
            val quantities: ArrayList<String> = ArrayList()
            val weights: ArrayList<String> = ArrayList()
            val prices: ArrayList<String> = ArrayList()
            // Tokens are sorted into name words, quantity, weight and price.
            // "500ml" (3 digits to 2) contains "m" and goes to weight. "2pcs" (1 to 3) joins the
            // name and also yields quantity "2". "500g" goes to weight, and "2x" goes to price.
            for (elem in stringArray) {
                if (elem.hasMoreChars()) {
                    nameWords.add(elem)
                    if (elem.digits() > 0) {
                        if (elem.contains("m") || elem.contains("l") || elem.contains("k")) {
                            weights.add(elem.parseDigits().toString())
                        } else if (elem.toLowerCase().contains("p") || elem.toLowerCase()
                                .contains("c")
                        ) {
                            quantities.add(elem.parseDigits().toString())
                        }
                    }
                } else if (elem.hasMoreDigits()) {
                    if (elem.letters() > 0) {
                        val element = elem.toLowerCase()
                        if (element.contains("p") || element.contains("c")) {
                            quantities.add(elem)
                        } else {
                            if (element.contains("g")) {
                                if (element.contains("u") || element.contains("x")) {
                                    prices.add(elem)
                                } else {
                                    weights.add(elem)
                                }
                            } else if (element.contains("m") || element.contains("l") || element.contains(
                                    "k"
                                )
                            ) {
                                weights.add(elem)
                            } else if (element.contains("u") || element.contains("x")) {
                                prices.add(elem)
                            } else {
                                prices.add(elem)
                            }
                        }
                    }
                }
            }
            if (prices.isEmpty()) {
                // do the price joining
                try {
                    // A missing price line throws IndexOutOfBoundsException and the price becomes
                    // "0". Tokens containing lowercase p or c count as quantities, and everything
                    // else, words included, as prices.
                    val priceLine = priceArray.toList()[index]
                    val priceElems: List<String> = priceLine.split(" ")
                    for (elem in priceElems) {
                        if (elem.contains("p") || elem.contains("c")) {
                            quantities.add(elem)
                        } else {
                            prices.add(elem)
                        }
                    }
                } catch (e: Exception) {
                    prices.add("0")
                }
            }
            if (quantities.isEmpty()) {
                try {
                    // When no quantity was found, the next price line is split the same way, and
                    // its other tokens are also added to prices. If that line is missing, the
                    // quantity becomes "1".
                    val priceLine = priceArray.toList()[(index + 1)]
                    val priceElems: List<String> = priceLine.split(" ")
                    for (elem in priceElems) {
                        if (elem.contains("p") || elem.contains("c")) {
                            quantities.add(elem)
                        } else {
                            prices.add(elem)
                        }
                    }
                } catch (e: Exception) {
                    quantities.add("1")
                }
            }
            itemJsonObject.put("name", nameWords.joinToString(" "))
            itemJsonObject.put("quantity", quantities.joinToString(", "))
            itemJsonObject.put("weight", weights.joinToString(", "))
            itemJsonObject.put("price", prices.joinToString(", "))
            itemsList.add(itemJsonObject)
        }
        // items is an ArrayList of one JSONObject per name line, each holding name, quantity,
        // weight and price strings. With no name lines the list is empty.
        this.jsonObject.put("items", itemsList)
    }

    /**
     * main method that runs all evaluation methods, that are called to evaluate the contents
     * */
    fun build(): JSONObject {
        // None of the evaluators reads what another has put into jsonObject, so their order
        // changes no value.
        institutionName()
        institutionAddress()
        institutionPhone()
        institutionTIN()
        institutionCashier()
        receiptNumber()
        receiptDateTime()
        receiptAmount()
        receiptItems()
        // currency is a constant and is not read from the text.
        this.jsonObject.put("currency", "UGX")
        return jsonObject
    }
}
