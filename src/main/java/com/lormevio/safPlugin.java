/*
 * Bridges JavaScript calls to the Android Storage Access Framework and to plain files. The bridge
 * covers directory picking and listing, copy, move, rename, create, delete, write, read, and
 * hashing the app's signing certificate. execute stores the call's arguments and callback in
 * fields, then dispatches on the action string to a private helper. The helper's return value is
 * sent back through one of the success senders. Directory picking is asynchronous: chooseDirIntent
 * launches the system tree picker with request code 42, and onActivityResult persists the grant
 * and lists the chosen tree. Helpers report failures through errorCallb, yet still return a value
 * that execute then sends as a success on the same callback.
 */
package com.lormevio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Formatter;
import java.util.LinkedList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class safPlugin extends CordovaPlugin {

  /**
   * Callback of the most recent execute call; every result sender writes to it, so a new call
   * replaces the target of a picker result that is still pending.
   */
  private CallbackContext gcallbackContext;
  /**
   * Arguments of the most recent execute call; onActivityResult reads the listing depth from index
   * 0 of whatever call came last.
   */
  private JSONArray objs;
 

  /**
   * Returns true for every recognised action and false otherwise, which Cordova reports as an
   * unknown action; a missing string argument makes getString throw JSONException out of this
   * method.
   */
  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

    this.objs = args;
    this.gcallbackContext = callbackContext;

    if(action.equals("chooseDir")){
      chooseDirIntent();
      return true;
    }

    else if(action.equals("listDirs")){

      // For listDirs, index 0 is the recursion depth and index 1 is a tree URI string.
      Uri init_uri = Uri.parse(this.objs.getString(1));

      int iterations = 0;
      // If index 0 is not an integer, an error is sent, but listing still runs with depth 0 and a
      // success is sent as well.
      try{
        iterations = this.objs.getInt(0);
      }catch(Exception e){
        errorCallb(Log.getStackTraceString(e));
      }
      successCallb(traverseDirectoryEntries(init_uri, iterations));
      return true;
    }

    else if(action.equals("listDir")){

      Uri init_uri = Uri.parse(this.objs.getString(1));

      int iterations = 0;
      try{
        iterations = this.objs.getInt(0);
      }catch(Exception e){
        errorCallb(Log.getStackTraceString(e));
      }
      
      // A null root means no rootURI entry is added, and the given URI is queried as is, so it
      // must be one whose query returns the rows to list.
      successCallb(readDirURI(init_uri, iterations,null));
      return true;
    }

    else if(action.equals("copy")){
      // Source (file path, file URL or content URI) then destination directory; the copied file's
      // name and MIME type come back as a JSON string.
      successCallbText(copyFile(this.objs.getString(0),this.objs.getString(1)));
      return true;
    }

    else if(action.equals("move")){
      // Index 0 is the document to move, index 1 the destination directory; both must be
      // tree-derived document URIs.
      successCallbText(moveFile(Uri.parse(this.objs.getString(0)),Uri.parse(this.objs.getString(1))));
      return true;
    }

    else if(action.equals("rename")){
      successCallbText(renameFile(Uri.parse(this.objs.getString(0)),this.objs.getString(1)));
      return true;
    }

    else if(action.equals("createDir")){

      // Arguments are the parent directory URI, the new directory's name, and a MIME string; the
      // reply is the derived child URI string or null.
      successCallbText(createDir(Uri.parse(this.objs.getString(0)),this.objs.getString(1),this.objs.getString(2)));
      return true;
    }

    else if(action.equals("deleteFile")){

      successCallbText(deleteFile(Uri.parse(this.objs.getString(0))));
      return true;
    }

    else if(action.equals("write")){
      // Arguments are the destination directory URI, Base64 content, file name and MIME type, in
      // that order.
      successCallbText(writeFile(Uri.parse(this.objs.getString(0)),this.objs.getString(1),this.objs.getString(2),this.objs.getString(3)));
      return true;
    }

    else if(action.equals("read")) {
      // A byte array result reaches JavaScript as binary data rather than text.
      successCallbByteArray(readFile(Uri.parse(this.objs.getString(0))));
      return true;
    }

    else if(action.equals("readAsText")) {
      // Content is decoded with the platform default charset by ByteArrayOutputStream.toString().
      successCallbText(readAsText(Uri.parse(this.objs.getString(0))));
      return true;
    }

    else if(action.equals("sg")){

      // Index 0 names the digest algorithm used on the signing certificate.
      successCallbText(getAppSignature(this.objs.getString(0)));
      return true;
    }

    return false;
  }


  /**
   * Sends no result itself; the JavaScript callback waits until onActivityResult answers.
   * Registering this plugin as the result callback is what makes Cordova route the picker's result
   * back here.
   */
  private void chooseDirIntent(){
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    cordova.setActivityResultCallback (this);
    // 42 must match the request code checked in onActivityResult.
    cordova.getActivity().startActivityForResult (intent, 42); //Opens directory chooser
  }

  /**
   * Any other request code, as well as a cancelled picker, ends in the "User Cancelled" error.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
      //Get the URI of the selected directory
      final Uri uri = intent.getData();
      int iterations = 0;
      try{
        iterations = this.objs.getInt(0);
      }catch(Exception e){
        errorCallb(Log.getStackTraceString(e));
      }

      // takePersistableUriPermission accepts only the read and write grant bits, so the returned
      // intent's flags are masked down to those two.
      int takeFlags = intent.getFlags() & (
                          Intent.FLAG_GRANT_READ_URI_PERMISSION |
                          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Persisting the grant keeps the chosen tree usable after the app restarts.
      cordova.getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
      successCallb(traverseDirectoryEntries(uri, iterations));
    } else {
      errorCallb("User Cancelled");
    }
  }

  /**
   * Turns a tree URI into the document URI of the tree's root. Querying a document URI returns
   * that document's own row, so the listing's first level is the root directory itself; its
   * children appear under "files" only when iterations is 1 or more.
   */
  private JSONArray traverseDirectoryEntries(Uri init_uri, int iterations){
    DocumentFile pickedDir = DocumentFile.fromTreeUri(cordova.getActivity(), init_uri);

    final Uri rootUri = pickedDir.getUri();
    return readDirURI(rootUri, iterations, rootUri);
  }

  /**
   * Queries childrenUri and turns each row into a JSON entry. Only childrenUri ever enters
   * pending, so the loop body runs once. Deeper levels come from recursion on subdirectories, with
   * iterations decreasing by one per level. Example: with iterations 1, each subdirectory gets a
   * "files" array built with depth 0, and the directories inside those have no "files" key.
   */
  private JSONArray readDirURI(Uri childrenUri, int iterations, Uri rootUri){
    final ContentResolver resolver = cordova.getActivity().getContentResolver();
    final LinkedList<Uri> pending = new LinkedList<Uri>();
    pending.add(childrenUri);
    final JSONArray json = new JSONArray();
    // When given, the root appears as the first array element; the Uri object is serialized
    // through its toString.
    if(rootUri != null){
      try{
        JSONObject rootURIObj = new JSONObject(); 
          rootURIObj.put("rootURI",rootUri);
        json.put(rootURIObj);
      }catch(Exception e){
        errorCallb(Log.getStackTraceString(e));
      }
    }
    while (!pending.isEmpty()) {
      final Uri uri = pending.remove(0);
      
      final Cursor c = resolver.query(uri, new String[] {
              DocumentsContract.Document.COLUMN_DOCUMENT_ID,
              DocumentsContract.Document.COLUMN_DISPLAY_NAME,
              DocumentsContract.Document.COLUMN_MIME_TYPE,
              DocumentsContract.Document.COLUMN_LAST_MODIFIED
      }, null, null, null);
      
      try {
        while (c.moveToNext()) {
          final String docId = c.getString(0);
          final String name = c.getString(1);
          final String mime = c.getString(2);
          final String modificationTime = c.getString(3);
          if (isDirectory(mime)) {
            // newUri (the children URI) is used only for recursion, while childUri (the document
            // URI) is reported so later read, rename or delete calls can target the entry.
            final Uri newUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                    uri, docId);
            final Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri,docId);
            JSONObject entry = new JSONObject();
            entry.put("name",name);
            entry.put("mime",mime);
            entry.put("modificationTime", modificationTime);
            entry.put("docId", docId);
            // Depth only decides whether a "files" array is attached; the other keys are identical
            // for both branches.
            if(iterations > 0){
              entry.put("isDirectory",true);
              entry.put("isFile",false);
              entry.put("uri", childUri);
              entry.put("files",readDirURI(newUri,iterations-1, null));
            }else{
              entry.put("isDirectory",true);
              entry.put("isFile",false);
              entry.put("uri", childUri);
            }
            json.put(entry);
          } else {
            JSONObject entry = new JSONObject();
            final Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri,docId);
            entry.put("name",name);
            entry.put("mime",mime);
            entry.put("modificationTime", modificationTime);
            entry.put("docId", docId);
            entry.put("uri", childUri);
            entry.put("isDirectory",false);
            entry.put("isFile",true);
            json.put(entry);
          }
        }
      }
      catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
      }
      finally {
        closeQuietly(c);
      }
    }
    return json;
  }

  /**
   * The source is handled as a local file when its string starts with "file" in any case,
   * otherwise as a content URI. The destination is chosen the same way. The JSON built from the
   * source supplies the name and MIME type used to create the target.
   */
  private String copyFile(String init_uri, String dest_uri){
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    JSONObject json = new JSONObject();
    InputStream in = null;
    OutputStream out = null;
     try {

         if(contains(init_uri,"file")){
          File inFile = getOldFile(init_uri); 
          json.put("name",inFile.getName());
          String extension = MimeTypeMap.getFileExtensionFromUrl(init_uri);
          String mimeMapper = MimeTypeMap.getSingleton().getMimeTypeFromExtension ( extension.toLowerCase() );
          String mime = mimeMapper == null ? "application/octet-stream" : mimeMapper; 
          json.put("mime",mime);
          in = new FileInputStream(inFile);
        }else{
          Uri init_uri_c = Uri.parse(init_uri);
          
          // For content sources, name, mime and modificationTime come from a single provider
          // query.
          json = getFileInfo(init_uri_c);
          in = cordova.getActivity().getContentResolver().openInputStream(init_uri_c);
        }

        if(contains(dest_uri,"file")){
          File out_uri = getOldFile(dest_uri);
          // The name comes from the source, so it may contain path segments.
          File outFile = new File(out_uri, json.getString("name"));  
          // Example: name "../x" in "/sdcard/dest" resolves to "/sdcard/x", which lacks the
          // "/sdcard/dest/" prefix, so the copy is refused.
          if(!isInsideDir(out_uri, outFile)){
            in.close();
            throw new IOException("Invalid file name: " + json.getString("name"));
          }
          out = new FileOutputStream(outFile);
        }else{

          // Creates an empty document with the source's MIME type and name inside the destination
          // tree, then writes into it.
          final Uri createFileUri = DocumentsContract.createDocument(resolver,Uri.parse(dest_uri),json.getString("mime"),json.getString("name"));
          DocumentFile outFile = DocumentFile.fromTreeUri(cordova.getActivity(), createFileUri);
          out = cordova.getActivity().getContentResolver().openOutputStream(outFile.getUri());        
        }      

         // Bytes are streamed in 1024-byte chunks, so large files are never held in memory at
         // once.
         byte[] buffer = new byte[1024];
         int read;
         while ((read = in.read(buffer)) != -1) {
           out.write(buffer, 0, read);
         }
         in.close();
       
         // write the output file (You have now copied the file)
         out.flush();
         out.close();
     }  catch (Exception e) {
         errorCallb(Log.getStackTraceString(e));
     } finally {
         closeQuietly(in);
         closeQuietly(out);
     }

     return json.toString();
  }

   private String moveFile(Uri init_uri, Uri dest_uri){

    // Both URIs are rebuilt from their own document ids, so either may be a tree-derived document
    // URI.
    final Uri moveUri = DocumentsContract.buildDocumentUriUsingTree(init_uri, 
             DocumentsContract.getDocumentId(init_uri));
    final Uri newDestUri = DocumentsContract.buildDocumentUriUsingTree(dest_uri, 
             DocumentsContract.getDocumentId(dest_uri));
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    
    // The source's parent id is its own id up to the last "/" (or up to the root's ":"), the
    // reverse of how child URIs are built with "%2F" below.
    final String srcId = DocumentsContract.getDocumentId(init_uri);
    // Example: id "primary:Docs/a.txt" has its last '/' at index 12, giving parent "primary:Docs";
    // id "primary:a.txt" has none, so the cut falls after ':' and gives "primary:".
    final Uri srcParentUri = DocumentsContract.buildDocumentUriUsingTree(init_uri,
             srcId.substring(0, Math.max(srcId.lastIndexOf('/'), srcId.indexOf(':') + 1)));
    
    try {
      DocumentsContract.moveDocument(resolver,moveUri,srcParentUri,newDestUri);
      
    } catch (Exception e) {
         errorCallb(Log.getStackTraceString(e));
    }

    // "Success" is returned regardless; a failure is reported only through errorCallb.
    return "Success";
  }


  private String renameFile(Uri file_uri, String to_name){
    // renameDocument's returned URI is not passed on, so callers receive only "Success".
    final Uri RenameUri = DocumentsContract.buildDocumentUriUsingTree(file_uri, 
             DocumentsContract.getDocumentId(file_uri));
    
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    try {

        DocumentsContract.renameDocument(resolver,RenameUri,to_name);
    }catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
    }

    
    return "Success";
  }


  /**
   * Checks that the parent exists and is a directory, then derives the child's URI by appending an
   * encoded "/" and the name. The directory is created only when probing that URI fails, and the
   * derived URI string is returned whether it was created or already existed.
   */
  private String createDir(Uri destUri, String name, String mime){
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    
    try {
        JSONObject result = URIExists(destUri);
        // A probe with no "error" and no "mime" key (for example a non-content scheme) is treated
        // as a usable directory.
        if(result.has("error")){

          errorCallb("URI Doesn't Exist");

        }else if(result.has("mime") && !isDirectory(result.getString("mime"))){

          errorCallb("URI is not a directory");

        }else{

          // Example: a URI ending "document/primary%3ADocs" becomes
          // "document/primary%3ADocs%2FNew", matching id "primary:Docs/New" on providers whose ids
          // are path-like.
          Uri accessUri = Uri.parse(destUri.toString().concat("%2F").concat(name));
          JSONObject accessUriExists = URIExists(accessUri);

          if(accessUriExists.has("error")){
            DocumentFile pickedDir = DocumentFile.fromTreeUri(cordova.getActivity(), destUri);
            pickedDir.createDirectory(name);
          }
          return accessUri.toString();
        }

    }catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
    }

    return null;
  }

  private String deleteFile(Uri delete_uri){

    final Uri deleteUri = DocumentsContract.buildDocumentUriUsingTree(delete_uri, 
             DocumentsContract.getDocumentId(delete_uri));
    
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    try {

        DocumentsContract.deleteDocument(resolver,deleteUri);
    }catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
    }

    
    return "Success";
  }


  /**
   * Uses the same existence probe and derived child URI as createDir. An existing file is
   * overwritten; a missing one is first created with the given MIME type, and its returned URI is
   * used instead. The whole Base64 payload is decoded into memory before writing.
   */
  private String writeFile(Uri destUri, String dataBase64, String fileName, String mime){

    ContentResolver resolver = cordova.getActivity().getContentResolver();
    OutputStream out = null;
    
    try {
        JSONObject result = URIExists(destUri);
        if(result.has("error")){

          errorCallb("URI Doesn't Exist");

        }else if(result.has("mime") && !isDirectory(result.getString("mime"))){

          errorCallb("URI is not a directory");

        }else{

          Uri accessUri = Uri.parse(destUri.toString().concat("%2F").concat(fileName));
          JSONObject accessUriExists = URIExists(accessUri);

          // create the document only when it is not there yet
          if(accessUriExists.has("error")){
            Uri newUri = DocumentsContract.createDocument(resolver,destUri,mime,fileName);
            accessUri = newUri;
          }
          // Mode "rwt" truncates, so writing shorter content leaves no trailing bytes from the old
          // file.
          out = cordova.getActivity().getContentResolver().openOutputStream(accessUri, "rwt");
          byte[] data = Base64.decode(dataBase64, Base64.DEFAULT);
          out.write(data, 0, data.length);
          out.flush();
          out.close();
        }
    }catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
    }finally {
        closeQuietly(out);
    }

    
    return "Success";
  }


  /**
   * Loads the whole document into memory. The return value is null when the probe reports an error
   * or the URI is a directory; an entry without "mime" is read as a file.
   */
  private ByteArrayOutputStream readFile(Uri accessUri){

    ByteArrayOutputStream buffer = null;
    InputStream in = null;
    
    try {
        JSONObject result = URIExists(accessUri);
        if(result.has("error")){

          errorCallb("URI Doesn't Exist");

        }else{

          if(!result.has("mime") || !isDirectory(result.getString("mime"))){
            
            in = cordova.getActivity().getContentResolver().openInputStream(accessUri);
            buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int nRead;
            
            while ((nRead = in.read(data)) != -1) {
              buffer.write(data, 0, nRead);
            }
            
            in.close();
           
            buffer.flush();
            buffer.close();
          }else{
            errorCallb("URI is a directory");
          } 
        }
    }catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
    }finally {
        closeQuietly(in);
    }
    
    return buffer;
  }

  /**
   * Same steps as readFile, except the collected bytes are turned into a String.
   */
  private String readAsText(Uri accessUri){

    ByteArrayOutputStream buffer = null;
    InputStream in = null;
    
    try {
        JSONObject result = URIExists(accessUri);
        if(result.has("error")){

          errorCallb("URI Doesn't Exist");

        }else{

          if(!result.has("mime") || !isDirectory(result.getString("mime"))){
            
            in = cordova.getActivity().getContentResolver().openInputStream(accessUri);
            buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int nRead;
            
            while ((nRead = in.read(data)) != -1) {
              buffer.write(data, 0, nRead);
            }
            
            in.close();
           
            buffer.flush();
            buffer.close();
          }else{
            errorCallb("URI is a directory");
          } 
        }
    }catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
    }finally {
        closeQuietly(in);
    }
    
    return buffer.toString();
  }


  /**
   * Each sender wraps its value in a PluginResult and delivers it on gcallbackContext, the
   * callback of the latest execute call.
   */
  private void successCallb(JSONArray obj){
    PluginResult result = new PluginResult(PluginResult.Status.OK,obj);
    gcallbackContext.sendPluginResult(result);
  }

  private void successCallbText(String obj){
    PluginResult result = new PluginResult(PluginResult.Status.OK,obj);
    gcallbackContext.sendPluginResult(result);
  }

  /**
   * Copies the stream's bytes into an array for a binary result.
   */
  private void successCallbByteArray(ByteArrayOutputStream obj){
    PluginResult result = new PluginResult(PluginResult.Status.OK,obj.toByteArray());
    gcallbackContext.sendPluginResult(result);
  }

  private void errorCallb(String msg){
    PluginResult result = new PluginResult(PluginResult.Status.ERROR,msg);
    gcallbackContext.sendPluginResult(result);
  }

  /**
   * Sends only the JSON_EXCEPTION status; the exception passed in is not included.
   */
  private void errorJSONCallb(JSONException msg){
    PluginResult result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
    gcallbackContext.sendPluginResult(result);
  }

  /**
   * Reads name, mime and modificationTime from the first row of a content URI query. Other
   * schemes, a null cursor or an empty cursor yield an empty object, and copyFile's later
   * getString("name") then throws and is reported as an error.
   */
  private JSONObject getFileInfo(Uri accessUri){
    ContentResolver resolver = cordova.getActivity().getContentResolver();
    JSONObject info = new JSONObject();
    if (accessUri.getScheme().equals("content")) {
      Cursor returnCursor =
              resolver.query(accessUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
                  }, null, null, null);

      if (returnCursor != null) {
        try {
          if (returnCursor.moveToFirst()) {
              final String name = returnCursor.getString(1);
              final String mime = returnCursor.getString(2);
              final String modificationTime = returnCursor.getString(3);
              info.put("name",name);
              info.put("mime",mime);
              info.put("modificationTime", modificationTime);
            }
          }
        catch (Exception e) {
        errorCallb(Log.getStackTraceString(e));
        }finally {
          returnCursor.close();
        }
      }
    }
    return info;
  }   

  /**
   * A null MIME type compares unequal, so it counts as a file.
   */
  private static boolean isDirectory(final String mimeType) {
      return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
  }

  /**
   * Checked close failures are swallowed, so a close error after a finished write does not become
   * an error result; runtime exceptions still propagate.
   */
  private static void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
        try {
            closeable.close();
        }
        catch (final RuntimeException rethrown) {
            throw rethrown;
        }
        catch (final Exception ignored) {
        }
    }
  }

  /**
   * Returns the document's metadata. The "error" and "stack" keys appear only when the query
   * throws. A null or empty cursor, or a non-content scheme, yields an object without "error",
   * which callers treat as existing.
   */
  private JSONObject URIExists(Uri accessUri){

    ContentResolver resolver = cordova.getActivity().getContentResolver();
    JSONObject info = new JSONObject();
    if (accessUri.getScheme().equals("content")) {
      Cursor returnCursor = null;
     try{ returnCursor = resolver.query(accessUri, new String[] {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED
                  }, null, null, null);

      if (returnCursor != null && returnCursor.moveToFirst()) {
        final String name = returnCursor.getString(1);
        final String mime = returnCursor.getString(2);
        final String modificationTime = returnCursor.getString(3);
        info.put("name",name);
        info.put("mime",mime);
        info.put("modificationTime", modificationTime);
      }
    }
      catch (Exception e) {
        try {
          info.put("stack",Log.getStackTraceString(e));
          info.put("error", "No Such File");
          return info;
        } catch (Exception e1) {
          errorCallb(Log.getStackTraceString(e1));
          return info;
        }
      }
      finally {
          if (returnCursor != null) {
              returnCursor.close();
          }
      }
    }
    return info;
  }

  /**
   * Canonical paths resolve ".." and symlinks before comparing. The appended separator stops
   * "/data/app" from matching "/data/apple/x", and a file equal to dir itself is rejected.
   */
  private static boolean isInsideDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.startsWith(prefix);
  }

  private static File getOldFile(String path){
    try {
      return new File(new URL(path).toURI());
    } catch (Exception e) {
      return new File(path);
    }
  }

  public boolean contains ( final String input, final String fragment ) {
    final String inputStr  = input    == null ? "" : input;
    final String searchStr = fragment == null ? "" : fragment;

    return inputStr.toLowerCase().indexOf( searchStr.toLowerCase() ) == 0;
  }

  /**
   * Hashes the first signing certificate of this app's own package and returns it as lowercase
   * hex. An empty name or the string "null", which a JavaScript null becomes when stringified,
   * selects SHA-1. An empty string is returned when the package lookup fails or no signature
   * exists.
   */
  public String getAppSignature(String shaAlgorithm){
    try {
      cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
      Log.e("String","String");
      PackageInfo packageInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
      shaAlgorithm = shaAlgorithm.equals("") || shaAlgorithm.equals("null") ? "SHA-1" : shaAlgorithm;
      if (packageInfo.signatures.length > 0) {
        Signature signature = packageInfo.signatures[0];
        return SHAsum(signature.toByteArray(),shaAlgorithm);
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("String","Stringggg");
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Returns two lowercase hex digits per digest byte, for example 40 characters for SHA-1 and 64
   * for SHA-256.
   */
  public static String SHAsum(byte[] convertme, String shaAlgorithm) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance(shaAlgorithm);
    }
    catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return byteArray2Hex(md.digest(convertme));
  }

  private static String byteArray2Hex(final byte[] hash) {
    Formatter formatter = new Formatter();
    for (byte b : hash) {
      // A negative byte is formatted as its unsigned value, so -1 prints as "ff" rather than a
      // sign-extended value.
      formatter.format("%02x", b);
    }
    return formatter.toString();
  }

  /**
   * Requests SHA1 from the "BC" provider by name and returns uppercase hex, unlike the lowercase
   * output of SHAsum.
   */
  public static String getSHA1(byte[] input) {
    MessageDigest mDigest = null;
    try {
      mDigest = MessageDigest.getInstance("SHA1", "BC");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchProviderException e) {
      e.printStackTrace();
    }
    mDigest.update(input);
    byte[] result = mDigest.digest();
    return bytesToHex(result);
  }

  public static String bytesToHex(byte[] bytes) {
    final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
    char[] hexChars = new char[bytes.length * 2];
    int v;
    for ( int j = 0; j < bytes.length; j++ ) {
      // Masking with 0xFF stops sign extension: byte -85 becomes 171, whose high nibble 10 maps to
      // 'A' and low nibble 11 to 'B', giving "AB".
      v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }
}
