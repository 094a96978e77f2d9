/*
 * Wraps a Neo4j-backed Neo4jclass to prepare a workspace and then fetch song recommendations for a
 * user. train builds the workspace from a data folder, or loadWorkspace just records an existing
 * path. getRecommendation opens that workspace, passes userID and the two lists to the lookup
 * calls, and shuts the database down. recommend resets the state for one numeric user and converts
 * each returned song ID to a Long.
 */
package recommendation.main;

import java.util.ArrayList;
import java.util.List;

public class Recommender {

    public String userID;
    public String workspace;
    public ArrayList<RecommendationList> recommendationList, userHistory;

    public Recommender(String userID){
        this.userID = userID;
        recommendationList = new ArrayList<RecommendationList>();
        userHistory = new ArrayList<RecommendationList>();
    }
    /**
     * Leaves userID and both lists null; recommend creates the lists, but getRecommendation called
     * directly would pass nulls.
     */
    public Recommender(){

    }
    public void getRecommendation() throws Exception {
        Neo4jclass network = new Neo4jclass();
        network.setWorkspace(workspace);
        network.start();
        try {
            network.findNeigbor(userID,recommendationList);
            network.findHistory(userID,userHistory);
        } finally {
            network.graphDB.shutdown();
        }
    }
    public void train(String argedorDataFolderPath,String workspacePath){
        // Recorded so a later getRecommendation on this object opens the same workspace.
        this.workspace = workspacePath;
        Neo4jclass network = new Neo4jclass();
        network.startAtBeginning(argedorDataFolderPath,workspacePath);
        network.graphDB.shutdown();

    }
    public void loadWorkspace(String workspacePath){
        this.workspace = workspacePath;
    }

    // returns the recommended song IDs for the given user

    public List<Long> recommend(Long userId) throws Exception {
        List<Long> rec = new ArrayList<Long>();

        this.userID = Long.toString(userId);
        // Fresh lists on each call, so results from a previous user do not carry over.
        recommendationList = new ArrayList<RecommendationList>();
        userHistory = new ArrayList<RecommendationList>();

        this.getRecommendation();
        if(recommendationList.size() == 0) System.out.println("getRecommendation returns Empty");

        for(int i=0; i<recommendationList.size(); i++) {
            // Each songID must be a decimal number, e.g. "42" becomes 42L; otherwise parseLong
            // throws NumberFormatException.
            Long id = Long.parseLong(recommendationList.get(i).songID);
            rec.add(id);
        }

        return rec;
    }
}
