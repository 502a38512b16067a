/*
 * Builds the fixed lookup tables the Tokenizer normalizes input with: timeTranslate maps German
 * number words from one to sixty onto digit strings, and transportModes lists mode words whose
 * position plus one becomes the transport mode code.
 */
package de.zalrotro.speech;

import java.util.ArrayList;
import java.util.HashMap;

public class Utility {

	/**
	 * Keys are single lower-case words, because prepareInput looks up each space-separated word
	 * after lower-casing; compound numbers such as "einundzwanzig" therefore need their own keys.
	 */
	public HashMap<String, String> timeTranslate = new HashMap<String, String>();
	/**
	 * Order matters: extractTransportMode stores the index plus one and stops at the first entry
	 * found, so "bus" is 1 and "auto" is 3, and reordering entries changes the codes.
	 */
	public ArrayList<String> transportModes = new ArrayList<String>();
	
	// Nachschlagetabellen fuer den Tokenizer
	public Utility() {
		// Values are one or two digits, which is what the \d{1,2} groups of the time patterns
		// accept and Integer.valueOf then parses.
		timeTranslate.put("eins", "1");
		timeTranslate.put("zwei", "2");
		timeTranslate.put("drei", "3");
		timeTranslate.put("vier", "4");
		timeTranslate.put("f\ufffdnf", "5");
		timeTranslate.put("sechs", "6");
		timeTranslate.put("sieben", "7");
		timeTranslate.put("acht", "8");
		timeTranslate.put("neun", "9");
		timeTranslate.put("zehn", "10");
		timeTranslate.put("elf", "11");
		timeTranslate.put("z\ufffdlf", "12");

		timeTranslate.put("dreizehn", "13");
		timeTranslate.put("vierzehn", "14");
		timeTranslate.put("f\ufffdnfzehn", "15");
		timeTranslate.put("sechzehn", "16");
		timeTranslate.put("siebzehn", "17");
		timeTranslate.put("achtzehn", "18");
		timeTranslate.put("neunzehn", "19");

		timeTranslate.put("zwanzig", "20");
		timeTranslate.put("einundzwanzig", "21");
		timeTranslate.put("zweiundzwanzig", "22");
		timeTranslate.put("dreiundzwanzig", "23");
		timeTranslate.put("vierundzwanzig", "24");
		timeTranslate.put("f\ufffdnfundzwanzig", "25");
		timeTranslate.put("sechsundzwanzig", "26");
		timeTranslate.put("siebenundzwanzig", "27");
		timeTranslate.put("achtundzwanzig", "28");
		timeTranslate.put("neunundzwanzig", "29");

		timeTranslate.put("drei\ufffdig", "30");
		timeTranslate.put("einunddrei\ufffdig", "31");
		timeTranslate.put("zweiunddrei\ufffdig", "32");
		timeTranslate.put("dreiunddrei\ufffdig", "33");
		timeTranslate.put("vierunddrei\ufffdig", "34");
		timeTranslate.put("f\ufffdnfunddrei\ufffdig", "35");
		timeTranslate.put("sechsunddrei\ufffdig", "36");
		timeTranslate.put("siebenunddrei\ufffdig", "37");
		timeTranslate.put("achtunddrei\ufffdig", "38");
		timeTranslate.put("neununddrei\ufffdig", "39");

		timeTranslate.put("vierzig", "40");
		timeTranslate.put("einundvierzig", "41");
		timeTranslate.put("zweiundvierzig", "42");
		timeTranslate.put("dreiundvierzig", "43");
		timeTranslate.put("vierundvierzig", "44");
		timeTranslate.put("f\ufffdnfundvierzig", "45");
		timeTranslate.put("sechsundvierzig", "46");
		timeTranslate.put("siebenundvierzig", "47");
		timeTranslate.put("achtundvierzig", "48");
		timeTranslate.put("neunundvierzig", "49");

		timeTranslate.put("f\ufffdnfzig", "50");
		timeTranslate.put("einundf\ufffdnfzig", "51");
		timeTranslate.put("zweiundf\ufffdnfzig", "52");
		timeTranslate.put("dreiundf\ufffdnfzig", "53");
		timeTranslate.put("vierundf\ufffdnfzig", "54");
		timeTranslate.put("f\ufffdnfundf\ufffdnfzig", "55");
		timeTranslate.put("sechsundf\ufffdnfzig", "56");
		timeTranslate.put("siebenundf\ufffdnfzig", "57");
		timeTranslate.put("achtundf\ufffdnfzig", "58");
		timeTranslate.put("neunundf\ufffdnfzig", "59");
		timeTranslate.put("sechzig", "60");
	
		// Array mit allen möglichen Transportmoeglichkeiten
				transportModes.add("bus");
				transportModes.add("mitfahren");
				transportModes.add("auto");
				transportModes.add("fahrrad");
				// A two-word entry can still match, because extractTransportMode searches the
				// whole padded text rather than single words.
				transportModes.add("zu fu\ufffd");
				transportModes.add("taxi");
				transportModes.add("drk");
	}
}
