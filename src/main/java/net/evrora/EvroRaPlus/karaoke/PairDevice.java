/*
 * Holds the three strings of a pair request in private fields behind plain getters and setters. No
 * method checks or converts a value, so a field that was never set reads back as null.
 */
package net.evrora.EvroRaPlus.karaoke;

/**
 * A pair request from a phone, as the hub sends it: the hub's id of the phone, the phone's client
 * id and its device name.
 */
public class PairDevice {
	private String serverid;
	private String clientid;
	private String devicename;

	public String getServerid() {
		return serverid;
	}

	public void setServerid(String serverid) {
		this.serverid = serverid;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public String getDevicename() {
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}
}
