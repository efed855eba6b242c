/*
 * Stand-in for netscape.javascript.JSObject of the browser's Java Plug-in, which is gone with the
 * browsers that ran it. It holds only what ImageControl calls, and setWindow, by which a host
 * hands an applet the window of its page.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject {
	private static final Map<Applet, JSObject> windows = new WeakHashMap<Applet, JSObject>();

	public static synchronized void setWindow(Applet applet, JSObject window) {
		windows.put(applet, window);
	}

	public static synchronized JSObject getWindow(Applet applet) {
		return windows.get(applet);
	}

	public abstract Object getMember(String name);

	public abstract Object call(String methodName, Object... args);
}
