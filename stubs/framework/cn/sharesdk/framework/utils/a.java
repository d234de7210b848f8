// Stand-in for the hosting app's framework: URL encoding that throws nothing checked.
package cn.sharesdk.framework.utils;

import java.net.URLEncoder;

public class a {
	public static String c(String text, String charset) {
		try {
			return URLEncoder.encode(text, charset);
		} catch (Throwable t) {
			e.c(t);
			return text;
		}
	}
}
