/*
 * Checks a server for a newer app build, downloads the package file to external storage, and opens
 * it in the installer. checkUpdate and downloadPackage each do their work on a new background
 * thread, store the results in fields, and post codes to updateHandler. The handler then calls the
 * UpdateCallback methods. checkUpdate must report a new version before downloadPackage runs,
 * because the download URL is only set when the server reply is read.
 */
package com.elvera.xiche;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvera.client.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import roboguice.activity.RoboActivity;

public class UpdateManager extends RoboActivity {
  private Context ctx;
  private String newVersion;
  private float newVersionCode;
  private String updateInfo;
  private boolean focus;

  /**
   * Message codes that the worker threads post and updateHandler switches on.
   */
  private static final int UPDATE_CHECKCOMPLETED = 1;
  private static final int UPDATE_DOWNLOADING = 2;
  private static final int UPDATE_DOWNLOAD_ERROR = 3;
  private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
  private static final int UPDATE_DOWNLOAD_CANCELED = 5;

  /**
   * This field is static, so the link from the last successful check stays visible to every
   * instance until the next check replaces it.
   */
  public static String UPDATE_DOWNURL = "";
  public static final String UPDATE_SAVENAME = "xiiche.apk";
  public static final String UPDATE_CHECKURL = "https://192.168.13.13:8443/mobile/appVersion";

  private String savefolder = Environment.getExternalStorageDirectory().getPath() + "/xiiche";

  /**
   * The download thread writes this value and the handler reads it when it processes the message.
   * The callback gets the value at handling time, not at posting time.
   */
  private int progress;
  private Boolean hasNewVersion;
  private Boolean canceled;
  private UpdateCallback callback;

  /**
   * The Handler binds to the looper of the thread that builds this object. Every callback
   * therefore runs there, not on the worker threads. For error messages, msg.obj holds the
   * exception text.
   */
  Handler updateHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case UPDATE_CHECKCOMPLETED:
          callback.checkUpdateCompleted(hasNewVersion, newVersion);
          break;
        case UPDATE_DOWNLOADING:
          callback.downloadProgressChanged(progress);
          break;
        case UPDATE_DOWNLOAD_ERROR:
          callback.downloadCompleted(false, String.valueOf(msg.obj));
          break;
        case UPDATE_DOWNLOAD_COMPLETED:
          callback.downloadCompleted(true, "");
          break;
        case UPDATE_DOWNLOAD_CANCELED:
          callback.downloadCanceled();
          break;
      }
    }
  };

  public UpdateManager(Context context, UpdateCallback updateCallback) {
    this.ctx = context;
    this.callback = updateCallback;
    canceled = false;
    // The result is discarded; only checkUpdate uses the version code.
    getCurVersion();
  }

  public String getNewVersionName() {
    return newVersion;
  }

  public String getUpdateInfo() {
    return updateInfo;
  }

  /**
   * 获取当前客户端版本信息
   */
  private int getCurVersion() {
    // Stays -1 when the package manager cannot find this package.
    int versionCode = -1;

    try {
      PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      versionCode = pInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {
      Log.e("update", e.getMessage());
    }

    return versionCode;
  }

  public void checkUpdate() {// 检查更新
    // This is reset on the calling thread, so a failed check reports false.
    hasNewVersion = false;
    new Thread() {
      public void run() {
        try {
          String action = "/mobile/appVersion";
          // The JSON is built by joining strings. For example, version code 12 gives
          // {"u":1,"s":1,"v":"12"}.
          String param = "{\"u\":1,\"s\":1,\"v\":\"" + getCurVersion() + "\"}";
          String verjson = HttpClient.sendPOSTRequestForInputStream(action, param);
          JSONObject obj = new JSONObject(verjson);
          try {
            int flagCode = Integer.parseInt(obj.getString("code"));
            // Only a code of 1 means an update exists; any other value leaves the fields
            // unchanged.
            if(flagCode == 1){
              hasNewVersion = true;
              UPDATE_DOWNURL = obj.getString("link");
              // The version is parsed as a float. For example, "2.1" becomes the name "2.1", and
              // "3" becomes "3.0".
              newVersionCode = Float.parseFloat(obj.getString("version"));
              newVersion = String.valueOf(newVersionCode);
              focus = obj.getBoolean("focus");
              updateInfo = obj.getString("desc");
            }
          }
          catch (Exception e) { //newVersionCode没有取到值(给设置一个默认值)
            // A missing or unparseable field puts every field back to its "no update" value.
            newVersionCode = -1;
            newVersion = "";
            updateInfo = "";
            hasNewVersion = false;
          }
        }
        catch (Exception e) {
          Log.e("update", e.toString());
        }

        // Posted after every attempt, whether it succeeded or failed.
        updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
      }
    }.start();
  }

  public void update() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // Android requires this flag when an activity is started from a context that is not an
    // activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setDataAndType(Uri.fromFile(new File(savefolder, UPDATE_SAVENAME)), "application/vnd.android.package-archive");
    ctx.startActivity(intent);
  }

  public void downloadPackage() {
    canceled = false;
    new Thread() {
      public void run() {
        try {
          URL url = new URL(UPDATE_DOWNURL);
          HttpURLConnection conn = (HttpURLConnection) url.openConnection();
          conn.connect();
          int length = conn.getContentLength();
          InputStream is = conn.getInputStream();

          File ApkFile = new File(savefolder, UPDATE_SAVENAME);
          File folder = new File(savefolder);
          // An old file is deleted. The folder is only created when no file exists and the folder
          // is missing.
          if (ApkFile.exists()) {
            ApkFile.delete();
          }
          else if (!folder.exists()) {
            createSDCardDir();
          }

          FileOutputStream fos = new FileOutputStream(ApkFile);
          int count = 0;
          byte buf[] = new byte[512];
          do {
            int numread = is.read(buf);
            count += numread;
            // Example: 51200 bytes read of 102400 gives 50.
            progress = (int) (((float) count / length) * 100);
            // 更新进度
            updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOADING));
            // read returns -1 at the end of the stream. That ends the loop and reports completion.
            if (numread <= 0) {
              // 下载完成通知安装
              updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
              break;
            }

            fos.write(buf, 0, numread);
          } while (!canceled);

          if (canceled) {
            updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
          }
          fos.close();
          is.close();
        }
        catch (MalformedURLException e) {
          e.printStackTrace();
          updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
        }
        catch (IOException e) {
          e.printStackTrace();
          updateHandler.sendMessage(updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
        }
      }
    }.start();
  }

  public void createSDCardDir() {
    // The folder is only created while external storage is mounted. The outcome shows in this
    // activity's title.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // 创建一个文件夹对象，赋值为外部存储器的目录
      File sdcardDir = Environment.getExternalStorageDirectory();
      // 得到一个路径，内容是sdcard的文件夹路径和名字
      String path = sdcardDir.getPath() + "/xiiche";
      File dir = new File(path);
      if (!dir.exists()) {
        // 若不存在，创建目录
        dir.mkdirs();
        setTitle("paht ok,path:" + path);
      }
    }
    else {
      setTitle("false");
    }
  }

  public void cancelDownload() {
    // The flag is picked up by the running download loop after its current chunk.
    canceled = true;
  }

  /**
   * Every method is called on updateHandler's thread. checkUpdateCompleted receives the new
   * version name as its second argument.
   */
  public interface UpdateCallback {

    /**
     * 检查更新完成回调
     */
    void checkUpdateCompleted(Boolean hasUpdate, CharSequence updateInfo);

    /**
     * 下载取消回调
     */
    void downloadCanceled();

    /**
     * 下载进度改变回调
     */
    void downloadProgressChanged(int progress);

    /**
     * 下载完成回调
     */
    void downloadCompleted(Boolean success, CharSequence error);

  }

}
