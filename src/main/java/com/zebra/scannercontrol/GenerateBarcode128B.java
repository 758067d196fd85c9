package com.zebra.scannercontrol;

/**
 * Builds the Code 128 code set B symbol of a string: Start B, one value per character, the check
 * value and Stop, with the bar and space widths (in modules) that draw them.
 */
public class GenerateBarcode128B {

	static final int START_B = 104;
	static final int STOP = 106;
	/**
	 * FNC3 in code set B. The pairing strings start with the character 3, which stands for it.
	 */
	static final int FNC3 = 96;

	/**
	 * Widths of bar, space, bar, space, bar, space for each value; Stop ends with one more bar.
	 */
	private static final String[] PATTERNS = {
		"212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
		"221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
		"221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
		"212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
		"231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
		"231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
		"314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
		"112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
		"111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
		"214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
		"114131", "311141", "411131", "211412", "211214", "211232", "2331112"
	};

	private final int[] codeValues;
	private final int[] barWidths;

	public GenerateBarcode128B(String content) {
		codeValues = new int[content.length() + 3];
		codeValues[0] = START_B;
		int sum = START_B;
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			codeValues[i + 1] = (c == 3) ? FNC3 : c - 32;
			sum += codeValues[i + 1] * (i + 1);
		}
		codeValues[content.length() + 1] = sum % 103;
		codeValues[content.length() + 2] = STOP;

		StringBuilder widths = new StringBuilder();
		for (int value : codeValues) {
			widths.append(PATTERNS[value]);
		}
		barWidths = new int[widths.length()];
		for (int i = 0; i < barWidths.length; i++) {
			barWidths[i] = widths.charAt(i) - '0';
		}
	}

	/**
	 * Start B, the character values, the check value and Stop.
	 */
	public int[] getCodeValues() {
		return codeValues;
	}

	/**
	 * Module widths, alternating bar and space and starting and ending with a bar.
	 */
	public int[] getBarWidths() {
		return barWidths;
	}

	public int getModuleCount() {
		int modules = 0;
		for (int width : barWidths) {
			modules += width;
		}
		return modules;
	}
}
