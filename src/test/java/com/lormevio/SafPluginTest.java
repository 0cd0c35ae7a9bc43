package com.lormevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafPluginTest {

  private static final Uri TREE = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocs");
  private static final byte[] CERT = "certificate bytes".getBytes(StandardCharsets.UTF_8);

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File docs;
  private SafHost host;

  @Before
  public void setUp() throws Exception {
    docs = folder.newFolder("Docs");
    new File(docs, "sub").mkdir();
    Files.write(new File(docs, "a.txt").toPath(), "hello".getBytes());
    Files.write(new File(docs, "sub/b.txt").toPath(), "deep".getBytes());
    host = new SafHost();
    host.start(folder.getRoot(), CERT);
  }

  private static String doc(String path) {
    return DocumentsContract.buildDocumentUriUsingTree(TREE, "primary:" + path).toString();
  }

  private PluginResult exec(String action, Object... args) {
    return host.exec(action, new JSONArray(Arrays.asList(args)).toString());
  }

  private PluginResult ok(String action, Object... args) {
    PluginResult result = exec(action, args);
    assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    return result;
  }

  private void assertError(String message, PluginResult result) {
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    assertEquals(message, result.getStrMessage());
  }

  private String onDisk(String path) throws Exception {
    return new String(Files.readAllBytes(new File(docs, path).toPath()));
  }

  @Test
  public void chooseDirKeepsTheGrantAndListsThePickedTree() throws Exception {
    host.pick = TREE.toString();
    JSONArray list = new JSONArray(ok("chooseDir", 0).getMessage());
    assertEquals(doc("Docs"), list.getJSONObject(0).getString("rootURI"));
    assertEquals("Docs", list.getJSONObject(1).getString("name"));
    assertFalse(list.getJSONObject(1).has("files"));
    assertEquals(TREE, RuntimeEnvironment.getApplication().getContentResolver()
        .getPersistedUriPermissions().get(0).getUri());

    host.pick = null;
    assertError("User Cancelled", exec("chooseDir", 0));
  }

  @Test
  public void listDirsListsTheTreeFromItsRootToTheDepthGiven() throws Exception {
    JSONArray list = new JSONArray(ok("listDirs", 1, TREE.toString()).getMessage());
    assertEquals(2, list.length());
    JSONArray files = list.getJSONObject(1).getJSONArray("files");
    assertEquals(2, files.length());
    for (int i = 0; i < files.length(); i++) {
      JSONObject entry = files.getJSONObject(i);
      assertEquals(doc("Docs/" + entry.getString("name")), entry.getString("uri"));
      assertEquals(entry.getString("name").equals("sub"), entry.getBoolean("isDirectory"));
      assertFalse(entry.has("files"));
    }
  }

  @Test
  public void listDirListsChildrenToTheDepthGiven() throws Exception {
    String children = DocumentsContract.buildChildDocumentsUriUsingTree(TREE, "primary:Docs").toString();
    JSONArray list = new JSONArray(ok("listDir", 1, children).getMessage());
    assertEquals(2, list.length());
    for (int i = 0; i < list.length(); i++) {
      JSONObject entry = list.getJSONObject(i);
      if (entry.getBoolean("isDirectory")) {
        assertEquals("b.txt", entry.getJSONArray("files").getJSONObject(0).getString("name"));
      } else {
        assertEquals("text/plain", entry.getString("mime"));
      }
    }
  }

  @Test
  public void copyFromAFileIntoAContentFolderAndBackIntoAFileFolder() throws Exception {
    File source = folder.newFile("c.bin");
    Files.write(source.toPath(), new byte[] {1, 2, 3});
    JSONObject info = new JSONObject(ok("copy", source.toURI().toString(), doc("Docs/sub")).getStrMessage());
    assertEquals("c.bin", info.getString("name"));
    assertEquals("\u0001\u0002\u0003", onDisk("sub/c.bin"));

    File out = folder.newFolder("out");
    info = new JSONObject(ok("copy", doc("Docs/a.txt"), out.toURI().toString()).getStrMessage());
    assertEquals("text/plain", info.getString("mime"));
    assertEquals("hello", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
  }

  @Test
  public void moveRenameAndDeleteAreSeenOnDisk() throws Exception {
    ok("move", doc("Docs/a.txt"), doc("Docs/sub"));
    assertEquals("hello", onDisk("sub/a.txt"));
    assertFalse(new File(docs, "a.txt").exists());
    ok("move", doc("Docs/sub/b.txt"), doc("Docs"));
    assertEquals("deep", onDisk("b.txt"));

    ok("rename", doc("Docs/sub/a.txt"), "z.txt");
    assertEquals("hello", onDisk("sub/z.txt"));

    ok("deleteFile", doc("Docs/sub/z.txt"));
    assertFalse(new File(docs, "sub/z.txt").exists());
  }

  @Test
  public void createDirAnswersTheNewFolderUri() throws Exception {
    assertEquals(doc("Docs/new"), ok("createDir", doc("Docs"), "new", DocumentsContract.Document.MIME_TYPE_DIR).getStrMessage());
    assertTrue(new File(docs, "new").isDirectory());
  }

  @Test
  public void writeCreatesThenTruncates() throws Exception {
    String data = Base64.encodeToString("0123456789".getBytes(), Base64.NO_WRAP);
    ok("write", doc("Docs"), data, "w.txt", "text/plain");
    assertEquals("0123456789", onDisk("w.txt"));

    ok("write", doc("Docs"), Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP), "w.txt", "text/plain");
    assertEquals("abc", onDisk("w.txt"));
  }

  @Test
  public void readAnswersBytesAndReadAsTextAnswersText() {
    PluginResult bytes = ok("read", doc("Docs/a.txt"));
    assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, bytes.getMessageType());
    assertEquals("hello", new String(Base64.decode(bytes.getMessage(), Base64.DEFAULT)));

    assertEquals("deep", ok("readAsText", doc("Docs/sub/b.txt")).getStrMessage());
  }

  @Test
  public void sgDigestsTheFirstSigningCertificate() throws Exception {
    String sha1 = safPlugin.bytesToHex(MessageDigest.getInstance("SHA-1").digest(CERT)).toLowerCase();
    assertEquals(sha1, ok("sg", "").getStrMessage());
    assertEquals(sha1, ok("sg", "null").getStrMessage());
    String sha256 = safPlugin.bytesToHex(MessageDigest.getInstance("SHA-256").digest(CERT)).toLowerCase();
    assertEquals(sha256, ok("sg", "SHA-256").getStrMessage());
  }

  @Test
  public void hashingHelpersAgree() {
    assertEquals("00AF7F", safPlugin.bytesToHex(new byte[] {0, (byte) 0xAF, 0x7F}));
    assertEquals(safPlugin.SHAsum(CERT, "SHA-1").toUpperCase(), safPlugin.getSHA1(CERT));
  }

  @Test
  public void uriErrors() {
    assertError("URI Doesn't Exist", exec("read", doc("Docs/missing.txt")));
    assertError("URI Doesn't Exist", exec("write", doc("Docs/missing"), "aGk=", "x.txt", "text/plain"));
    assertError("URI is a directory", exec("read", doc("Docs/sub")));
    assertError("URI is a directory", exec("readAsText", doc("Docs/sub")));
    assertError("URI is not a directory", exec("write", doc("Docs/a.txt"), "aGk=", "x.txt", "text/plain"));
    assertError("URI is not a directory", exec("createDir", doc("Docs/a.txt"), "x", DocumentsContract.Document.MIME_TYPE_DIR));
  }

  @Test
  public void badDepthAndUnknownActionAreReported() {
    PluginResult badDepth = exec("listDirs", "deep", TREE.toString());
    assertEquals(PluginResult.Status.ERROR.ordinal(), badDepth.getStatus());
    assertTrue(badDepth.getStrMessage().contains("JSONException"));
    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("format").getStatus());
  }
}
