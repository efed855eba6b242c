/*
 * Bridges page JavaScript to the system clipboard and to multipart HTTP image uploads. init looks
 * up the JavaScript object named by the JSConnectName parameter and calls its onLoadComplete
 * function. getAllowEditorClipboardData reports HTML, image, plain-text or image-file clipboard
 * content as a JSON string, and records the temporary PNG path and listed image-file paths in
 * clipboardFilePaths. imageUploadFile accepts only paths in that set, while imageUploadURL takes
 * any string. After the imageUpload* setters fill the post URL, field names, text fields and the
 * item queue, imageUpload runs four ImageUpload threads that drain the shared queue and merges
 * their responses into one JSON array.
 */
package com.velterel.imgctrl;

import java.applet.Applet;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import netscape.javascript.JSObject;

public class ImageControl extends Applet {
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the JavaScript function called on the connector at the end of init.
	 */
	private static final String JS_METHOD_ONLOAD = "onLoadComplete";
	
	private String jsConnectName = null;
	private JSObject jsWindow = null;
	private JSObject jsConnector = null;
	/**
	 * Set once the connector lookup is done, so a repeated init call returns before redoing the
	 * lookup and the onLoadComplete call.
	 */
	private boolean isInit = false;
	
	
    /**
     * Filled lazily by getClipboard with the toolkit's system clipboard.
     */
    private Clipboard clipboard = null;
    /**
     * Built in init and null before it; getAllowEditorClipboardData tries them in the order
     * selection, fragment, all, then plain text/html.
     */
    private DataFlavor htmlFlavor = null;
    private DataFlavor htmlFlavor_all = null;
    private DataFlavor htmlFlavor_selection = null;
    private DataFlavor htmlFlavor_fragment = null;
	
	@Override
	public void init() {
		if (isInit) {
			return;
		}
		
		// A missing or blank parameter yields null, which leaves jsConnector null so callJS does
		// nothing and returns null.
		jsConnectName = getStrParameter("JSConnectName", null);
		
		if (jsConnectName != null) {
			jsWindow = JSObject.getWindow(this);
			// The connector is read as a member of the page window, e.g.
			// JSConnectName=editorBridge reads window.editorBridge.
			jsConnector = (JSObject)jsWindow.getMember(jsConnectName); 
		}
		isInit = true;
		
		if (htmlFlavor == null) {
			try {
				htmlFlavor = new DataFlavor("text/html; class=java.lang.String");
				htmlFlavor_all = new DataFlavor("text/html; document=all; class=java.lang.String");
				htmlFlavor_selection = new DataFlavor("text/html; document=selection; class=java.lang.String");
				htmlFlavor_fragment = new DataFlavor("text/html; document=fragment; class=java.lang.String");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Runs after isInit and the flavors are set, so a page handler for onLoadComplete can call
		// the clipboard methods at once.
		callJS(JS_METHOD_ONLOAD);
		super.init();
	}
	
	@Override
	public void start() {
		super.start();
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	public void destroy() {
		super.destroy();
	}
	
	/**
	 * A Transferable holding one HTML string. It advertises a single selection flavor with a
	 * Unicode charset, reports support for any flavor whose MIME type contains text/html, and
	 * returns the same string whatever flavor is requested.
	 */
	public class HtmlSelection implements Transferable {
		private String html = null; 
        private DataFlavor HtmlFlavor_selection = null;
	
        public HtmlSelection(String html) throws ClassNotFoundException {
            HtmlFlavor_selection = new DataFlavor("text/html; document=selection; charset=Unicode; class=java.lang.String");
            this.html = html;
        }
        
        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{HtmlFlavor_selection};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
        	if (flavor.getMimeType().toLowerCase().indexOf("text/html") != -1)
                return true;
            else
                return false;
        }

        @Override
        public Object getTransferData(
            DataFlavor flavor
        ) throws UnsupportedFlavorException,IOException {
            return html;
        }
    }	
	
	
	
	/**
	 * Whitespace-only values count as missing, e.g. a value of "  " gives back defaultString.
	 */
	private String getStrParameter(String param, String defaultString) {
		String val = defaultString;
		
		if (getParameter(param) != null && !getParameter(param).trim().equals("")) {
			val = getParameter(param);
		}
		
		return val;
	}	
	
	/**
	 * Forwards to the named function on the connector and returns its result, or returns null when
	 * no connector was found.
	 */
	private Object callJS(String methodName, Object... params) {
		if (jsConnectName != null && jsConnector != null) {
			return jsConnector.call(methodName, params);
		}
		return null;
	}
	
	public boolean isInit() {
		return isInit;
	}

	private Clipboard getClipboard() {
		if (clipboard == null) {
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		}
		return clipboard;
	}
	
	/**
	 * Returns one of these shapes: {"type":"html"|"plain","data":"..."};
	 * {"type":"image","data":[{path,dataURL,width,height,size}]}; {"type":"multi","data":{...}}
	 * when more than one of HTML, image and text is present; an image file list when none is
	 * present; or an empty string.
	 */
	public String getAllowEditorClipboardData() {
    	return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
            	String data = null;
            	String htmlData = null;
            	String imgData = null;
            	String plainData = null;
            	
            	String prefix = "";
            	
            	// dataLen counts how many of the three kinds were found. data holds the JSON of
            	// the last kind found and is replaced by a multi object when the count passes one.
            	int dataLen = 0;
            	
		        Clipboard clipboard = getClipboard();
		        Transferable transfer = clipboard.getContents(null);
		        
		        if (transfer.isDataFlavorSupported(htmlFlavor) 
		        		|| transfer.isDataFlavorSupported(htmlFlavor_selection) 
		        		|| transfer.isDataFlavorSupported(htmlFlavor_fragment)
		        		|| transfer.isDataFlavorSupported(htmlFlavor_all)) {
		        	//HTML처리
		        	String content = null;
		        	
		            try {
		            	// Preference order among the HTML flavors; the bare text/html flavor is
		            	// used only if no variant with a document parameter matches.
		            	if (transfer.isDataFlavorSupported(htmlFlavor_selection)) {
		            		content = (String)transfer.getTransferData(htmlFlavor_selection);
		            	} else if (transfer.isDataFlavorSupported(htmlFlavor_fragment)) {
		            		content = (String)transfer.getTransferData(htmlFlavor_fragment);
		            	} else if (transfer.isDataFlavorSupported(htmlFlavor_all)) {
		            		content = (String)transfer.getTransferData(htmlFlavor_all);
		            	} else {
		            		content = (String)transfer.getTransferData(htmlFlavor);
		            	}
		            } catch (UnsupportedFlavorException e) {
		                e.printStackTrace();
		            } catch (IOException e1) {
		                e1.printStackTrace();
		            }
		            
		            // If the read failed, content is null and becomes an empty string here, so the
		            // JSON stays well formed.
		            htmlData = getJsonString(content);
		            data = new StringBuilder("{\"type\":\"html\", \"data\":\"").append(htmlData).append("\"}").toString();
		            dataLen++;
		        } 
		        
		        if (transfer.isDataFlavorSupported(DataFlavor.imageFlavor)) {
		        	//Image Data Flavor
		        	
		        	BufferedImage bi = null;
		        	File f = null;
		        	
		        	String width = "-1";
		        	String height = "-1";
		        	String size = "0";
		        	String dataURL = "";
		        	try {
		        		bi = (BufferedImage)transfer.getTransferData(DataFlavor.imageFlavor);
		        		// The PNG goes to a temporary file that is deleted on JVM exit. Its path
		        		// is recorded so imageUploadFile later accepts it for upload.
		        		f = File.createTempFile("imagecontrol.image", ".png");
		        		f.deleteOnExit();
		        		clipboardFilePaths.add(f.getAbsolutePath());

		        		width = Integer.toString(bi.getWidth());
		        		height = Integer.toString(bi.getHeight());
		        		
		        		ImageIO.write(bi, "png", f);
		        		size = Long.toString(f.length());
		        		
		        		FileInputStream is = null;
		        		byte[] bytesArray = null;
		        		try {
		        			// The buffer is sized from the file length and filled with a single
		        			// read call.
		        			bytesArray = new byte[(int)f.length()];
		        			
		        			is = new FileInputStream(f);
		        			is.read(bytesArray);
		        		} catch (Exception ee) {
		        			ee.printStackTrace();
		        		} finally {
		        			if (is != null) {
		        				is.close();
		        			}
		        		}
		        		if (bytesArray != null) {
		        			dataURL = new StringBuilder("data:image/png;base64,")
		        					.append(DatatypeConverter.printBase64Binary(bytesArray)).toString();
		        		}
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		            
		        	// width and height stay -1 and size stays 0 if any step fails; the path is
		        	// empty when the temporary file was never created.
		        	imgData = new StringBuilder("[{\"path\":\"")
		        		.append(getJsonString((f != null)?f.getAbsolutePath():""))
		        		.append("\",\"dataURL\":\"").append(dataURL.replaceAll("\n", "\\n"))
		        		.append("\",\"width\":").append(width).append(",\"height\":").append(height)
		        		.append(", \"size\":").append(size)
		        		.append("}]").toString();
		        	
		            data = new StringBuilder("{\"type\":\"image\", \"data\":").append(imgData)
		            		.append("}").toString();
		            dataLen++;
		        }
		        if (transfer.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		        	//String Data flavor
		        	String content = null;

		            try {
		                content = (String)transfer.getTransferData(DataFlavor.stringFlavor);
		            } catch (UnsupportedFlavorException e) {
		                e.printStackTrace();
		            } catch (IOException e1) {
		                e1.printStackTrace();
		            }
		            
		            plainData = getJsonString(content);
		            data = new StringBuilder("{\"type\":\"plain\", \"data\":\"").append(plainData).append("\"}").toString();
		            dataLen++;
		        } 
		        
		        // Example: HTML and plain text both present gives dataLen 2 and
		        // {"type":"multi","data":{"html":"...","plain":"..."}}; keys appear in the order
		        // html, image, plain.
		        if (dataLen > 1) {
		        	//Multi Type
		        	data = "{\"type\":\"multi\", \"data\":{";
		        	
		        	if (htmlData != null) {
		        		data = new StringBuilder(data).append(prefix).append("\"html\":\"").append(htmlData).append("\"").toString();
		        		prefix = ",";
		        	}
		        	if (imgData != null) {
		        		data = new StringBuilder(data).append(prefix).append("\"image\":").append(imgData).toString();
		        		prefix = ",";
		        	}
		        	if (plainData != null) {
		        		data = new StringBuilder(data).append(prefix).append("\"plain\":\"").append(plainData).append("\"").toString();
		        		prefix = ",";
		        	}

		        	data = new StringBuilder(data).append("}}").toString();
		        }
		        
            	// data is still null only when none of the HTML, image or text checks above
            	// matched.
            	if (data == null) {
	        		if (transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
	        			List<File> files = null;
	        			String strFiles = null;
	        			
			            try {
			                files = (List<File>)transfer.getTransferData(DataFlavor.javaFileListFlavor);
			            } catch (UnsupportedFlavorException e) {
			                e.printStackTrace();
			            } catch (IOException e1) {
			                e1.printStackTrace();
			            }

						// Selects files by a case-insensitive image extension at the end of the
						// name, e.g. "Photo.PNG" matches.
						Pattern imagePattern = Pattern.compile("[\\S\\s]*(.jpg|.jpeg|.gif|.png|.bmp)$", Pattern.CASE_INSENSITIVE);
						String width = "-1";
						String height = "-1";
						String size = "0";
						if (files != null) {
							for (File f : files) {
								if (imagePattern.matcher(f.getName()).matches()) {
									// Reset for each file so one whose read fails does not report
									// the previous file's numbers.
									width = "-1";
									height = "-1";
									size = "0";
									
									// Recorded before reading, so a file ImageIO cannot decode is
									// still accepted by imageUploadFile.
									clipboardFilePaths.add(f.getAbsolutePath());
									try {
										// ImageIO.read returns null for formats it has no reader
										// for; the dimensions then stay -1 while size is still
										// filled in.
										BufferedImage image = ImageIO.read(f);
										if (image != null) {
											width = Integer.toString(image.getWidth());
											height = Integer.toString(image.getHeight());
										}
										size = Long.toString(f.length());
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									// The first entry starts the string; later ones are preceded
									// by a comma.
									if (strFiles == null) {
										strFiles = "";
									} else {
										strFiles = new StringBuilder(strFiles).append(",").toString();
									}
									strFiles = new StringBuilder(strFiles).append("{\"path\":\"")
											.append(getJsonString(f.getAbsolutePath())).append("\"")
											.append(",\"width\":").append(width).append(",\"height\":").append(height)
											.append(", \"size\":").append(size)
											.append("}").toString();
								}
							}
							
							// A list with no matching image files yields
							// {"type":"image","data":[]}.
							if (strFiles == null) {
								strFiles = "";
							}
							
							data = new StringBuilder("{\"type\":\"image\", \"data\":[").append(strFiles)
									.append("]}").toString();
						} else {
							// A file list that could not be read yields an empty string.
							data = "";
						}
	        		} else if (transfer.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	        			String content = null;
			        	
			            try {
			                content = (String)transfer.getTransferData(DataFlavor.stringFlavor);
			            } catch (UnsupportedFlavorException e) {
			                e.printStackTrace();
			            } catch (IOException e1) {
			                e1.printStackTrace();
			            }
			            
			            data = new StringBuilder("{\"type\":\"plain\", \"data\":\"").append(getJsonString(content)).append("\"}").toString();
	        		} else {
	        			// Prints the offered MIME types to standard output and returns an empty
	        			// string for content this method does not handle.
	        			for (DataFlavor dataFlavor : transfer.getTransferDataFlavors()) {
							System.out.println(dataFlavor.getMimeType());
						}
	        			data ="";
	        		}
            	}
            	
        		return data;
            }
    	});
    }
	
	/**
	 * Escapes backslashes first, so the backslashes added for the other characters are not
	 * doubled. Example: C:\a"b becomes C:\\a\"b. Null gives an empty string.
	 */
	private String getJsonString(String val) {
		if (val == null) {
			return "";
		}
		
		return val
				.replace("\\", "\\\\")
				.replace("\n", "\\n")
				.replace("\r", "\\r")
				.replace("\t", "\\t")
				.replace("\"", "\\\"");
	}

	/**
	 * One queued upload. type picks whether bytes come from a local file or a URL, name becomes
	 * the multipart filename, and path holds the file path or URL.
	 */
	private static class ImageUploadItem {
		public static final int URL = 1;
		public static final int FILE = 2;
		public int type = 0;
		
		public String name = null;
		public String path = null;
		
		private ImageUploadItem(int type, String name, String path) {
			this.type = type;
			this.name = name;
			this.path = path;
		}
	}

	/**
	 * A worker thread. It repeatedly takes up to fileFields.size() items from the shared queue and
	 * sends them in one multipart POST, pairing the i-th item of a batch with the i-th field name.
	 * It stops when a refill finds the queue empty.
	 */
	private class ImageUpload extends Thread {
		private static final int BUFFER_SIZE = 4096;
		private String postUrl = null;
		private ArrayList<String> fileFields = null;
		private LinkedHashMap<String, String> postData = null;

		/**
		 * This thread's current batch; only this thread reads or writes it.
		 */
		private final LinkedList<ImageUploadItem> uploadImage = new LinkedList<ImageUploadItem>();
		
		public ImageUpload(
			String postUrl, 
			LinkedHashMap<String, String> postData, 
			ArrayList<String> fileFields) {
			
			this.postUrl = postUrl;
			this.postData = postData;
			this.fileFields = fileFields;
		}
		
		@Override
		public void run() {
			getUploadImage();

			while (uploadImage.size() != 0) {
				URL url = null;
				HttpURLConnection conn = null;
				// The boundary is the current time in milliseconds, in hex, after a run of dashes.
				// Each part opens with "--" plus the boundary, and the body ends with "--" plus
				// the boundary plus "--".
				String boundary = new StringBuilder("-----------").append(Long.toHexString(new Date().getTime())).toString();
				int i = 0;
				
				try {
					url = new URL(postUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", new StringBuilder("multipart/form-data; boundary=").append(boundary).toString());
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.connect();

					DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
					if (postData != null) {
						// Text fields are written first, in insertion order, each as a plain
						// form-data part.
						for (String field : postData.keySet()) {
							wr.writeBytes("--");
							wr.writeBytes(boundary);
							wr.writeBytes("\r\n");
							wr.write(new StringBuilder("Content-Disposition: form-data; name=\"").append(field).append("\"\r\n\r\n").toString().getBytes("UTF-8"));
							wr.write(postData.get(field).getBytes("UTF-8"));
							wr.writeBytes("\r\n");
						}
					}
					

					ImageUploadItem item = null;
					// poll empties the batch while writing, so the outer loop continues only if
					// getUploadImage finds more items.
					while ((item = uploadImage.poll()) != null) {
						wr.writeBytes("--");
						wr.writeBytes(boundary);
						wr.writeBytes("\r\n");

						// A batch never holds more items than fileFields.size(), so i stays within
						// the field list.
						wr.write(new StringBuilder("Content-Disposition: form-data; name=\"").append(fileFields.get(i++)).append("\"; ")
								.append("filename=\"").append(item.name).append("\"\r\n").toString().getBytes("UTF-8"));

						if (item.type == ImageUploadItem.FILE) {
							postFileWrite(item, wr);
							
						} else if (item.type == ImageUploadItem.URL) {
							postUrlWrite(item, wr);
						}
					}

					wr.writeBytes("--");
					wr.writeBytes(boundary);
					wr.writeBytes("--\r\n");
					
					wr.flush();
					wr.close();

					// Only HTTP 200 bodies are recorded, with their lines joined by CRLF; other
					// status codes add nothing to the results.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
						StringBuffer buff = new StringBuffer();
						BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				
						String line = null;
						while ((line = rd.readLine()) != null) {
							buff.append(line).append("\r\n");
						}
						rd.close();

						pushImageUploadResult(buff.toString());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					uploadImage.clear();
					pushImageUploadResult(new StringBuilder("{\"result\":\"FAILURE\", \"message\":\"")
							.append(getJsonString(e.toString())).append("\"}").toString());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				
				// Refills the batch; the loop ends when no item is left in the shared queue.
				getUploadImage();
			}
		}
		
		
		/**
		 * Items come through the synchronized popImageUploadItem, so no two threads get the same
		 * item. Example: with 2 field names and 5 queued items, one thread draining alone sends
		 * batches of 2, 2 and 1.
		 */
		private void getUploadImage() {
			for (int i = 0; i < fileFields.size(); i++) {
				ImageUploadItem item = popImageUploadItem();
				if (item == null) {
					break;
				} else {
					uploadImage.add(item);
				}			
			}
		}
		
		
		/**
		 * Writes an octet-stream part header and then streams the file in 4096-byte chunks. The
		 * trailing CRLF ends the part before the next boundary.
		 */
		private void postFileWrite(ImageUploadItem item, DataOutputStream wr) throws IOException {
			File file = new File(item.path);
			byte[] buffer = new byte[BUFFER_SIZE];
			int byteRead = -1;
			FileInputStream is = new FileInputStream(file); 

			try {
				wr.writeBytes("Content-type: application/octet-stream;\r\n\r\n");
				while ((byteRead = is.read(buffer)) != -1) {
					wr.write(buffer, 0, byteRead);
				}
			} finally {
				is.close();
			}
			wr.writeBytes("\r\n");
		}

		/**
		 * Downloads the URL and copies its Content-Type and body into the part. A non-200 status
		 * throws an IOException naming the status and URL, which run turns into a FAILURE result.
		 */
		private void postUrlWrite(ImageUploadItem item, DataOutputStream wr) throws Exception {
			URL url = new URL(item.path);
			byte[] buffer = new byte[BUFFER_SIZE];
			int byteRead = -1;
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.connect();
			
			try {
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					wr.writeBytes(new StringBuilder("Content-type: ").append(conn.getContentType()).append(";\r\n\r\n").toString());
					
					BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
					while ((byteRead = is.read(buffer)) != -1) {
						wr.write(buffer, 0, byteRead);
					}
					is.close();
					wr.writeBytes("\r\n");
				} else {
					throw new IOException(new StringBuilder("HTTP ").append(conn.getResponseCode()).append(" ").append(item.path).toString());
				}
			} catch (Exception e) {
				conn.disconnect();
				throw e;
			}
		}
	}	
	
	/**
	 * Upload settings set by the imageUpload* setters and shared with every worker thread.
	 */
	private String imagePostUrl = null;
	/**
	 * Field names in the order added; their count also caps the number of items per request.
	 */
	private final ArrayList<String> imagePostFileFields = new ArrayList<String>();
	private final LinkedHashMap<String, String> imagePostTextData = new LinkedHashMap<String, String>();

	/**
	 * Pending uploads; a concurrent queue because page calls add to it while worker threads poll
	 * it.
	 */
	private final ConcurrentLinkedQueue<ImageUploadItem> imagePostData = new ConcurrentLinkedQueue<ImageUploadItem>();
	/**
	 * Response bodies and FAILURE objects pushed by workers and drained by _imageUpload.
	 */
	private final ConcurrentLinkedQueue<String> imageUploadResult = new ConcurrentLinkedQueue<String>();
	/**
	 * Paths produced by clipboard reads, the only ones imageUploadFile will queue.
	 */
	private final HashSet<String> clipboardFilePaths = new HashSet<String>();


	/**
	 * Stores the URL without checking it; _imageUpload checks it before starting any thread.
	 */
	public void imageUploadPostUrl(final String postUrl) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostUrl = postUrl;
				return "";
			}
		});
	}

	public void imageUploadFileField(final String fieldName) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostFileFields.add(fieldName);
				return "";
			}
		});
	}

	public void imageUploadFileFieldClear() {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostFileFields.clear();
				return "";
			}
		});
	}

	public void imageUploadTextField(final String name, final String value) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostTextData.put(name, value);
				return "";
			}
		});
	}

	public void imageUploadTextFieldClear() {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostTextData.clear();
				return "";
			}
		});
	}


	/**
	 * A path not recorded by getAllowEditorClipboardData is ignored without any error or result.
	 */
	public void imageUploadFile(final String fileName, final String filePath) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				if (clipboardFilePaths.contains(filePath)) {
					imagePostData.add(new ImageUploadItem(ImageUploadItem.FILE, fileName, filePath));
				}
				return "";
			}
		});
	}

	/**
	 * Queues the URL as given; a bad URL only fails later, inside a worker, as a FAILURE result.
	 */
	public void imageUploadURL(final String fileName, final String url) {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostData.add(new ImageUploadItem(ImageUploadItem.URL, fileName, url));
				return "";
			}
		});
	}


	public void imageUploadFileClear() {
		AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				imagePostData.clear();
				return "";
			}
		});
	}

	/**
	 * Synchronized on the applet instance, so concurrent workers take items one at a time.
	 */
	synchronized private ImageUploadItem popImageUploadItem() {
		return imagePostData.poll();
	}

	synchronized private void pushImageUploadResult(String result) {
		imageUploadResult.add(result);
	}

	public String imageUpload() {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			@Override
			public String run() {
				return _imageUpload();
			}
		});
	}

	/**
	 * Checks the post URL, the field names and the queue in that order and returns the first
	 * FAILURE message that applies. Otherwise it blocks until every worker has joined and returns
	 * the merged results.
	 */
	public String _imageUpload() {
		String result = null; 
		
		if (imagePostUrl == null) {
			return "{\"result\":\"FAILURE\", \"message\":\"Post url not set, use 'imageUploadPostUrl(String postUrl)'\"}";
		} else {
			try {
				new URL(imagePostUrl);
			} catch (MalformedURLException e) {
				return "{\"result\":\"FAILURE\", \"message\":\"MalformedURL\"}";
			}
		}
		
		if (imagePostFileFields.size() == 0) {
			return "{\"result\":\"FAILURE\", \"message\":\"File field not set, use 'imageUploadFileField(String fieldName)'\"}";
		}
		if (imagePostData.size() == 0) {
			return "{\"result\":\"FAILURE\", \"message\":\"File not set, use 'imageUploadFile(String fileName, String filePath) or imageUploadURL(String fileName, String url)'\"}";
		}

		// Four workers drain the same queue. Example: 1 field name and 6 items gives 6 one-item
		// requests spread across the threads.
		ImageUpload[] threads = new ImageUpload[4];
		
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new ImageUpload(imagePostUrl, imagePostTextData, imagePostFileFields);
			threads[i].start();
		}
		
		for (int i = 0; i < threads.length; i++) {
			try {
				threads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Results are joined in the order the workers pushed them, e.g. responses A and B become
		// "[A,B]".
		String buf = null;
		while ((buf = imageUploadResult.poll()) != null) {
			if (result == null) {
				result = new StringBuilder("[").append(buf).toString();
			} else {
				result = new StringBuilder(result).append(",").append(buf).toString();
			}
		}
		
		// no answer came back: return an empty array
		result = new StringBuilder(result == null ? "[" : result).append("]").toString();

		return result;
	}
}
