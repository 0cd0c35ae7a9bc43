/*
 * The start: a host example that does what Cordova's activity and web view do for the plugin, on
 * a Robolectric activity, with the stand-in storage provider (stubs/) serving a folder on disk.
 * It is run by name, not by the test run:
 *   mvn -q test -Dtest=SafHost -Dsaf.action=ACTION -Dsaf.args='[...]' -Dsaf.root=FOLDER
 *       [-Dsaf.pick=TREE_URI] [-Dsaf.cert=CERTIFICATE_FILE]
 * It prints each result the plugin sends: its status, then its message.
 */
package com.lormevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Xml;

import com.android.externalstorage.StorageProvider;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SafHost {

  /** The tree URI the folder picker answers with; null answers as if the user cancelled. */
  String pick;
  /** Whether each result is printed, as the start does. */
  private boolean print;
  private Activity activity;
  private CordovaInterfaceImpl cordova;
  private PluginManager pluginManager;
  private PluginResult result;
  private int calls;

  @Test
  public void run() throws Exception {
    print = true;
    String cert = System.getProperty("saf.cert");
    start(new File(System.getProperty("saf.root", ".")),
        cert == null ? null : Files.readAllBytes(new File(cert).toPath()));
    pick = System.getProperty("saf.pick");
    exec(System.getProperty("saf.action"), System.getProperty("saf.args", "[]"));
  }

  /** Lays out the device (storage provider serving root, the app signed with certificate) and the host. */
  void start(File root, byte[] certificate) throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ProviderInfo provider = new ProviderInfo();
    provider.authority = StorageProvider.AUTHORITY;
    provider.packageName = "com.android.externalstorage";
    provider.name = StorageProvider.class.getName();
    provider.exported = true;
    StorageProvider storage = new StorageProvider(root);
    storage.attachInfo(activity, provider);
    ShadowContentResolver.registerProviderInternal(provider.authority, storage);
    ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    packages.addOrUpdateProvider(provider);
    packages.addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
        new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    if (certificate != null) {
      PackageInfo app = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      app.signatures = new Signature[] {new Signature(certificate)};
      packages.installPackage(app);
    }

    ConfigXmlParser config = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new FileReader("plugin.xml"));
    config.parse(xml);
    CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
      @Override
      public void sendPluginResult(PluginResult sent, String callbackId) {
        result = sent;
        if (print) {
          System.out.println(PluginResult.Status.values()[sent.getStatus()] + " " + sent.getMessage());
        }
      }
    };
    cordova = new CordovaInterfaceImpl(activity);
    pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
    pluginManager.init();
    cordova.onCordovaInit(pluginManager);
  }

  /** Calls the plugin as the web app's exec does; answers the folder picker if it was opened. */
  PluginResult exec(String action, String args) {
    result = null;
    pluginManager.exec("safPlugin", action, "safPlugin" + ++calls, args);
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    if (picker != null) {
      Intent data = null;
      if (pick != null) {
        data = new Intent().setData(Uri.parse(pick))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }
      cordova.onActivityResult(picker.requestCode, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }
    return result;
  }
}
