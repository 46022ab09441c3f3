/*
 * Holds one album for the picker: an id, a display name, a cover thumbnail URL and its images. The
 * full constructor takes the count from the image list, and containsImageID looks an image up by
 * id in that list.
 */
package com.teltario.mediapicker.drive;

import java.util.ArrayList;
import java.util.Iterator;

public class DriveAlbum {

	private String id;
	private String name;
	private int count = 0;
	private String coverPhotoUrl;
	private ArrayList<DriveImage> images;
	
	public DriveAlbum()
	{
		this.setId("");
		this.setCoverPhotoUrl("");
		this.setName("");
		images = new ArrayList<DriveImage>();
	}
	
	/**
	 * Stores the given list itself rather than a copy, so changes to it show through getImages. A
	 * null list throws here because its size is read first.
	 */
	public DriveAlbum(String _id, String _coverPhotoUrl, String _name, ArrayList<DriveImage> _images)
	{
		this.setCount(_images.size());
		this.setId(_id);
		this.setCoverPhotoUrl(_coverPhotoUrl);
		this.setName(_name);
		images = _images;
		count = images.size();
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int c) {
		this.count = c;
	}

	public String getCoverPhotoUrl() {
		return coverPhotoUrl;
	}

	public void setCoverPhotoUrl(String coverPhotoUrl) {
		this.coverPhotoUrl = coverPhotoUrl;
	}
	
	public ArrayList<DriveImage> getImages()
	{
		return images;
	}
	
	/**
	 * Does a linear scan for an exact id match. It returns false for a null id and for a null or
	 * empty list.
	 */
	public boolean containsImageID(String id)
	{
		boolean foundID = false;
		if(id != null)
		{
			if((images != null) && (images.size() > 0))
			{
				for(DriveImage myImage : images)
				{
					if(myImage.getId().equals(id))
					{
						foundID = true;
						break;
					}
				}
			}
		}
		return foundID;
	}
}
