/*
 * Carries one grid cell's data. The constructor sets the path, day label, full time and size, and
 * setters fill the rest. GalleryFragment sets name, type and downStatus while scanning, and
 * section, position and status each time it lists. The adapters read these fields to draw cells
 * and group them by day. Serializable, so an item can be put into an Intent.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One photo or video of a grid. time is the day label that groups items ("yyyy MMM dd"),
 * createTime the full time ("yyyy-MM-dd HH:mm:ss"); type 0 is a photo and 1 a video; status 1
 * marks a selected item and downStatus 1 one already downloaded.
 */
public class GridItem implements Serializable
{
	private String path;
	private String time;
	private String createTime;
	private String size;
	private String name;
	private String folderName;
	private int type;
	private int position;
	/**
	 * 1-based, numbered by the first appearance of the day label in the shown list.
	 */
	private int section;
	private int status;
	private int downStatus;
	private int duration;

	/**
	 * name, type and the other fields stay null or 0 until their setters run.
	 */
	public GridItem(String path, String time, String createTime, String size)
	{
		this.path = path;
		this.time = time;
		this.createTime = createTime;
		this.size = size;
	}

	public String getPath()
	{
		return path;
	}

	public String getTime()
	{
		return time;
	}

	public String getCreateTime()
	{
		return createTime;
	}

	public String getSize()
	{
		return size;
	}

	/** createTime as a Date (the epoch when it does not parse), for sorting. */
	public Date getCompareDate()
	{
		try
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createTime);
		}
		catch (ParseException e)
		{
			// Every unparsable time becomes the epoch. Such items compare equal to each other and
			// sort before any parsed time after 1970.
			return new Date(0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFolderName()
	{
		return folderName;
	}

	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public void setSection(int section)
	{
		this.section = section;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getDownStatus()
	{
		return downStatus;
	}

	public void setDownStatus(int downStatus)
	{
		this.downStatus = downStatus;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
