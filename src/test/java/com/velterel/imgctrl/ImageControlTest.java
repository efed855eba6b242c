/*
 * Exercises ImageControl the way a page would. Each test loads it through AppletHost, whose fake
 * JavaScript window prints the calls the applet makes into the page buffer, and then calls the
 * applet's public methods directly. The clipboard tests put a Transferable on the system clipboard
 * with paste and compare the JSON that getAllowEditorClipboardData returns; offer builds such a
 * Transferable from alternating flavor and data arguments. The upload tests start UploadServer on
 * a free loopback port and check the JSON that imageUpload gathers from its answers, or the
 * failure it reports. The clipboard tests need a real system clipboard: under a headless JVM,
 * Toolkit throws HeadlessException.
 */
package com.velterel.imgctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;
import host.UploadServer;

public class ImageControlTest {
	/**
	 * Gives each test a fresh directory, which JUnit deletes after the test.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Collects every line the fake window prints. JUnit builds a new test instance per method, so
	 * each test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream page = new ByteArrayOutputStream();

	/**
	 * Arguments alternate key and value, so load("JSConnectName", "imgConnector") gives
	 * {JSConnectName=imgConnector}. An odd count fails at params[i + 1]. AppletHost.load has
	 * already run init and start when this returns.
	 */
	private ImageControl load(String... params) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			map.put(params[i], params[i + 1]);
		}
		return (ImageControl)AppletHost.load(ImageControl.class.getName(), map, new PrintStream(page, true, "UTF-8"));
	}

	@Test
	public void initCallsOnLoadCompleteOnceOnTheNamedPageObject() throws Exception {
		// Only one line is expected, even after a second init and a second applet loaded without
		// JSConnectName, so neither of those may print anything.
		ImageControl applet = load("JSConnectName", "imgConnector");
		assertTrue(applet.isInit());
		applet.init();
		load();
		assertEquals("imgConnector.onLoadComplete()\n", page.toString("UTF-8"));
	}

	private static String paste(ImageControl applet, Transferable copied) {
		// The clipboard owner is null because no test needs to hear when its contents are
		// replaced.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(copied, null);
		return applet.getAllowEditorClipboardData();
	}

	/**
	 * Pairs are (DataFlavor, data), so offer(htmlFlavor, "<i>hi</i>", stringFlavor, "hi") offers
	 * two flavors. offer() offers none.
	 */
	private static Transferable offer(final Object... flavorsAndData) {
		return new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				DataFlavor[] flavors = new DataFlavor[flavorsAndData.length / 2];
				for (int i = 0; i < flavors.length; i++) {
					flavors[i] = (DataFlavor)flavorsAndData[i * 2];
				}
				return flavors;
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				// Matching uses DataFlavor.equals, which compares the MIME type and the
				// representation class.
				return Arrays.asList(getTransferDataFlavors()).contains(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				for (int i = 0; i < flavorsAndData.length; i += 2) {
					// The first pair whose flavor matches wins. A flavor that is not offered
					// throws, as the Transferable contract requires.
					if (flavor.equals(flavorsAndData[i])) {
						return flavorsAndData[i + 1];
					}
				}
				throw new UnsupportedFlavorException(flavor);
			}
		};
	}

	@Test
	public void clipboardTextComesBackAsJson() throws Exception {
		ImageControl applet = load();
		// The expected JSON escapes backslash, quote and newline. The Java text c:\x, a newline
		// and end must come back as c:\\x\nend inside the data string. HtmlSelection is an inner
		// class, hence applet.new.
		assertEquals("{\"type\":\"html\", \"data\":\"<p class=\\\"a\\\">c:\\\\x\\nend</p>\"}",
				paste(applet, applet.new HtmlSelection("<p class=\"a\">c:\\x\nend</p>")));
		assertEquals("{\"type\":\"plain\", \"data\":\"say \\\"hi\\\"\\r\\n\\tbye\"}", paste(applet, new StringSelection("say \"hi\"\r\n\tbye")));
		// When both HTML and plain text are offered, the type becomes multi and data becomes an
		// object with both keys.
		assertEquals("{\"type\":\"multi\", \"data\":{\"html\":\"<i>hi</i>\",\"plain\":\"hi\"}}",
				paste(applet, offer(new DataFlavor("text/html; class=java.lang.String"), "<i>hi</i>", DataFlavor.stringFlavor, "hi")));
		// An empty Transferable must yield an empty string, not JSON.
		assertEquals("", paste(applet, offer()));
	}

	@Test
	public void clipboardImageComesBackAsPngDataUrl() throws Exception {
		String json = paste(load(), offer(DataFlavor.imageFlavor, new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB)));
		// The pattern pins the exact separators, including the spaces after "image", and after the
		// height. It captures the base64 payload and the reported size.
		Matcher m = Pattern.compile("\\{\"type\":\"image\", \"data\":\\[\\{\"path\":\"[^\"]+\\.png\",\"dataURL\":\"data:image/png;base64,([^\"]+)\",\"width\":7,\"height\":5, \"size\":(\\d+)}]}").matcher(json);
		assertTrue(json, m.matches());
		byte[] png = Base64.getDecoder().decode(m.group(1));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(7, image.getWidth());
		assertEquals(5, image.getHeight());
		// The size must be the byte count of the decoded PNG, not width times height.
		assertEquals(png.length, Integer.parseInt(m.group(2)));
	}

	@Test
	public void clipboardFileListListsImagesAlone() throws Exception {
		// An upper-case .PNG extension must still count as an image, while notes.txt must be left
		// out. A file entry carries its path and its on-disk length, but no dataURL.
		File png = folder.newFile("red.PNG");
		ImageIO.write(new BufferedImage(3, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		File text = folder.newFile("notes.txt");
		assertEquals(new StringBuilder("{\"type\":\"image\", \"data\":[{\"path\":\"").append(png.getAbsolutePath())
				.append("\",\"width\":3,\"height\":4, \"size\":").append(png.length()).append("}]}").toString(),
				paste(load(), offer(DataFlavor.javaFileListFlavor, Arrays.asList(png, text))));
	}

	@Test
	public void imageUploadPostsFilesByPathAndUrlWithTheTextFields() throws Exception {
		// served/web.png (300 bytes) is what the server hands back on GET. a and b hold 100 and
		// 200 bytes. notes.png is created empty.
		File served = folder.newFolder("served");
		Files.write(new File(served, "web.png").toPath(), new byte[300]);
		File a = folder.newFile("a.png");
		Files.write(a.toPath(), new byte[100]);
		File b = folder.newFile("b.png");
		Files.write(b.toPath(), new byte[200]);
		File notes = folder.newFile("notes.png");
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		HttpServer server = UploadServer.start(0, served);
		try {
			String base = new StringBuilder("http://127.0.0.1:").append(server.getAddress().getPort()).append("/").toString();
			ImageControl applet = load();
			paste(applet, offer(DataFlavor.javaFileListFlavor, Arrays.asList(a, b)));
			applet.imageUploadPostUrl(base);
			applet.imageUploadFileField("image1");
			applet.imageUploadFileField("image2");
			applet.imageUploadTextField("editor", "caf\u00e9");
			applet.imageUploadFile("\uc0ac\uc9c4.png", a.getPath());
			applet.imageUploadFile("b.png", b.getPath());
			applet.imageUploadFile("notes.png", notes.getPath());
			applet.imageUploadURL("web.png", base + "web.png");

			String result = applet.imageUpload();
			// The result must be a JSON array of the server's answers, joined by "\r\n," and
			// closed by "\r\n]". The text fields are expected in every answer.
			assertTrue(result, result.startsWith("[{\"fields\":{\"editor\":\"caf\u00e9\"},\"files\":[") && result.endsWith("]}\r\n]"));
			Map<String, String> sizes = new TreeMap<String, String>();
			for (String answer : result.split("\r\n,")) {
				assertTrue(answer, answer.contains("{\"fields\":{\"editor\":\"caf\u00e9\"}"));
				Matcher m = Pattern.compile("\\{\"field\":\"image(\\d)\",\"name\":\"([^\"]+)\",\"size\":(\\d+)").matcher(answer);
				// Within each answer, the file fields must appear as image1, image2, ..., counting
				// from 1 again in every answer.
				for (int field = 1; m.find(); field++) {
					assertEquals(Integer.toString(field), m.group(1));
					sizes.put(m.group(2), m.group(3));
				}
			}
			// TreeMap sorts the keys, so toString is stable. Keys are the names passed to the
			// applet, not the file names on disk. notes.png must be missing, and web.png must
			// arrive with the 300 bytes fetched from its URL.
			assertEquals("{b.png=200, web.png=300, \uc0ac\uc9c4.png=100}", sizes.toString());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The timeout keeps a hung connection from stalling the build.
	 */
	@Test(timeout = 30000)
	public void imageUploadFailsWithoutUrlFieldFileOrServer() throws Exception {
		ImageControl applet = load();
		// The checks are expected in this order: post URL, URL syntax, file field, then files.
		// Each step supplies the piece the previous check complained about.
		assertTrue(applet.imageUpload().contains("\"FAILURE\", \"message\":\"Post url not set"));
		applet.imageUploadPostUrl("upload");
		// "upload" has no scheme, so URL parsing fails and the exact message MalformedURL is
		// expected.
		assertEquals("{\"result\":\"FAILURE\", \"message\":\"MalformedURL\"}", applet.imageUpload());
		applet.imageUploadPostUrl("http://localhost/upload");
		assertTrue(applet.imageUpload().contains("\"FAILURE\", \"message\":\"File field not set"));
		applet.imageUploadFileField("image1");
		assertTrue(applet.imageUpload().contains("\"FAILURE\", \"message\":\"File not set"));

		HttpServer server = UploadServer.start(0, folder.getRoot());
		String base = new StringBuilder("http://127.0.0.1:").append(server.getAddress().getPort()).append("/").toString();
		applet.imageUploadPostUrl(base);
		applet.imageUploadURL("gone.png", base + "gone.png");
		String result = applet.imageUpload();
		// gone.png does not exist in the served folder, so the server answers 404 and the applet
		// is expected to report the IOException inside the result array.
		assertTrue(result, result.startsWith("[{\"result\":\"FAILURE\", \"message\":\"java.io.IOException: HTTP 404"));
		server.stop(0);
		applet.imageUploadURL("gone.png", base + "gone.png");
		result = applet.imageUpload();
		// With the server stopped, nothing listens on the port, so the connection itself must
		// fail.
		assertTrue(result, result.startsWith("[{\"result\":\"FAILURE\", \"message\":\"java.net.ConnectException"));
	}
}
