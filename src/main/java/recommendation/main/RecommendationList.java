/*
 * Holds one song's identifying details; Recommender keeps lists of these.
 */
package recommendation.main;

public class RecommendationList {
    public String songID;
    public String performerName;
    public String songName;
    public String albumName;
    /**
     * Argument order is album, song, performer, ID, which differs from the field declaration
     * order.
     */
    public RecommendationList(String albumName, String songName, String performerName, String songID){
        this.albumName = albumName;
        this.songName = songName;
        this.performerName = performerName;
        this.songID = songID;
    }
}
