// Stand-in for the card switch client library's request types.
package com.velsalin.http.etc;

public class TransCode {
	public static final String CARDQUERY = "CARDQUERY";
}
