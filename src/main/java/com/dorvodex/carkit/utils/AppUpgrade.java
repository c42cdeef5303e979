/*
 * Checks a server for a newer build of the running app and reports the outcome through a listener.
 * The constructor fixes the client ID and module once. VersionUpdateTask sends them with the
 * installed version name on a new thread, keeps the raw reply in result, and either signals that
 * the app is current or parses the reply into a ClientVersion. submitAppUpdataUserdata reads that
 * same field, so it sends nothing until a check has stored a non-empty reply.
 */
package com.dorvodex.carkit.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.dorvodex.carkit.customer.ClientVersion;
import com.dorvodex.carkit.customer.app.ClientBase;
import com.dorvodex.carkit.customer.app.ClientFactory;
import com.dorvodex.carkit.customer.app.YFClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpgrade {

	private static final String TAG = "AppUpgrade";
	private static final boolean CODE_BUG = false;

	/**
	 * Reply text the server uses to mean no update is available.
	 */
	private final String NEWEST_VERSION = "0";
	private Context mContext;
	private ClientBase clientBase;
	private String mClientID;
	private String mClientModule;
	private String result;

	public AppUpgrade(Context context) {
		this.mContext = context;
		clientBase = new ClientFactory().createClient(YFClient.class);
		mClientID = clientBase.clientID();
		mClientModule = clientBase.CarDVUsbSA();
	}

	/**
	 * Listener methods are called on the background thread, not the caller's thread. A null reply,
	 * or JSON missing any of the three keys, ends the thread with no callback at all.
	 */
	public void VersionUpdateTask(final OnUpdateCheckListener updateCheckListener) {
		Thread thread = new Thread() {
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				result = client.findCammerVersion(mClientModule, mClientID, getVersion());
				if (result == null)
					return;
				if (result.equals(NEWEST_VERSION)) {
					if (updateCheckListener != null)
						updateCheckListener.isNewestVerison();
					return;
				}
				try {
					JSONObject response = new JSONObject(result);
					String version = response.getString("version");
					String versionurl = response.getString("version_url");
					String description = response.getString("description");
					// Only version, download URL and description come from the reply; the other
					// fields get empty strings.
					ClientVersion clientVersion = new ClientVersion("", "", version, "", versionurl, description);
					if (updateCheckListener != null)
						updateCheckListener.getVersionInfo(clientVersion);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		thread.start();
	}

	public String getVersion() {
		PackageManager manager = mContext.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(mContext.getPackageName(), 0);
			return info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "版本号错误";
		}
	}

	public void submitAppUpdataUserdata() {
		if (!TextUtils.isEmpty(result)) {
			WebwerviceClient client = new WebwerviceClient();
			client.downLoadSuccess(utils.getIMEI(), result);
		}
	}

	public interface OnUpdateCheckListener {
		public void getVersionInfo(ClientVersion version);

		public void isNewestVerison();
	}

}
