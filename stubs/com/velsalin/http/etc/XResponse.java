// Stand-in for the card switch client library's XResponse; its callers only create it.
package com.velsalin.http.etc;

public class XResponse {
}
