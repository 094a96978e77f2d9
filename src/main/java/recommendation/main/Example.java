package recommendation.main;

import java.util.List;

/**
 * The library's example: trains a workspace from a data folder, then prints the recommendations
 * and the listening history of each user id given.
 * Arguments: dataFolder workspace userId...
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Recommender recommender = new Recommender();
        recommender.train(args[0], args[1]);
        for (int i = 2; i < args.length; i++) {
            List<Long> ids = recommender.recommend(Long.parseLong(args[i]));
            System.out.println("User " + args[i] + " recommended: " + ids);
            print(recommender.recommendationList);
            System.out.println("User " + args[i] + " history:");
            print(recommender.userHistory);
        }
    }

    private static void print(List<RecommendationList> list) {
        for (RecommendationList song : list) {
            System.out.println("  " + song.songID + "  " + song.songName + " / " + song.albumName + " / " + song.performerName);
        }
    }
}
