// Stand-in for the hosting app's framework: the statistics record of a share.
package cn.sharesdk.framework.statistics.b;

import java.util.ArrayList;
import java.util.HashMap;

public class f {
	public static class a {
		/** id */
		public String a;
		/** text */
		public String b;
		/** urls */
		public ArrayList<String> c = new ArrayList<String>();
		/** image urls */
		public ArrayList<String> d = new ArrayList<String>();
		/** the raw answer */
		public HashMap<String, Object> g;
	}
}
