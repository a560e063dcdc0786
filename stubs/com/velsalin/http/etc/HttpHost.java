// Stand-in for the card switch client library's address of the switch.
package com.velsalin.http.etc;

public class HttpHost {
	private String serverAddress;
	private int port;
	private String secureKey;

	public String getServerAddress() { return serverAddress; }
	public void setServerAddress(String serverAddress) { this.serverAddress = serverAddress; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getSecureKey() { return secureKey; }
	public void setSecureKey(String secureKey) { this.secureKey = secureKey; }
}
