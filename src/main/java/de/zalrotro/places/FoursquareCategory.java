package de.zalrotro.places;

import java.util.Vector;

/**
 * A venue category: id, name, icon URL and its subcategories (null when it has none).
 */
public class FoursquareCategory {
	private String id;
	private String name;
	private String imgUrl;
	private Vector<FoursquareCategory> subcategories;

	public FoursquareCategory(String id, String name, String imgUrl) {
		this.id = id;
		this.name = name;
		// imgUrl may be null; FourSquareCategoryRequest passes null when a category has no icon.
		this.imgUrl = imgUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public Vector<FoursquareCategory> getSubcategories() {
		// null for a leaf, so check it before iterating.
		return subcategories;
	}

	public void setSubcategories(Vector<FoursquareCategory> subcategories) {
		this.subcategories = subcategories;
	}
}
