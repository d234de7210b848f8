// Stand-in for the hosting app's framework: a name and a value, for parameters, headers and files.
package cn.sharesdk.framework.network;

public class f<T> {
	public final String a;
	public final T b;

	public f(String name, T value) {
		a = name;
		b = value;
	}
}
