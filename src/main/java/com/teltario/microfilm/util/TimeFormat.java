/*
 * Formats a millisecond position as a "mm:ss" string, rounding to the nearest whole second.
 */
package com.teltario.microfilm.util;

public class TimeFormat {
	public static String msecToTimeFormat(int timePosition) {
			String time = "";
			// For example, 89,500 ms gives 89.5, which rounds to 90 seconds and produces "01:30".
			int timer = Math.round(timePosition / (float) 1000);
			// Minutes are never folded into hours, so 6,000 seconds prints as "100:00".
			if (timer >= 60) {
				if ((timer / 60) < 10)
					time += "0" + String.valueOf(timer / 60) + ":";
				else
					time += String.valueOf(timer / 60) + ":";

				if ((timer % 60) < 10)
					time += "0" + String.valueOf(timer % 60);
				else
					time += String.valueOf(timer % 60);
			} else {
				time += "00:";
				if ((timer % 60) < 10)
					time += "0" + String.valueOf(timer % 60);
				else
					time += String.valueOf(timer % 60);
			}

			return time;
	}
}
