/*
 * Checks a server for newer firmware for the attached USB camera and reports the result through a
 * listener. On a new thread it reads the device version string, derives an image ID, model and
 * numeric version from it, and sends them to findCammerVersion. A reply of "0" means the firmware
 * is current; any other reply is parsed as JSON into a ClientVersion.
 */
package com.dorvodex.carkit.utils;

import android.content.Context;
import android.util.Log;

import com.dorvodex.carkit.customer.ClientVersion;
import com.dorvodex.carkit.customer.img.ImgBase;
import com.dorvodex.carkit.manager.UsbDeviceMgr;

import org.json.JSONException;
import org.json.JSONObject;

public class ImgUpgrade {
	private final String NEWEST_VERSION = "0";
	private static final boolean CODE_BUG = false;
	private static final String TAG = ImgUpgrade.class.getSimpleName();

	private Context mContext;

	/**
	 * Assigned on the checking thread each time a check runs, not in the constructor.
	 */
	private ImgBase imgBase;
	private String mImgID;
	private String mImgModule;

	public ImgUpgrade(Context context) {
		this.mContext = context;
	}

	public void ImgVersionUpdateTask(final OnImgUpdateCheckListener updateCheckListener) {
		Thread thread = new Thread() {
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String dev_version = UsbDeviceMgr.getInstance().getDevVersion();
				// An empty or missing device version ends the check with no callback.
				if (null == dev_version || dev_version.equals("")) {
					return;
				}
				imgBase = new ImgBase();
				mImgID = imgBase.devImgID(dev_version);
				mImgModule = imgBase.devImgModel(dev_version);

				String result = client.findCammerVersion(mImgModule, mImgID, getVersion(dev_version));
				Log.e(TAG, "bearlog version result:" + result + "  mImgModule:" + mImgModule + "  mImgID:" + mImgID
						+ "  dev_version:" + getVersion(dev_version)+",dev_version:"+dev_version);
				// A null reply, or JSON lacking version, version_url or description, also ends the
				// thread without a callback; callbacks run on this background thread.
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
					ClientVersion clientVersion = new ClientVersion("", "", version, "", versionurl, description);
					if (updateCheckListener != null)
						updateCheckListener.getImgVersionInfo(clientVersion);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};
		thread.start();
	}

	/**
	 * Takes the text between the first 'V' and the first '-' after it, e.g. "AV1.2.3-B0" gives "1.2.3".
	 * With no 'V' it starts at index 0; with no '-' after it, it runs to the end.
	 */
	public String getVersion(String dev_version) {
		if (null != dev_version && !dev_version.equals("")) {
			// The dash search starts after the 'V', so the end index is never before the start;
			// "X-AV2.0" finds no later dash and gives "2.0" rather than throwing.
			int dash = dev_version.indexOf('-', dev_version.indexOf('V') + 1);
			return dev_version.substring(dev_version.indexOf('V') + 1, dash < 0 ? dev_version.length() : dash);
		}

		// Used when there is no device string.
		return "0.0.0";
	}

	public interface OnImgUpdateCheckListener {
		public void getImgVersionInfo(ClientVersion version);

		public void isNewestVerison();
	}
}
