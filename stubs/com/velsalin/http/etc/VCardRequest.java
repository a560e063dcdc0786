// Stand-in for the card switch client library's card request, which comes back filled as the reply.
package com.velsalin.http.etc;

public class VCardRequest {
	private String otherReference;
	private String mobileNumber;
	private String accountNumber;
	private String requestType;
	private String schemeCode;
	private int response = -1;
	private String cardNumber;
	private String firstName;
	private String lastName;

	public String getOtherReference() { return otherReference; }
	public void setOtherReference(String otherReference) { this.otherReference = otherReference; }
	public String getMobileNumber() { return mobileNumber; }
	public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
	public String getAccountNumber() { return accountNumber; }
	public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }
	public String getRequestType() { return requestType; }
	public void setRequestType(String requestType) { this.requestType = requestType; }
	public String getSchemeCode() { return schemeCode; }
	public void setSchemeCode(String schemeCode) { this.schemeCode = schemeCode; }
	public int getResponse() { return response; }
	public String getCardNumber() { return cardNumber; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
}
