/*
 * Holds one serializable track entry. The constructor copies every argument into public fields,
 * and a few getters and setters expose artist, track, yid and the like flag. Equality and hashing
 * look only at track and artist. Because those fields are public, changing them after an element
 * is stored in a hash-based collection changes its hash and equality.
 */
package com.calrivik;

import java.io.Serializable;

public class ListElement implements Serializable {

    /**
     * The fixed value stops Java serialization from deriving a version from the class shape, so
     * changing it makes previously serialized instances fail to read back.
     */
    private static final long serialVersionUID = -1494059051539426231L;

    public String artist, track, yid, twitter, idenc;
    public int genreID_1, artistID_1, genreID_2, artistID_2,genreID_3,artistID_3,artistID, VID;
    public String genreName_1, artistName_1,genreName_2,artistName_2,
            genreName_3,artistName_3;
    /**
     * These wrapper fields are assigned from primitive booleans by the constructor and by setLike,
     * so they start as true or false rather than null.
     */
    public Boolean hasLiked, hasBio, explicit;
    public boolean featured;    public String featureDate;

    public ListElement(int VID, String art, int artistID, String tra, String y_id, String idenc,
                       int genreID_1, String genreName_1, int genreID_2, String genreName_2,
                       int genreID_3, String genreName_3, int artistID_1, String artistName_1,
                       int artistID_2, String artistName_2, int artistID_3, String artistName_3,
                       String twit, boolean hasBio, boolean hasLike, boolean explicit,
                       String featureDate, boolean featured){
        this.VID = VID;
        artist = art;
        this.artistID = artistID;
        track = tra;
        yid = y_id;
        this.idenc = idenc;
        this.genreID_1 = genreID_1;
        this.genreName_1 = genreName_1;
        this.genreID_2 = genreID_2;
        this.genreName_2 = genreName_2;
        this.genreID_3 = genreID_3;
        this.genreName_3 = genreName_3;
        this.artistID_1 = artistID_1;
        this.artistName_1 = artistName_1;
        this.artistID_2 = artistID_2;
        this.artistName_2 = artistName_2;
        this.artistID_3 = artistID_3;
        this.artistName_3 = artistName_3;
        twitter = twit;
        this.hasBio = hasBio;
        hasLiked = hasLike;


        // Explicit tag
        this.explicit = explicit;

        // Check if its new
        this.featureDate = featureDate;
        this.featured = featured;
	}

	public String getArtist(){
		return artist;
	}
	
	public void setArtist(String artist){
		this.artist = artist;
	}

	public String getTrack(){
		return track;
	}
	
	public void setTrack(String track){
		this.track = track;
	}

	public String getYID(){
		return yid;
	}
	
	public void setYID(String y_id){
		this.yid = y_id;
	}

	/**
	 * Only hasLiked has a setter; the other flags change only through direct field access.
	 */
	public void setLike(boolean like){

        hasLiked = like;
    }



	/**
	 * Two elements are equal when they are the same object, or when both track and artist are
	 * non-null and match. hashCode follows track and artist, so equal elements hash alike.
	 */
	@Override
    public boolean equals(Object element) {

        if (element == this)
            return true;
        // if it's null, then they can't be the same
        if (element == null)
            return false;
        // not an ListElement, thus can't the same type
        if (!(element instanceof ListElement))
            return false;

        if (this.track != null & ((ListElement) element).track != null){

        	if (((ListElement) element).track.equals(this.track)){
			if (this.artist !=null & ((ListElement) element).artist !=null) {
				if (((ListElement) element).artist.equals(this.artist)) {
					return true;
				}
			}
		}
	}

        return false;

    }

	@Override
	public int hashCode() {
		// A null field counts as 0, so an element whose track and artist are both null hashes to
		// 0, and one with a null track and artist "A" hashes to "A".hashCode().
		return 31 * (track == null ? 0 : track.hashCode()) + (artist == null ? 0 : artist.hashCode());
	}

}
