package recommendation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecommenderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private String workspace() {
        return new File(temp.getRoot(), "workspace").getPath();
    }

    private Recommender trained(String dataFolder) {
        Recommender recommender = new Recommender();
        recommender.train(dataFolder, workspace());
        return recommender;
    }

    @Test
    public void similarUserBringsSongsNearTheUsersTopSong() throws Exception {
        List<Long> ids = trained("example/data").recommend(100L);
        // 2 and 3 share song 1's album and tie in frequency; the rest follow by frequency.
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 3L)), new HashSet<Long>(ids.subList(0, 2)));
        assertEquals(Arrays.asList(10L, 6L, 5L), ids.subList(2, 5));
    }

    @Test
    public void userWithoutSimilarUsersGetsMostPlayedSongsOfTopGenre() throws Exception {
        assertEquals(Arrays.asList(6L, 5L, 7L, 8L), trained("example/data").recommend(102L));
    }

    @Test
    public void userWithoutLogLinesGetsNothing() throws Exception {
        assertTrue(trained("example/data").recommend(999L).isEmpty());
    }

    @Test
    public void trainingAgainIntoTheSameWorkspaceGivesTheSameResults() throws Exception {
        Recommender recommender = trained("example/data");
        List<Long> first = recommender.recommend(102L);
        recommender.train("example/data", workspace());
        assertEquals(first, recommender.recommend(102L));
    }

    @Test
    public void recommendFillsTheUsersHistoryMostFrequentFirst() throws Exception {
        Recommender recommender = trained("example/data");
        recommender.recommend(100L);
        assertEquals(2, recommender.userHistory.size());
        RecommendationList top = recommender.userHistory.get(0);
        assertEquals("1", top.songID);
        assertEquals("Rolling Thunder", top.songName);
        assertEquals("Stone Roads", top.albumName);
        assertEquals("The Granite Hills", top.performerName);
        assertEquals("9", recommender.userHistory.get(1).songID);
    }

    @Test
    public void similarUsersNeedCloseFrequenciesAndHighRatings() throws Exception {
        File data = temp.newFolder("data");
        for (String table : new String[] {"song.txt", "performer.txt", "album.txt", "map.txt"}) {
            Files.copy(new File("example/data", table).toPath(), new File(data, table).toPath());
        }
        // 201 plays song 1 three times to 200's two (20% apart, over the 10% allowed); 202 plays
        // it as often but rates it 0.5. Taken as similar, either would bring in song 5.
        Files.write(new File(data, "listens.log").toPath(), Arrays.asList(
                "200,1,0,0,2024-01-01 10:00:00,0.8,web", "200,1,0,0,2024-01-02 10:00:00,0.8,web",
                "201,1,0,0,2024-01-01 10:00:00,0.8,web", "201,1,0,0,2024-01-02 10:00:00,0.8,web",
                "201,1,0,0,2024-01-03 10:00:00,0.8,web", "201,5,0,0,2024-01-01 10:00:00,0.8,web",
                "202,1,0,0,2024-01-01 10:00:00,0.5,web", "202,1,0,0,2024-01-02 10:00:00,0.5,web",
                "202,5,0,0,2024-01-01 10:00:00,0.8,web"));
        assertEquals(Arrays.asList(1L), trained(data.getPath()).recommend(200L));
    }

    @Test
    public void mostFrequentCountsRunsOfAdjacentIdsByAscendingCount() {
        Neo4jclass network = new Neo4jclass();
        network.songArray.addAll(Arrays.asList(7, 7, 9, 7));
        network.mostFrequent();
        int[][] expected = {{9, 1}, {7, 1}, {7, 2}};
        assertEquals(expected.length, network.frequencyList.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], network.frequencyList.get(i).id);
            assertEquals(expected[i][1], network.frequencyList.get(i).freq);
        }
    }
}
