/*
 * Carries four strings for the update check in private fields that are set one by one through
 * setters. Nothing checks or converts them, so a field left unset stays null.
 */
package net.evrora.EvroRaPlus.karaoke;

/**
 * The app's identity that the update check posts: package name, device id, version code and the
 * md5 of the installed APK.
 */
public class Person {
	private String pkgname;
	private String id;
	private String version;
	private String md5;

	public String getPkgname() {
		return pkgname;
	}

	public void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}
}
