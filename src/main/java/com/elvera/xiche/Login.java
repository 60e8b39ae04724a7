/*
 * Handles sign-in for a business account and checks for an app update at startup. onCreate wires
 * the views, creates an UpdateManager with appUpdateCb, and starts the check; the callback then
 * drives the update prompt, a progress dialog, and retry dialogs. doLogin validates both fields,
 * shows a loading dialog, and posts the credentials on a pool thread. Myhandler parses the reply
 * into the application-wide BusinessUser and opens MainScreen on success.
 */
package com.elvera.xiche;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvera.bean.BusinessUser;
import com.elvera.client.HttpClient;
import com.elvera.utils.DialogHelper;
import com.elvera.utils.DialogUtils;
import com.elvera.utils.ParseJson;
import com.elvera.utils.ThreadPoolFactory;
import com.elvera.utils.ToastUtil;

import org.json.JSONObject;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class Login extends RoboActivity implements View.OnTouchListener, View.OnClickListener {
	@InjectView(R.id.text)
	TextView text;
	@InjectView(R.id.username)
	EditText username;
	@InjectView(R.id.password)
	EditText password;
	@InjectView(R.id.login)
	Button login;
	@InjectView(R.id.delete_u)
	ImageView delete_u;
	@InjectView(R.id.delete_p)
	ImageView delete_p;
	private Dialog dialog;
	/**
	 * Created in initView on the main thread, so login replies are handled on the UI thread.
	 */
	private Myhandler handler ;
	private BusinessUser user;
	private UpdateManager updateMan;
	private ProgressDialog updateProgressDialog;
	
	/**
	 * Every method here touches dialogs, so UpdateManager is expected to call it on the UI thread.
	 */
	UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {

		public void downloadProgressChanged(int progress) {
			// The dialog exists only after the user accepts the update prompt, so progress before
			// then is dropped.
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.setProgress(progress);
			}
		}

		public void downloadCompleted(Boolean success, CharSequence errorMsg) {
			if (updateProgressDialog != null && updateProgressDialog.isShowing()) {
				updateProgressDialog.dismiss();
			}
			if (success) {
				// Only a successful download reaches update; a failure offers a retry instead.
				updateMan.update();
			} else {
				// 下载失败
				DialogHelper.Confirm(Login.this, R.string.dialog_error_title,R.string.dialog_downfailed_msg,
								R.string.dialog_downfailed_btndown,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int which) {
										// The retry does not reopen the progress dialog, which was
										// dismissed above, so the isShowing guard drops its
										// progress updates.
										updateMan.downloadPackage();
									}
								},
								R.string.dialog_downfailed_btnnext,null);
			}
		}

		public void downloadCanceled() {
		}

		public void checkUpdateCompleted(Boolean hasUpdate,CharSequence updateInfo) {
			if (hasUpdate) {
				// The message is the update text placed between two fixed strings; a null listener
				// on the second button just closes the dialog.
				DialogHelper.Confirm(Login.this, 
						getText(R.string.dialog_update_title),
						getText(R.string.dialog_update_msg).toString()+
						updateInfo+
						getText(R.string.dialog_update_msg2).toString(),
						getText(R.string.dialog_update_btnupdate),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								updateProgressDialog = new ProgressDialog(Login.this);
								updateProgressDialog.setMessage(getText(R.string.dialog_downloading_msg));
								updateProgressDialog.setIndeterminate(false);
								updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								// The bar's maximum is 100, so UpdateManager's progress values are
								// read as percentages of it.
								updateProgressDialog.setMax(100);
								updateProgressDialog.setProgress(0);
								updateProgressDialog.show();
								updateMan.downloadPackage();
							}
						},
						getText(R.string.dialog_update_btnnext),
						null);
			}
		}
	};
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Login starts on the press itself, not on release; returning false keeps the default
		// touch handling.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			v.setBackgroundResource(R.drawable.loginhover);
			doLogin();
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			v.setBackgroundResource(R.drawable.login);
		}
		return false;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initView();
		updateMan = new UpdateManager(Login.this, appUpdateCb);
		// The result comes back asynchronously through appUpdateCb.checkUpdateCompleted.
		updateMan.checkUpdate();
		
		text.setText("Example Company v"+ getCurVersion());
	}
	
	private String getCurVersion() {
		// Kept as the version text if the package lookup throws NameNotFoundException.
		String curVersion = "1";
        try {
        	PackageManager packageManager = getPackageManager();
    		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
    		curVersion = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("update", e.getMessage());
            return curVersion;
        }
		return curVersion;
	}
	private void initView() {
		// The login button gets only this touch listener, so doLogin runs from onTouch; onClick is
		// reached here only by the two delete icons.
		login.setOnTouchListener(this);
		delete_u.setOnClickListener(this);
		delete_p.setOnClickListener(this);
		handler = new Myhandler();
		user = (BusinessUser)getApplication();
	} 
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){			
		case R.id.login:
			doLogin();		
			break;
		case R.id.delete_u:
			username.setText("");
			break;
		case R.id.delete_p:
			password.setText("");
			break;
		}
	}
	private void doLogin() {	
		// Trimmed text is checked, so input made only of spaces counts as empty.
		if (username.getText().toString().trim().equals("")) {
			ToastUtil.showMessage(this, "请输入用户名");
			username.requestFocus();
		} else if (password.getText().toString().trim().equals("")) {
			ToastUtil.showMessage(this, "请输入密码");
			password.requestFocus();
		} else {
			// Built once on the first valid attempt and reused by every later one.
			if (dialog == null) {
				dialog = DialogUtils.buildLoadingDialog(this);
			}
			dialog.show();
			ThreadPoolFactory.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					// A fresh message has arg1 0, so a reply leaves arg1 unchanged and the handler
					// treats it as a response rather than a network error.
					Message msg= handler.obtainMessage();
					String action = getResources().getString(R.string.action_login);
					// JSONObject.quote escapes both values, so quotes or backslashes in them keep
					// the JSON valid.
					String param="{\"account\":"+JSONObject.quote(username.getText().toString().trim())+",\"password\":"+JSONObject.quote(password.getText().toString().trim())+"}";
					try {
						msg.obj = HttpClient.sendPOSTRequestForInputStream(action,param);
						msg.sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						msg.arg1 =-1;
						msg.sendToTarget();
					}
				}
			});
		}
	}
	
	class Myhandler extends Handler {
		public void handleMessage(Message msg) {
			String json = (String) msg.obj;
			if(msg.arg1==-1){
				if(dialog != null){
					dialog.dismiss();
				}
				ToastUtil.showMessage(Login.this, "网络连接异常，请查看网络设置");
			}else{
				// The user object is passed to the parser; a result of 0 is the only success.
				int ret =ParseJson.getLoginResult(json,user);
				if(ret==0){
					Intent intent =new Intent (Login.this,MainScreen.class);
					// The name comes from user after parsing, not from the username field.
					intent.putExtra("bUserName", user.getName());
					startActivity(intent);
					Login.this.finish();
					if(dialog != null){
						dialog.dismiss();
					}
				}else{
					if(dialog != null){
						dialog.dismiss();
					}
					ToastUtil.showMessage(Login.this, "登陆失败，请重试");
				}
			}
		}
	}
}
