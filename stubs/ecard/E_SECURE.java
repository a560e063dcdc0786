// Stand-in for the card system's PIN codec for e_cardholder.card_pin (the real library is not to be had here).
// A card-keyed value is "K" and one digit a PIN digit, each the PIN digit plus the card number's digit at the
// same place from its end, modulo 10; a plain value is "P" and one digit a PIN digit, each the PIN digit plus 7,
// modulo 10. A value the decoder cannot read gives null.
package ecard;

public class E_SECURE {

	public String f_decode(String enc, String cardNum) {
		String card = cardNum == null ? "" : cardNum.replaceAll("\\D", "");
		if (enc == null || !enc.matches("K\\d+") || card.length() < enc.length() - 1) return null;
		StringBuilder pin = new StringBuilder();
		for (int i = 1; i < enc.length(); i++) {
			int key = card.charAt(card.length() - i) - '0';
			pin.append((enc.charAt(i) - '0' - key + 10) % 10);
		}
		return pin.toString();
	}

	public String f_decode(String enc) {
		if (enc == null || !enc.matches("P\\d+")) return null;
		StringBuilder pin = new StringBuilder();
		for (int i = 1; i < enc.length(); i++) {
			pin.append((enc.charAt(i) - '0' + 3) % 10);
		}
		return pin.toString();
	}
}
