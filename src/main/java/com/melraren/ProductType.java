/*
 * Holds one selectable product: display name, drawable resource id, integer type code and three
 * UUIDs, all public and also reachable through getters and setters. Being Serializable lets
 * SelectProductActivity put it in a result Bundle; entries built there set only name, resid and
 * type, leaving the UUIDs null.
 */
package com.melraren;

import java.io.Serializable;
import java.util.UUID;

public class ProductType implements Serializable{
	
	public String name;
	public int resid;
	public int type;
	
	public UUID serviceUUID;
	public UUID writeUUID;
	public UUID readUUID;


	public UUID getServiceUUID() {
		return serviceUUID;
	}

	public void setServiceUUID(UUID serviceUUID) {
		this.serviceUUID = serviceUUID;
	}

	public UUID getWriteUUID() {
		return writeUUID;
	}

	public void setWriteUUID(UUID writeUUID) {
		this.writeUUID = writeUUID;
	}

	public UUID getReadUUID() {
		return readUUID;
	}

	public void setReadUUID(UUID readUUID) {
		this.readUUID = readUUID;
	}

	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getResid() {
		return resid;
	}
	public void setResid(int resid) {
		this.resid = resid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	
}
