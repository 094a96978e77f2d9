/*
 * Tests that train a Recommender from a data folder into a workspace under a temporary folder,
 * then check the song ids recommend returns, the userHistory it fills, and the counts
 * Neo4jclass.mostFrequent builds. Most tests use the example/data folder as it is. Others copy its
 * four tables and add their own listens.log lines, so each case fixes which user plays which song,
 * how often, when and with what rating. The TemporaryFolder rule gives each test a fresh root, so
 * neither workspaces nor data folders carry over between tests.
 */
package recommendation.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecommenderTest {

    /**
     * JUnit creates this root before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Only the path is built here; nothing in this class creates the workspace folder before train
     * is given it.
     */
    private String workspace() {
        return new File(temp.getRoot(), "workspace").getPath();
    }

    // A data folder with the example's tables and these log lines.
    private File data(String... logLines) throws Exception {
        // newFolder throws if the folder already exists, so a test can call data at most once.
        File data = temp.newFolder("data");
        for (String table : new String[] {"song.txt", "performer.txt", "album.txt", "map.txt"}) {
            // The path is relative to the working directory. The tables are copied unchanged, so
            // song ids in the log lines mean the same songs as in the example.
            Files.copy(new File("example/data", table).toPath(), new File(data, table).toPath());
        }
        // Each string becomes one line, and the file is created or overwritten.
        Files.write(new File(data, "listens.log").toPath(), Arrays.asList(logLines));
        return data;
    }

    /**
     * A new Recommender is built on each call, so no state from an earlier recommend reaches the
     * next test.
     */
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
        // subList needs at least five ids here and throws if fewer come back.
        assertEquals(Arrays.asList(10L, 6L, 5L), ids.subList(2, 5));
    }

    @Test
    public void userWithoutSimilarUsersGetsMostPlayedSongsOfTopGenre() throws Exception {
        // The exact order is checked, from most played down.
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
        // The second train reuses the workspace the first one filled, on the same instance.
        recommender.train("example/data", workspace());
        assertEquals(first, recommender.recommend(102L));
    }

    @Test
    public void recommendFillsTheUsersHistoryMostFrequentFirst() throws Exception {
        Recommender recommender = trained("example/data");
        recommender.recommend(100L);
        // History is read from the instance after recommend, since recommend is what fills it.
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
        // 201 plays song 1 three times to 200's two (20% apart, over the 10% allowed); 202 plays
        // it as often but rates it 0.5. Taken as similar, either would bring in song 5.
        File data = data(
                "200,1,0,0,2024-01-01 10:00:00,0.8,web", "200,1,0,0,2024-01-02 10:00:00,0.8,web",
                "201,1,0,0,2024-01-01 10:00:00,0.8,web", "201,1,0,0,2024-01-02 10:00:00,0.8,web",
                "201,1,0,0,2024-01-03 10:00:00,0.8,web", "201,5,0,0,2024-01-01 10:00:00,0.8,web",
                "202,1,0,0,2024-01-01 10:00:00,0.5,web", "202,1,0,0,2024-01-02 10:00:00,0.5,web",
                "202,5,0,0,2024-01-01 10:00:00,0.8,web");
        // Only user 200's own song is expected, so neither 201 nor 202 counted as similar.
        assertEquals(Arrays.asList(1L), trained(data.getPath()).recommend(200L));
    }

    @Test
    public void similarUserPathPicksFromNeighboursOfTheUsersMostPlayedSongs() throws Exception {
        // These shared suffixes give each play of a song a different day, so the repeats count as
        // separate plays.
        String t1 = ",0,0,2024-01-01 10:00:00,0.8,web", t2 = ",0,0,2024-01-02 10:00:00,0.8,web";
        String t3 = ",0,0,2024-01-03 10:00:00,0.8,web", t4 = ",0,0,2024-01-04 10:00:00,0.8,web";
        File data = data(
                // 301 to 303 are like 300 on song 1. Song 9 is three of the neighbours, but not
                // side by side (nearest first: 5, 9, 10, 9, 9), so it comes first, and only once.
                "300,1" + t1, "300,1" + t2, "301,1" + t1, "301,1" + t2, "302,1" + t1, "302,1" + t2,
                "303,1" + t1, "303,1" + t2, "301,5,0,0,2024-06-01 10:00:00,0.8,web",
                "301,9,0,0,2024-05-01 10:00:00,0.8,web", "302,10,0,0,2024-04-01 10:00:00,0.8,web",
                "302,9,0,0,2024-03-01 10:00:00,0.8,web", "303,9,0,0,2024-02-01 10:00:00,0.8,web",
                // 400 plays song 1 most, then 5, then 6 to 9: song 1 is among its top five, so
                // it is not given back, and song 2 from its album is.
                "400,1" + t1, "400,1" + t2, "400,1" + t3, "400,1" + t4, "400,5" + t1, "400,5" + t2,
                "400,5" + t3, "400,6" + t1, "400,6" + t2, "400,7" + t1, "400,7" + t2, "400,8" + t1,
                "400,8" + t2, "400,9" + t1, "400,9" + t2, "401,5" + t1, "401,5" + t2, "401,5" + t3,
                "401,1,0,0,2024-03-01 10:00:00,0.8,web", "401,2,0,0,2024-02-01 10:00:00,0.8,web",
                // 601, like 600, has no other song to give.
                "600,12" + t1, "600,12" + t2, "601,12" + t1, "601,12" + t2);
        Recommender recommender = trained(data.getPath());
        assertEquals(Arrays.asList(9L, 5L, 10L), recommender.recommend(300L));
        // User 401 offers both song 1 and song 2. Only 2 may come back, because song 1 is among
        // 400's top five.
        assertEquals(Arrays.asList(2L), recommender.recommend(400L));
        // Here the similar-user path yields an empty list, not a fallback.
        assertTrue(recommender.recommend(600L).isEmpty());
    }

    @Test
    public void trainingKeepsEmptyTrailingFieldsAndSkipsLinesWithBadTimes() throws Exception {
        // The first line's time has another format and should be dropped. The second ends in an
        // empty field and should still count.
        File data = data("500,13,0,0,01/02/2024,0.9,web", "500,13,0,0,2024-01-01 10:00:00,0.8,");
        StandardOpenOption append = StandardOpenOption.APPEND;
        // APPEND needs the file to exist, which the copy above ensures. The new song row ends in
        // empty tab-separated fields.
        Files.write(new File(data, "song.txt").toPath(), "13\t1\t4\t2019-01-01\tQuiet\t\t\t\t\t\n".getBytes(), append);
        Files.write(new File(data, "album.txt").toPath(), "40\t1\t2020-01-01\t\n".getBytes(), append);
        Files.write(new File(data, "map.txt").toPath(), "3\t40\t13\n".getBytes(), append);
        Recommender recommender = trained(data.getPath());
        assertEquals(Arrays.asList(13L), recommender.recommend(500L));
        // The album row for 40 ends in an empty field, read back as an empty album name.
        assertEquals("", recommender.userHistory.get(0).albumName);
    }

    @Test
    public void mostFrequentCountsEachIdByDescendingCount() {
        Neo4jclass network = new Neo4jclass();
        network.songArray.addAll(Arrays.asList(7, 9, 7, 7));
        // For songArray [7, 9, 7, 7], mostFrequent should give id 7 with count 3, then id 9 with
        // count 1.
        network.mostFrequent();
        int[][] expected = {{7, 3}, {9, 1}};
        assertEquals(expected.length, network.frequencyList.size());
        // Position matters: the list must be in descending count order, not just hold the right
        // pairs.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], network.frequencyList.get(i).id);
            assertEquals(expected[i][1], network.frequencyList.get(i).freq);
        }
    }
}
