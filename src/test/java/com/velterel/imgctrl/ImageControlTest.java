package com.velterel.imgctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import host.AppletHost;

public class ImageControlTest {
	private final ByteArrayOutputStream page = new ByteArrayOutputStream();

	private ImageControl load(String... params) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return (ImageControl)AppletHost.load(ImageControl.class.getName(), map, new PrintStream(page, true, "UTF-8"));
	}

	@Test
	public void initCallsOnLoadCompleteOnceOnTheNamedPageObject() throws Exception {
		ImageControl applet = load("JSConnectName", "imgConnector");
		assertTrue(applet.isInit());
		applet.init();
		load();
		assertEquals("imgConnector.onLoadComplete()\n", page.toString("UTF-8"));
	}
}
