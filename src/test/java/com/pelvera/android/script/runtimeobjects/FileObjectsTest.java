package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file objects of scripts (FileManager, FileSystemObject, FileObject) work on
 * files and a server that the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class FileObjectsTest {

	private HttpServer m_server;

	@After
	public void tearDown() {
		if (m_server != null)
			m_server.stop(0);
	}

	@Test
	public void fileManagerCopiesListsZipsAndUnzips() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set fm = CreateObject(\"FileManager\")\n"
				+ "r = fm.CreateDirectory(\"./box\")\n"
				+ "r = r & \"|\" & fm.Copy(\"./a.txt\", \"./box/b.txt\")\n"
				+ "r = r & \"|\" & fm.Copy(\"./a.txt\", \"./box/c.txt\")\n"
				+ "l = fm.ListFiles(\"./box\")\n"
				+ "r = r & \"|\" & (UBound(l) + 1)\n"
				+ "r = r & \"|\" & fm.Zip(\"./box\")\n"
				+ "r = r & \"|\" & fm.DeleteDirectory(\"./box\")\n"
				+ "r = r & \"|\" & fm.Unzip(\"./box.zip\")\n"
				+ "r = r & \"|\" & fm.FileExists(\"./box/b.txt\")\n"
				+ "r = r & \"|\" & fm.ToFile(fm.ToBase64(\"./a.txt\"), \"./d.txt\")\n"
				+ "this(\"RESULT\") = r\n");
		write(new File(ScriptApp.dir(), "a.txt"), "some text");

		s.mustRun(0);

		// created, copied twice, two files listed, zipped, the folder deleted, unzipped, gone, copied through Base64
		assertEquals("0|0|0|2|0|0|0|-1|0", s.field("RESULT"));
		assertEquals("some text", read(new File(ScriptApp.dir(), "d.txt")));
		assertEquals("some text", read(new File(ScriptApp.dir(), "b.txt")));
		assertEquals("some text", read(new File(ScriptApp.dir(), "c.txt")));
	}

	@Test
	public void fileManagerMovesAFolderWithItsFiles() throws Exception {
		ScriptApp s = ScriptApp.load("vbscript",
				"Set fm = CreateObject(\"FileManager\")\n"
				+ "r = fm.CreateDirectory(\"./box\")\n"
				+ "r = r & \"|\" & fm.Copy(\"./a.txt\", \"./box/b.txt\")\n"
				+ "r = r & \"|\" & fm.Move(\"./box\", \"./moved\")\n"
				+ "this(\"RESULT\") = r\n");
		write(new File(ScriptApp.dir(), "a.txt"), "some text");

		s.mustRun(0);

		assertEquals("0|0|0", s.field("RESULT"));
		assertFalse(new File(ScriptApp.dir(), "box").exists());
		assertEquals("some text", read(new File(ScriptApp.dir(), "moved/b.txt")));
	}

	@Test
	public void fileManagerDownloadsAndUploadsThroughAServer() throws Exception {
		final AtomicReference<String> upload = new AtomicReference<String>();
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/data.txt", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex, "payload-123");
			}
		});
		m_server.createContext("/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				upload.set(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
				answer(ex, "stored");
			}
		});
		m_server.start();
		String sBase = "http://127.0.0.1:" + m_server.getAddress().getPort();
		ScriptApp s = ScriptApp.load("vbscript",
				"Set fm = CreateObject(\"FileManager\")\n"
				+ "r = fm.Download(\"" + sBase + "/data.txt\", \"./got.txt\")\n"
				+ "r = r & \"|\" & fm.UploadFile(\"" + sBase + "/upload\", \"./got.txt\", \"store:12\")\n"
				+ "this(\"RESULT\") = r\n");

		s.mustRun(0);

		assertEquals("0|stored\r\n", s.field("RESULT"));
		assertEquals("payload-123", read(new File(ScriptApp.dir(), "got.txt")));
		String sBody = upload.get();
		assertTrue(sBody, sBody.contains("name=\"store\"\r\n\r\n12\r\n"));
		assertTrue(sBody, sBody.contains("filename=\"got.txt\"\r\n\r\npayload-123\r\n"));
		// no empty part between the field and the file
		String sBoundaryLine = sBody.substring(0, sBody.indexOf("\r\n") + 2);
		assertFalse(sBody, sBody.contains(sBoundaryLine + sBoundaryLine));
	}

	@Test
	public void fileSystemObjectAndFileObjectWriteReadAndReachTheEnd() throws Exception {
		String sDir = ScriptApp.dir().getAbsolutePath();
		ScriptApp s = ScriptApp.load("vbscript",
				"Set f = CreateObject(\"FileCtl.File\")\n"
				+ "f.Open \"./first.txt\", 2\n"
				+ "f.LinePrint \"uno\"\n"
				+ "f.LinePrint \"dos\"\n"
				+ "f.Close\n"
				+ "Set fso = CreateObject(\"Scripting.FileSystemObject\")\n"
				+ "fso.MkDir \"" + sDir + "/copies\"\n"
				+ "fso.CopyFile \"" + sDir + "/first.txt\", \"" + sDir + "/copies/second.txt\"\n"
				+ "fso.MoveFile \"" + sDir + "/copies/second.txt\", \"" + sDir + "/second.txt\"\n"
				+ "fso.RmDir \"" + sDir + "/copies\"\n"
				+ "r = fso.FileLen(\"" + sDir + "/second.txt\") & \":\"\n"
				+ "f.Open \"./second.txt\", 1\n"
				+ "l = f.LineInputString()\n"
				+ "Do While Not f.EOF\n"
				+ "  r = r & l & \";\"\n"
				+ "  l = f.LineInputString()\n"
				+ "Loop\n"
				+ "f.Close\n"
				+ "fso.DeleteFile \"" + sDir + "/first.txt\"\n"
				+ "this(\"RESULT\") = r\n",
				"Set f = CreateObject(\"FileObject\")\n"
				+ "f.LinePrint \"no file open\"\n");

		s.mustRun(0);

		assertEquals("8:uno;dos;", s.field("RESULT"));
		assertFalse(new File(sDir, "first.txt").exists());
		assertFalse(new File(sDir, "copies").exists());
		// writing with no file open is a script error
		assertFalse(s.run(1));
		assertTrue(s.error(), s.error().contains("No file Open."));
	}

	private static void answer(HttpExchange ex, String sBody) throws IOException {
		byte[] data = sBody.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static void write(File f, String sText) throws IOException {
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
