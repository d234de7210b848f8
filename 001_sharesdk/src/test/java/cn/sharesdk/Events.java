package cn.sharesdk;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.standin.Device;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Records what a platform reports, as "complete 8", "error 8", "cancel 3". */
public class Events implements PlatformActionListener {
	/**
	 * Reports can come from other threads while await polls from the test's own thread, hence the
	 * synchronized list and the volatile fields.
	 */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	public volatile HashMap<String, Object> res;
	public volatile Throwable error;

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		this.res = res;
		log.add("complete " + action);
	}

	public void onError(Platform platform, int action, Throwable t) {
		error = t;
		log.add("error " + action);
	}

	public void onCancel(Platform platform, int action) {
		log.add("cancel " + action);
	}

	/** waits for the n-th report and returns it */
	public String await(int n) {
		// n counts from 1 in the log's order, so await(2) returns the second report and the first
		// stays in the log.
		Device.await(() -> log.size() >= n);
		return log.get(n - 1);
	}

	/** drops an API helper's shared instance, which would keep another test's platform */
	public static void reset(Class<?> api) throws Exception {
		// The helper must keep its shared instance in a static field named instance. set(null,
		// ...) works only on a static field.
		Field instance = api.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
