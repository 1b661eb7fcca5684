/*
 * Plain record of one camera: a type code from Keys (0 for the adapter's add-camera placeholder),
 * a name and a bleMac string, which CacheDataUtils persists and DeviceAdapter displays.
 */
package com.melraren.utils;

public class IONType {
	private int type;
	private String name;
	private String bleMac;

	public IONType (){
		
	}
	
	public IONType(int type,String name,String bleMac){
		this.type=type;
		this.name=name;
		this.bleMac=bleMac;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	public String getBleMac() {
		return bleMac;
	}

	public void setBleMac(String bleMac) {
		this.bleMac = bleMac;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	
}
