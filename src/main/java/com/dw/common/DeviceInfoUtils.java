/*
 * Static helpers that report facts about the device: files under /proc and /sys are read line by
 * line and parsed, the OpenGL ES version comes from ActivityManager, and the screen size from
 * display metrics. Each file reader is closed in a finally block through close, and read or parse
 * failures give null or 0 instead of an exception.
 */
package com.dw.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfoUtils {

	public static final String UNKNOWN = "unknown";

	/** the processor line of /proc/cpuinfo ("Hardware", else "Processor" / "model name") */
	public static String getCpuString1() {
		// The first Hardware value wins over the first processor value; later lines with the same
		// key are ignored.
		String hardware = null;
		String processor = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines without a colon, such as the blank lines between processor blocks, are
				// skipped.
				int i = line.indexOf(':');
				if (i < 0) {
					continue;
				}
				// Keys are trimmed because /proc/cpuinfo pads them with tabs before the colon.
				String key = line.substring(0, i).trim();
				String value = line.substring(i + 1).trim();
				if (hardware == null && key.equalsIgnoreCase("Hardware")) {
					hardware = value;
				} else if (processor == null && (key.equals("Processor") || key.equalsIgnoreCase("model name"))) {
					processor = value;
				}
			}
		} catch (IOException e) {
			return null;
		} finally {
			close(br);
		}
		return hardware != null ? hardware : processor;
	}

	/** max cpu frequency in kHz, 0 when unknown */
	public static int getMaxCpuFreq() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line = br.readLine();
			// A value that is not a number throws NumberFormatException, which the catch turns
			// into 0.
			return line == null ? 0 : Integer.parseInt(line.trim());
		} catch (Exception e) {
			return 0;
		} finally {
			close(br);
		}
	}

	public static String getOpenGLESVersion(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return null;
		}
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		return info == null ? null : info.getGlEsVersion();
	}

	/** "<width>x<height>" in pixels */
	public static String getScreenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Uses the metrics as they are now, so width and height swap when the screen turns.
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	/** total memory in kB (MemTotal of /proc/meminfo), 0 when unknown */
	public static long getTotalMemory() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// Example: "MemTotal:     3903412 kB" loses its first 9 characters, is trimmed
					// and split on spaces, giving "3903412".
					String[] parts = line.substring(9).trim().split("\\s+");
					return Long.parseLong(parts[0]);
				}
			}
		} catch (Exception e) {
			return 0;
		} finally {
			close(br);
		}
		// A file with no MemTotal line also gives 0.
		return 0;
	}

	private static void close(BufferedReader br) {
		if (br != null) {
			try {
				// An error while closing is ignored, so it cannot replace the caller's result.
				br.close();
			} catch (IOException e) {
			}
		}
	}
}
