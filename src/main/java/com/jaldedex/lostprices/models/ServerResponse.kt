/*
 * Generic response holder: type and message strings, an integer status and a list of string
 * arguments.
 */
package com.jaldedex.lostprices.models

class ServerResponse(var type: String, var message: String, var status: Int, var args: List<String>)
