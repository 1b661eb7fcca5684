/*
 * Apache Commons FTP client made copyable: clone returns the shallow copy made by Object.clone.
 */
package com.melraren.ion.utils;

public class FTPClient extends org.apache.commons.net.ftp.FTPClient implements
		Cloneable {

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
