// Stand-in for Facebook's Graph API response (a sign-in service, not served): callers read only
// the JSON object handed beside it.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
