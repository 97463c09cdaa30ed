/*
 * Boots an embedded Tomcat with the project's own web.xml over a temporary web root holding two
 * update files and a stale version list, then checks the servlet over HTTP. All tests share one
 * server and folder set up once. The version list is captured right after startup because the
 * servlet rewrites it on load. Requests go through send, which sets the method and header pairs,
 * and body, which reads the reply as UTF-8.
 */
package grp.pt.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 在内嵌Tomcat中按项目自己的web.xml启动DownloadServlet，用HTTP请求检验各项功能
 */
public class DownloadServletTest {
	/**
	 * As a class rule the folder exists before start runs and is deleted only after stop.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();
	private static File webRoot ;
	private static Tomcat tomcat ;
	private static String base ;
	private static String writtenAtStart ;

	@BeforeClass
	public static void start() throws Exception {
		webRoot = temp.newFolder("webapp") ;
		new File(webRoot, "WEB-INF").mkdirs() ;
		// Using the real web.xml means the servlet mapping and load-on-startup tested are the
		// project's own.
		Files.copy(Paths.get("src/main/webapp/WEB-INF/web.xml"), new File(webRoot, "WEB-INF/web.xml").toPath()) ;
		write("update/a.txt", "hello\n") ;
		write("update/sub/b.txt", "0123456789") ;
		//上次启动时的更新信息，gone.txt 已不在 update 目录下
		write("updateFileVersion.txt", "gone.txt#1#null#gone.txt#3#abc") ;
		tomcat = new Tomcat() ;
		tomcat.setBaseDir(temp.newFolder("tomcat").getPath()) ;
		// Port 0 lets the OS pick a free port; the bound port is read back from the connector for
		// base.
		tomcat.setPort(0) ;
		// Without Tomcat's default web.xml there is no default servlet, so every request reaches
		// the project's mapping.
		tomcat.setAddDefaultWebXmlToWebapp(false) ;
		// Calling getConnector creates the connector on the configured port before start.
		tomcat.getConnector() ;
		tomcat.addWebapp("/autoupdate", webRoot.getPath()) ;
		tomcat.start() ;
		//load-on-startup：启动时即已扫描并写回更新信息
		writtenAtStart = read("updateFileVersion.txt") ;
		base = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/autoupdate" ;
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop() ;
		tomcat.destroy() ;
	}

	@Test
	public void updateListNamesEveryFileAndIsWrittenBack() throws Exception {
		// Even with a Range header the whole list comes back, since it must equal the full file
		// captured at startup.
		String list = body(send("GET", "/", "isNewUpdate", "1", "Range", "bytes=1-")) ;
		List<String> lines = Arrays.asList(list.split("\r\n")) ;
		// Entry fields are name, action, version, path relative to update, size and MD5; "hello\n"
		// is 6 bytes.
		assertTrue(list, lines.contains("a.txt#1#null#a.txt#6#b1946ac92492d2347c6235b4d2611184")) ;
		assertTrue(list, lines.contains("b.txt#1#null#sub/b.txt#10#781e5e245d69b566979b86e28d23f2c7")) ;
		assertEquals(list, writtenAtStart) ;
	}

	@Test
	public void vanishedFileIsMarkedForDeletion() throws Exception {
		String list = body(send("GET", "/", "isNewUpdate", "1", "Range", "bytes=1-")) ;
		List<String> lines = Arrays.asList(list.split("\r\n")) ;
		// Three lines: a.txt, sub/b.txt and the stale gone.txt.
		assertEquals(list, 3, lines.size()) ;
		// The vanished entry keeps its old size and MD5 but its action flips from 1 to 0.
		assertTrue(list, lines.contains("gone.txt#0#null#gone.txt#3#abc")) ;
	}

	@Test
	public void headAnswersTheConnectionTest() throws Exception {
		HttpURLConnection c = send("HEAD", "/", "isNewUpdate", "1") ;
		assertEquals(200, c.getResponseCode()) ;
		// The connection check expects a one-byte content length.
		assertEquals(1, c.getContentLength()) ;
	}

	@Test
	public void rangedDownloadSendsOnlyThoseBytes() throws Exception {
		HttpURLConnection c = send("GET", "/update/sub/b.txt", "isNewUpdate", "1", "Range", "bytes=2-5") ;
		// Range ends are inclusive: bytes 2 to 5 of "0123456789" are 4 bytes, "2345".
		assertEquals(4, c.getContentLength()) ;
		assertEquals("2345", body(c)) ;
		c = send("GET", "/update/sub/b.txt", "isNewUpdate", "1", "Range", "bytes=7-") ;
		// An open range runs to the end: 10 minus 7 leaves 3 bytes, "789".
		assertEquals(3, c.getContentLength()) ;
		assertEquals("789", body(c)) ;
	}

	@Test
	public void plainDownloadSendsTheWholeFileForGetAndPost() throws Exception {
		// Without isNewUpdate the file is sent whole, for both GET and POST.
		assertEquals("hello\n", body(send("GET", "/update/a.txt"))) ;
		assertEquals("hello\n", body(send("POST", "/update/a.txt"))) ;
	}

	@Test
	public void fileCutShortDuringADownloadEndsIt() throws Exception {
		File file = new File(webRoot, "update/cut.bin") ;
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw") ;
				Socket socket = new Socket("localhost", tomcat.getConnector().getLocalPort())) {
			// 32 << 20 is 32 MiB, large enough that the response is still streaming when the file
			// is truncated.
			raf.setLength(32 << 20) ;
			// A 5-second read timeout turns a stalled server into a SocketTimeoutException and a
			// clear failure.
			socket.setSoTimeout(5000) ;
			// A raw HTTP/1.0 request makes the server close the socket when done, so reading ends
			// at -1.
			socket.getOutputStream().write("GET /autoupdate/update/cut.bin HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)) ;
			InputStream in = socket.getInputStream() ;
			//响应已开始发送，此时文件被截短
			in.read() ;
			raf.setLength(0) ;
			// Starts at 1 to count the byte already read.
			long received = 1 ;
			byte[] buffer = new byte[8192] ;
			int len ;
			try {
				while((len = in.read(buffer)) != -1){
					received += len ;
				}
			} catch (SocketTimeoutException e) {
				fail("download hangs after " + received + " bytes") ;
			}
			// Fewer than 32 MiB received proves the download stopped early.
			assertTrue(String.valueOf(received), received < (32 << 20)) ;
		}
	}

	@Test
	public void missingFileAndWebRootAreNotServed() throws Exception {
		// The web root itself is refused like a missing file, with the same message.
		for (String path : new String[] { "/update/none.txt", "/" }){
			String answer = body(send("GET", path)) ;
			assertTrue(answer, answer.startsWith("The file \"") && answer.endsWith("\" is not exists.")) ;
		}
	}

	@Test
	public void removeLocalTellsWhetherTheKeyWasThere() {
		CacheManage.putLocalCache("removeLocalTest", "x") ;
		// removeLocal reports true only while the key is present, so a second removal gives false.
		assertTrue(CacheManage.removeLocal("removeLocalTest")) ;
		assertFalse(CacheManage.removeLocal("removeLocalTest")) ;
	}

	private static void write(String path, String content) throws Exception {
		File file = new File(webRoot, path) ;
		file.getParentFile().mkdirs() ;
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8)) ;
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(webRoot, path).toPath()), StandardCharsets.UTF_8) ;
	}

	private static HttpURLConnection send(String method, String path, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection() ;
		c.setRequestMethod(method) ;
		// Headers are name/value pairs; an odd count would index past the array.
		for (int i = 0; i < headers.length; i += 2){
			c.setRequestProperty(headers[i], headers[i + 1]) ;
		}
		return c ;
	}

	private static String body(HttpURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream() ;
		// getInputStream throws on a 4xx or 5xx status, so the "not exists" replies must come with
		// a success status.
		try (InputStream in = c.getInputStream()) {
			byte[] buffer = new byte[256] ;
			int len ;
			while((len = in.read(buffer)) != -1){
				out.write(buffer, 0, len) ;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8) ;
	}
}
