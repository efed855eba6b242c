/*
 * Stand-in for a browser page with the Java Plug-in. It loads an applet with the page's <param>
 * values, hands it the page's window, whose member named by JSConnectName prints each call it gets,
 * and plays the page's script from standard input: each line "method arg ..." calls the applet's
 * public method of that name with String arguments and prints what it returns.
 */
package host;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import netscape.javascript.JSObject;

public class AppletHost implements AppletStub {
	private final Map<String, String> params;

	private AppletHost(Map<String, String> params) {
		this.params = params;
	}

	public static Applet load(String className, final Map<String, String> params, final PrintStream out) throws Exception {
		Applet applet = (Applet)Class.forName(className).newInstance();
		applet.setStub(new AppletHost(params));
		JSObject.setWindow(applet, new JSObject() {
			@Override
			public Object getMember(final String name) {
				if (!name.equals(params.get("JSConnectName"))) {
					return null;
				}
				return new JSObject() {
					@Override
					public Object getMember(String member) {
						return null;
					}

					@Override
					public Object call(String methodName, Object... args) {
						String list = Arrays.toString(args);
						out.println(new StringBuilder(name).append(".").append(methodName)
								.append("(").append(list.substring(1, list.length() - 1)).append(")").toString());
						return null;
					}
				};
			}

			@Override
			public Object call(String methodName, Object... args) {
				return null;
			}
		});
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Applet applet = load(args[0], params, System.out);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line = null;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("")) {
				continue;
			}
			String[] words = line.split(line.indexOf('\t') != -1 ? "\t" : " ");
			Class<?>[] types = new Class<?>[words.length - 1];
			Arrays.fill(types, String.class);
			try {
				Method method = applet.getClass().getMethod(words[0], types);
				Object result = method.invoke(applet, (Object[])Arrays.copyOfRange(words, 1, words.length));
				if (method.getReturnType() != void.class) {
					System.out.println(result);
				}
			} catch (NoSuchMethodException e) {
				System.err.println(new StringBuilder("no public method ").append(words[0]).append(" with ")
						.append(types.length).append(" String arguments").toString());
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	@Override
	public String getParameter(String name) {
		return params.get(name);
	}

	@Override
	public boolean isActive() {
		// Always true here, while in the Java Plug-in an applet is active only from just before
		// start until just before stop.
		return true;
	}

	@Override
	public URL getDocumentBase() {
		// Gives null, unlike the Plug-in, which gives the URL of the page holding the applet. The
		// same holds for getCodeBase.
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		// Gives null, unlike the Plug-in, which hands every applet a context for showDocument,
		// showStatus and the other applets on the page.
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
	}
}
