/*
 * Bundles four strings for the pairing check in private fields with matching getters and setters.
 * Nothing validates or converts them, so each value reads back exactly as given, and a field never
 * set reads back as null.
 */
package net.evrora.EvroRaPlus.karaoke;

/**
 * The player's identity that the pairing check posts: device id, device name, the site's session id
 * and the app version.
 */
public class ytPlayer {
	private String deviceid;
	private String devicename;
	private String sessionid;
	private String appversion;

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getDevicename() {
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getAppversion() {
		return appversion;
	}

	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}
}
