/*
 * Holds one mark: volume text, chapter and subchapter, plus an id, a creation time, tags and a
 * selection flag. Equality and hashCode use only volume, chapter and subchapter, so marks that
 * differ only in id or tags are equal. Ordering uses the numeric key at the start of the volume,
 * then chapter, then subchapter. When either volume has no key, only chapter and subchapter
 * decide.
 */
package com.mineto.ace.asv.db;

public class Mark implements  Comparable<Mark>{
	/**
	 * Starts at -1 until setId is called.
	 */
	private long id=-1;
	private String volume;
	private int chapter;	
	private int subchapter;
	private long createdate;
	private String tags;
	
	private boolean selected = false;
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	/**
	 * This mark's volume must not be null, or equals throws NullPointerException; a null volume on
	 * o just makes the result false.
	 */
	@Override
	public boolean equals(Object o){		
		if(o instanceof Mark){
			if(this == o) return true;			
			Mark m = (Mark) o;
			if(this.volume.equals(m.volume)
				&& this.chapter == m.chapter
				&& this.subchapter == m.subchapter)
				return true;
		}		
		return false;		
	}
	
	/**
	 * Concatenates the three fields that equals compares, so equal marks get equal hashes. A null
	 * volume is appended as the text "null".
	 */
	@Override
	public int hashCode() {	
		StringBuilder sb = new StringBuilder();
		sb.append(volume);
		sb.append(chapter);
		sb.append(subchapter);
		return sb.toString().hashCode();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(volume);
		sb.append("  ");
		sb.append(chapter);
		sb.append(":");
		sb.append(subchapter);
		sb.append("  ");
		sb.append(tags);
		return sb.toString();
	}
	public int getChapter() {
		return chapter;
	}
	public long getCreatedate() {
		return createdate;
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
	public void setChapter(int chapter) {
		this.chapter = chapter;
	}
	public void setCreatedate(long createDate) {
		this.createdate = createDate;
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
	/**
	 * Returns the text before the first space of the trimmed volume, for example "3" from "3 abc".
	 * It returns null for a null or blank volume, or for a volume with no space such as "3".
	 */
	public String getKey() {
		String volkey = null;
		String volk = null;
		if(this.volume==null||this.volume.trim().equalsIgnoreCase("")){
			return volkey;
		}
		
		volk = volume.trim();
		int vol_int_idx = volk.indexOf(" ");
		if(vol_int_idx>-1){
			volkey = volk.substring(0, vol_int_idx).trim();			
		}
		
		return volkey;
		
	}
	/**
	 * When both keys exist they are parsed as ints, so a key that is not a number throws
	 * NumberFormatException. For volumes "2 x" and "10 y", the result is 2-10 = -8. With equal
	 * keys, chapter 4 against 7 gives -3.
	 */
	@Override
	public int compareTo(Mark another) {
		String volum2 = null;
		String volum1 = null;
		int chap1;
		int chap2;
		int chapDiff;
		
		volum1 = this.getKey();
		volum2= another.getKey();
		if((volum1!=null)&&(volum2!=null)){
			int vol1 = Integer.parseInt(volum1);
			int vol2 = Integer.parseInt(volum2);
			int volDiff = vol1-vol2;			
			if(volDiff==0){
				// equal
				chap1 = this.getChapter();
				chap2 =another.getChapter();
				chapDiff = chap1-chap2;
				if(chapDiff==0){
					int sub1 = this.getSubchapter();
					int sub2 = another.getSubchapter();
					return sub1-sub2;
				}else{
					return chapDiff;
				}				
			}else{
				return volDiff;
			}			
		}else{
			
			chap1 = this.getChapter();
			chap2 =another.getChapter();
			chapDiff = chap1-chap2;
			if(chapDiff==0){
				int sub1 = this.getSubchapter();
				int sub2 = another.getSubchapter();
				return sub1-sub2;
			}else{
				return chapDiff;
			}			
		}
		
		
	}

	
}
