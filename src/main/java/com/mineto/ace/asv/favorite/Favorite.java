/*
 * Holds one saved verse reference: a volume string, chapter and subchapter numbers, free-text tags
 * and a database id. Two favorites are equal when volume, chapter and subchapter match, and the
 * hash is built from the same three fields.
 */
package com.mineto.ace.asv.favorite;

public class Favorite {

	private long id;
	private String volume;
	private String tags;
	private int chapter;
	private int subchapter;

	/**
	 * Example: volume "05", chapter 3, subchapter 16 and tags "hope" give "05  3:16  hope".
	 */
	public String toString() {
		return new StringBuilder().append(volume)

		.append("  ").append(chapter).append(":").append(subchapter).append("  ")
				.append(tags).toString();
	}

	public String toStringWithoutVolume() {
		return new StringBuilder().append(chapter).append(":")
				.append(subchapter).append("  ").append(tags).toString();
	}

	/**
	 * The id and tags are ignored, so a stored row and a freshly built example for the same verse
	 * compare equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Favorite) {
			Favorite temp = (Favorite) obj;
			return (volume.equals(temp.volume) && chapter == temp.chapter && subchapter == temp.subchapter);
		} else
			return false;

	}

	public int getChapter() {
		return chapter;
	}

	public long getId() {
		return id;
	}

	public int getSubchapter() {
		return subchapter;
	}

	public String getTags() {
		return tags;
	}

	public String getVolume() {
		return volume;
	}

	public int hashCode() {
		return (volume + "  " + chapter + ":" + subchapter).hashCode();
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSubchapter(int subChapter) {
		this.subchapter = subChapter;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public void setVolume(String volume) {
		this.volume = volume;
	}

}
