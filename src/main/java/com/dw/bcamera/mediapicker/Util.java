/*
 * Holds PickerData, a plain pair of a path and a long, and cannot be instantiated.
 */
package com.dw.bcamera.mediapicker;

public class Util {

	public static class PickerData {
		public String dataPath;
		public long dateToken;

		public PickerData() {
		}
	}

	private Util() {
	}
}
