/*
 * Builds an embedded Neo4j graph of songs, performers, albums, users and LISTEN edges from
 * tab-separated text files and comma-separated listening logs, then answers per-user
 * recommendation and history queries. startAtBeginning deletes the workspace, opens the store
 * through createDB, loads song, performer and album files, fills each song's album and performer
 * ids from map.txt, and finally turns the logs into LISTEN edges that carry a listen count and a
 * listens-per-minute frequency. findNeigbor finds users with similar listening and, when there are
 * none, falls back to popular songs in the user's top genre. Otherwise it runs a Weka KD-tree
 * search over the frequencies of those users' songs and picks up to five songs by repetition,
 * album, performer or genre match, then frequency. The index fields set by createDB are read by
 * every other method, and the public lists keep growing across calls.
 */
package recommendation.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.cypher.javacompat.ExecutionEngine;
import org.neo4j.cypher.javacompat.ExecutionResult;
import org.neo4j.graphdb.DynamicLabel;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.factory.GraphDatabaseFactory;
import org.neo4j.graphdb.factory.GraphDatabaseSettings;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.kernel.impl.util.FileUtils;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.neighboursearch.KDTree;

public class Neo4jclass {
	/**
	 * Embedded store opened by createDB on workspacePath; every loader and query method needs it
	 * open first.
	 */
	public GraphDatabaseService graphDB;
	public Index<Node> indexPerformer;
	public Index<Node> indexSong;
	public Index<Node> indexAlbum;
	public Index<Node> indexLog;
	public Index<Node> indexGenre;
	/**
	 * Holds one entry per user and song pair under key User_Song, which lets createLog find the
	 * existing LISTEN edge instead of adding a second one.
	 */
	public Index<Relationship> indexLogExist;
	

	/**
	 * Only edge type used; it always points from a User node to a Song node and carries the
	 * counters written by createLog.
	 */
	private static enum RelTypes implements RelationshipType{
		LISTEN
	}
	
	/**
	 * Ids of songs recommended by findNeigbor; nothing here clears it, so it accumulates across
	 * calls.
	 */
	public ArrayList<String> songs = new ArrayList<String>();
	/**
	 * Neighbour song ids counted by mostFrequent; like frequencyList, it is not emptied between
	 * findNeigbor calls.
	 */
	public ArrayList<Integer> songArray = new ArrayList<Integer>();

	/**
	 * Pairs of song id and occurrence count built by mostFrequent and sorted by the frequency
	 * type's own ordering.
	 */
	public ArrayList<frequency> frequencyList = new ArrayList<frequency>();
	/*Folder containing the input data files.*/
	public String argedorDataFolderPath;
	/*Folder of the database instance.*/
	public String workspacePath; 
	
	/**
	 * Must be set before start, which opens whatever store sits at this path.
	 */
	public void setWorkspace(String workspacePath){
		this.workspacePath = workspacePath;
	}
	
	/**
	 * start does not set argedorDataFolderPath, which every loader reads; only startAtBeginning
	 * sets it, so start is for reopening an already loaded store.
	 */
	public void start(){
			//creates new db or connect to already existing db.
			createDB();
	}
	
	/*
	 * Used when creating new db instance.
	 * @param argedorDataFolderPath: Folder path which inserting data.
	 * @param workspacePath: path to create database instance.
	 */
	public void startAtBeginning(String argedorDataFolderPath, String workspacePath){
		this.argedorDataFolderPath = argedorDataFolderPath;
		this.workspacePath = workspacePath;
	
		
		// Training starts from an empty workspace.
		clearDb();
		//creates new db or connect to already existing db.
		createDB();
		
		// Songs load first because createRelation and createLog look songs up through indexSong; a
		// song not indexed yet gets a placeholder node in createRelation and no LISTEN edge in
		// createLog.
		createSong();
		
		// Performers and albums are only read back later, when findNeigbor and findHistory turn
		// ids into names.
		createPerformer();
		
		createAlbum();
		
		createRelation();
		// Logs come last, after map.txt has filled each song's ALBUMID and PERFORMERID.
		createLog();
	}
	
	/*
	 * creates new db or connect to already existing db.
	 */
	void createDB(){
		// Auto-indexing is switched on for the key name on nodes and relationships; the loaders
		// also add their own entries to the named indexes below by hand.
		graphDB = new GraphDatabaseFactory()
		    .newEmbeddedDatabaseBuilder( workspacePath )
		    .setConfig( GraphDatabaseSettings.node_keys_indexable, "name" )
		    .setConfig( GraphDatabaseSettings.relationship_keys_indexable, "name" )
		    .setConfig( GraphDatabaseSettings.node_auto_indexing, "true" )
		    .setConfig( GraphDatabaseSettings.relationship_auto_indexing, "true" )
		    .newGraphDatabase();
		/*
		 * If db has no index initializes 
		 */
		Transaction tx = graphDB.beginTx();
		// Index handles are fetched inside a transaction; forNodes creates the named index on
		// first use and returns the existing one on later opens.
		indexPerformer  = graphDB.index().forNodes( "Performer" );
		indexSong  = graphDB.index().forNodes( "Song" );
		indexAlbum  = graphDB.index().forNodes( "Album" );
		indexLog  = graphDB.index().forNodes( "User" );
		// Same index name as indexSong, so song entries under key ID and genre entries under key
		// Genre share one index.
		indexGenre  = graphDB.index().forNodes( "Song" );
		indexLogExist  = graphDB.index().forRelationships("Listening");
		tx.success();
		tx.close();
		/*
		 * Shut the database down properly when the JVM exits.
		 */
		registerShutdownHook( graphDB );
	}
	
	void createPerformer(){
		// One transaction is reused in batches: every 1000th counted line, the header included,
		// commits and opens a new one, so the first batch holds 999 rows and later ones 1000.
		Transaction tx = graphDB.beginTx();
		Label label = DynamicLabel.label( "Performer" );
		
		try{
			String line = null;
			BufferedReader br = null;
			int count = 0;
			try{
				br = new BufferedReader(new FileReader(argedorDataFolderPath + "/performer.txt"));
			
			try {
				while ((line = br.readLine()) != null) {
				    count++;
				    if(count == 1){
				    	// Line one is a header row.
				    	continue;
				    }
				    // Without a limit argument split drops trailing empty fields, so a short row
				    // falls through to the NULL strings below; parts[0] exists even for an empty
				    // line.
				    String[] parts = line.split("\t");
				    Node node = graphDB.createNode();
				    if(parts.length > 0){
				    	node.setProperty( "ID", parts[0] );
				    }else{
				    	node.setProperty( "ID", "NULL" );
				    }
				    if(parts.length > 1){
				    	node.setProperty( "PROVIDERID", parts[1] );
				    }else{
				    	node.setProperty( "PROVIDERID", "NULL" );
				    }
				    if(parts.length > 2){
				    	node.setProperty( "NAME", parts[2] );
				    }else{
				    	node.setProperty( "NAME", "NULL" );
				    }
				    
				    // Indexed under the raw first field; findNeigbor and findHistory resolve a
				    // song's PERFORMERID through this entry.
				    indexPerformer.add(node, "ID", parts[0]);
				    node.addLabel( label );
				    if((count > 1 )&& (count % 1000 == 0)){
				    	tx.success();
						tx.close();
						tx = graphDB.beginTx();
				    }
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			// Commits the last partial batch; when the file is missing, the stack trace is printed
			// and an empty transaction commits.
			tx.success();
		}
		finally{
			tx.close();
		}
		
	}
	
	void createSong(){
		Transaction tx = graphDB.beginTx();
		Label label = DynamicLabel.label( "Song" );
		
		try{
			String line = null;
			BufferedReader br = null;
			int count = 0;
			try{
				br = new BufferedReader(new FileReader(argedorDataFolderPath + "/song.txt"));
			
			try {
				while ((line = br.readLine()) != null) {
				    count++;
				    if(count == 1){
				    	continue;
				    }
				    // The -1 limit keeps trailing empty fields, so empty columns keep their
				    // positions and indexes 5 to 9 stay aligned.
				    String[] parts = line.split("\t", -1);
				    
				    Node node = graphDB.createNode();
				    // A row needs ten tab-separated fields (indexes 0 to 9), empty ones included;
				    // only NAME has a fallback value.
				    node.setProperty( "ID", parts[0] );
				    node.setProperty( "PROVIDERID", parts[1] );
				    node.setProperty( "GENREID", parts[2] );
				    node.setProperty( "CREATETIME", parts[3] );
				    // ALBUMID and PERFORMERID start as NULL strings and are overwritten by
				    // createRelation from map.txt.
				    node.setProperty( "ALBUMID", "NULL" );
				    node.setProperty( "PERFORMERID", "NULL" );
				    if(parts.length > 4){
				    	node.setProperty( "NAME", parts[4] );
				    }else{
				    	node.setProperty( "NAME", "???" );
				    }
				    node.setProperty( "ALLOWEDWEBSTREAM", parts[5] );
				    node.setProperty( "ALLOWEDWEBDOWNLOAD", parts[6] );
				    node.setProperty( "ALLOWEDWEBVIDEOSTREAM", parts[7] );
				    node.setProperty( "ALLOWEDMOBILESTREAM", parts[8] );
				    node.setProperty( "ALLOWEDWAPSTREAM", parts[9] );
				    
				    indexSong.add(node, "ID", parts[0]);
				    // Genre entries go into the index shared with indexSong, under key Genre with
				    // the GENREID value.
				    indexGenre.add(node, "Genre", parts[2]);
				    node.addLabel( label );
				    if((count > 1 )&& (count % 1000 == 0)){
				    	tx.success();
						tx.close();
						tx = graphDB.beginTx();
				    }
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			tx.success();
		}
		finally{
			tx.close();
		}
	}
	
	void createAlbum(){
		Transaction tx = graphDB.beginTx();
		Label label = DynamicLabel.label( "Album" );

		try{
			String line = null;
			BufferedReader br = null;
			int count = 0;
			try{
				br = new BufferedReader(new FileReader(argedorDataFolderPath + "/album.txt"));
			
			try {
				while ((line = br.readLine()) != null) {
				    count++;
				    if(count==1){
				    	continue;
				    }
				    // Needs at least four fields; ALBUMNAME is the text later shown for a song's
				    // ALBUMID.
				    String[] parts = line.split("\t", -1);
				    Node node = graphDB.createNode();
				    node.setProperty( "ID", parts[0] );
				    node.setProperty( "PROVIDERID", parts[1] );
				    node.setProperty( "CREATETIME", parts[2] );
				    node.setProperty( "ALBUMNAME", parts[3] );
				    
				    
				    indexAlbum.add(node, "ID", parts[0]);
				    node.addLabel( label );
					if ( (count > 1) && (count % 1000 == 0)){
				    	tx.success();
						tx.close();
						tx = graphDB.beginTx();
				    }
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			tx.success();
		}
		finally{
			tx.close();
		}
	}

	void createRelation(){
		Transaction tx = graphDB.beginTx();
		// Label for placeholder songs made when map.txt names a song that song.txt did not create.
		Label label = DynamicLabel.label( "Song" );

		try{
			String line = null;
			BufferedReader br = null;
			int count = 0;
			try{
				br = new BufferedReader(new FileReader(argedorDataFolderPath + "/map.txt"));
			
			try {
				while ((line = br.readLine()) != null) {
				    count++;
				    if(count==1){
				    	continue;
				    }
				    // Columns are performer id, album id and song id, in that order, as the
				    // setProperty calls below read them.
				    String[] parts = line.split("\t");
				    Node node = indexSong.get( "ID", parts[2] ).getSingle();

				    // A placeholder gets no NAME and is not added to indexSong here, so later ID
				    // lookups through that index do not reach it.
				    if(node == null){
				    	node = graphDB.createNode();
				    	node.setProperty( "ID", parts[2] );
				    	node.setProperty( "PROVIDERID", "NULL" );
				    	node.setProperty( "GENREID", "NULL" );
				    	node.setProperty( "CREATETIME", "NULL" );
				    	node.addLabel( label );
				    }

				    // A song listed on several rows keeps the album and performer of its last row.
				    node.setProperty( "ALBUMID", parts[1] );
				    node.setProperty( "PERFORMERID", parts[0] );
				    
				    if((count > 1) && (count %1000 ==0)){
				    	tx.success();
						tx.close();
						tx = graphDB.beginTx();
				    }
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			}catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			tx.success();
		}
		finally{
			tx.close();
		}
	}
	void createLog(){
	
		Label label = DynamicLabel.label( "User" );

		// Every regular file in the data folder whose name does not end in .txt is read as a
		// comma-separated listening log with no header row; each file gets its own transaction and
		// batch counter.
		File folder = new File(argedorDataFolderPath);
		File[] listOfFiles = folder.listFiles(); 
		for (int i = 0; i < listOfFiles.length; i++) {
			 
			  File file = listOfFiles[i];
			 
			  if (file.isFile() && !file.getName().endsWith(".txt")) {
				  int count = 0;
				  Transaction tx = graphDB.beginTx();
					try{
						String line = null;
						BufferedReader br = null;
						
							try{
								br = new BufferedReader(new FileReader(file.getAbsoluteFile()));
							
							try {
								while ((line = br.readLine()) != null) {
									count++;
								    // Fields used: 0 user id, 1 song id, 4 time as yyyy-MM-dd
								    // HH:mm:ss, 5 rating parsed as a double, 6 channel.
								    String[] parts = line.split(",", -1);
								    Node controlNode = indexLog.get("userid", parts[0]).getSingle();
								    Node node;
								    // A user node is created once and found again through indexLog
								    // by userid, so later lines for that user reuse it.
								    if(controlNode == null){
								    	node = graphDB.createNode();
							    		node.setProperty( "userid", parts[0] );
							    		indexLog.add(node, "userid", parts[0]);
							    		node.addLabel( label );
								    }
								    else{
								    	node = controlNode;
								    }

								    Node songNode = indexSong.get( "ID", parts[1] ).getSingle();
								    // A line whose song is not in indexSong only makes sure the
								    // user node exists.
								    if(songNode != null){
								    	// The pair key joins user id and song id with a plus sign,
								    	// for example 17+4021.
								    	IndexHits<Relationship> rel = indexLogExist.get( "User_Song", parts[0] + "+" + parts[1] );
								    	
							    		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							    		Date timeOfAction = null;
							    		Date now = null;
							    		Date currentTime = new Date();
							    		// Formatting and reparsing the current time drops its
							    		// milliseconds, matching the second precision of the log
							    		// timestamps.
							    		String currentTimeString = format.format(currentTime);
							    		try {
											now = format.parse(currentTimeString);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										try {
											timeOfAction = format.parse(parts[4]);
										} catch (ParseException e) {
											// A line whose time does not parse is skipped.
											continue;
										}
							    		// First listen of the pair: frequency is one listen over
							    		// the minutes elapsed since it. Example: a listen 120
							    		// minutes before loading gives 1 / 120, about 0.0083.
							    		if(rel.size() == 0){
									    	int number = 1;

									    	long timediff = now.getTime() - timeOfAction.getTime();
									    	double mindiff = timediff / (60 * 1000D);
									    	double freq = number / mindiff;
							    			Relationship relationship = node.createRelationshipTo( songNode, RelTypes.LISTEN );
							    			relationship.setProperty("timeofaction", parts[4]);
							    			relationship.setProperty("ratingValue", Double.parseDouble(parts[5]));
							    			relationship.setProperty("channel", parts[6]);
							    			relationship.setProperty("numberofaction", number);
									    	relationship.setProperty("first_timeofaction", parts[4]);
									    	relationship.setProperty("frequency", freq);
									    	// Indexing the new edge under the pair key sends the
									    	// next line for the same pair into the update branch.
									    	indexLogExist.add(relationship, "User_Song", parts[0] + "+" + parts[1]);

									    	
							    		}else{
							    			// Repeat listen: the count grows, time, rating and
							    			// channel take this line's values, and frequency
							    			// becomes count over minutes since first_timeofaction,
							    			// which is never overwritten. Example: third listen,
							    			// first one 60 minutes ago, gives 3 / 60 = 0.05.
							    			Relationship relationship = rel.getSingle();
							    			int number = (Integer)relationship.getProperty("numberofaction");
							    			number = number + 1;
									    	String date = (String)relationship.getProperty("first_timeofaction");
							    			Date firstTimeOfAction = null;
											try {
												firstTimeOfAction = format.parse(date);
											} catch (ParseException e) {
											}
											long timediff = now.getTime() - firstTimeOfAction.getTime();
											double mindiff = timediff / (60 * 1000D);
											double freq = number / mindiff;
									    	relationship.setProperty("numberofaction", number);
								    		relationship.setProperty("timeofaction", parts[4]);
								    		relationship.setProperty("ratingValue", Double.parseDouble(parts[5]));
								    		relationship.setProperty("channel", parts[6]);
								    		relationship.setProperty("frequency", freq);
									    	
							    		}
								    }
								    // A line skipped by the continue above also skips this check,
								    // so a batch boundary landing on it is committed at the next
								    // boundary or at the end of the file.
								    if((count > 1 )&& (count %1000 ==0)){
								    	tx.success();
								    	tx.close();
								    	tx = graphDB.beginTx();
								    }
								    
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							try {
								br.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						
						tx.success();
					}
					finally{
						tx.close();
					}
			  }
		}
	}
	
	/**
	 * Empty dataset with one numeric attribute, Att0, holding a listening frequency; findNeigbor
	 * builds both the KD-tree data and the neighbour collection from it.
	 */
	public Instances initializeWekaInstances(){

		
		int numberOfAttributes = 1;
		FastVector attributes = new FastVector();
		for(int i = 0; i < numberOfAttributes; i++)
		{
			attributes.addElement(new Attribute("Att" + i));
		}
		
		return new Instances("WekaClusteringDataSet", attributes, 0);
	}
	/**
	 * Reads a Cypher row by column position: column 0, the song ID, is parsed as a double into the
	 * weight, and column 5, the frequency, into attribute 0. Both findNeigbor queries that call
	 * this return ID first and frequency sixth. Example: ID 4021 with frequency 0.05 gives weight
	 * 4021.0 and value 0.05; callers cast the weight back to int, so IDs must be whole numbers in
	 * int range.
	 */
	public Instance convertToWekaIntance(Instances instances, Map<String, Object> row, List<String> columns){
		int attributeCount = 1;
		Instance wekaInstance = new Instance(attributeCount);
		// The instance only refers to the dataset for its attribute layout; it is not added to it
		// here.
		wekaInstance.setDataset(instances);
		int check = 0;
		for (String column : columns){
		  
		    if(check == 0){
		    	double songId = Double.parseDouble(row.get(column).toString());
		    	wekaInstance.setWeight(songId);
		    }
		    if(check == 5){
			    	double freq = Double.parseDouble(row.get(column).toString());
			    	wekaInstance.setValue(0, freq);
		    }
		    check++;
		}
		return wekaInstance;
	}

	/**
	 * Counts how often each id occurs in songArray, which is sorted first so equal ids are adjacent.
	 * Example: [7,7,9,7] gives (7,3), (9,1). songArray and frequencyList are fields and are
	 * never cleared here, so repeated calls add to earlier results.
	 */
	public void mostFrequent(){
		Collections.sort(songArray);
		for(int i=0; i<songArray.size(); i++){
			int freqa = 1;
			if(i <= songArray.size()-2){
				// Walks a run of equal ids and stops at the last index so get(i+1) stays in range.
				// Example [5,5]: freqa becomes 2, i reaches 1 and breaks, giving (5,2).
				while(songArray.get(i).equals(songArray.get(i+1))){
					freqa++;
					i++;
					if(i==songArray.size()-1)
						break;
				}
				frequency f = new frequency(songArray.get(i),freqa);
				frequencyList.add(f);
			}else{
				frequency f = new frequency(songArray.get(i),freqa);
				frequencyList.add(f);
			}
		}
		Collections.sort(frequencyList);
		
		
	}

	/**
	 * Adds at most five songs to recList for the user whose userid is ID, reading the graph inside
	 * one transaction that is committed before either return. The main path also appends to
	 * songArray, frequencyList and songs.
	 */
	public void findNeigbor(String ID,ArrayList<RecommendationList> recList) throws Exception{
		int count = 0;
		int check = 0;
		String similaruser = "";
		ExecutionEngine engine = new ExecutionEngine( graphDB );
		Transaction tx = graphDB.beginTx();
		Map<String, Object> params = new HashMap<String, Object>();
		// The first query keeps pairs where both ratings exceed 0.6, the user listened more than
		// once, and the two frequencies differ by at most a tenth of their sum. Example: 0.05 and
		// 0.045 differ by 0.005, under 0.0095, so they match.
		params.put("userId", ID);

		/**#1
		 * FINDS UP TO 5 SIMILAR USERS WHO LISTENED TO THE SAME SONGS WITH A SIMILAR FREQUENCY
		 */
		ExecutionResult result = engine.execute( "START me = node:User(userid={userId}) "
		        + "MATCH (me)-[myrate:LISTEN]-> (song) <-[otherrate:LISTEN]-(similaruser) "
		        + "WHERE ((myrate.ratingValue > 0.6) AND (otherrate.ratingValue > 0.6) AND (myrate.numberofaction > 1) AND (ABS(myrate.frequency - otherrate.frequency) <= ((myrate.frequency + otherrate.frequency)/10))) "
		        + "RETURN similaruser, count(*)"
		        + "ORDER BY count(*)DESC "
		        + "Limit 5", params );
		
		// Songs that must not be recommended: the user's top songs first, then each pick.
		ArrayList<String> recsongsid= new ArrayList<String>();
		
		for ( Map<String, Object> row : result )
		{
			check = 0;
			for ( Map.Entry<String, Object> column : row.entrySet() )
			{
				// Only the first entry of each row is read; the text between the brackets, the
				// node id in Neo4j's Node[id] form, is kept and ids are joined with commas, for
				// example 42,57, to form the node(...) start point of the later query.
				if(check == 0){	
					if(++count != 1){
						similaruser = similaruser + ",";
					}
					String[] parts = column.getValue().toString().split("\\[");
					String[] parts2 = parts[1].split("\\]");
					similaruser = similaruser + parts2[0];
				}

				check++;
			}

		}
		/**#2
		 * CASE: It finds user's most listen genre, its finds most popular song which is popular in this genre
		 * and recommends them.
		 */
		if(similaruser.equals("") == true){
			//FINDS USER'S MOST LISTENED GENRE
			ExecutionResult result3 = engine.execute( "START me = node:User(userid= {userId}) "
			        + "MATCH (me) - [myrate:LISTEN] -> (song) "
			        + "RETURN song.GENREID, count(*) "
			        + "ORDER BY count(*)DESC "
			        + "LIMIT 1", params );
			// Stays null if the user has no listens, in which case the genre query compares
			// GENREID with the text null.
			String maxgenre = null;
			int colcount = 0;
			for ( Map<String, Object> row : result3 )
			{
				List<String> columns = result3.columns();
				for( String column : columns )
				{
					if(colcount == 0){
						maxgenre = row.get(column).toString();
					}
					colcount++;
				}

			}
			// The genre is placed in the query text in quotes; songs of that genre are ranked by
			// how many LISTEN edges from any user reach them.
			ExecutionResult result4 = engine.execute( "START u=node:Song(\"*:*\") "
			        + "MATCH (a)-[rel:LISTEN]->(u) "
			        + "WHERE u.GENREID = \'" + maxgenre + "\'" + "RETURN  u.NAME, u.ALBUMID, u.PERFORMERID, u.ID, count(*) ORDER BY count(*) DESC LIMIT 5");
			
			for ( Map<String, Object> row2 : result4 )
			{
				
				int itr = 0;
				String namesong = null;
				String idalbum = null;
				String idperformer = null;
				String songid = null;
				List<String> columns = result4.columns();
				
				for( String column : columns )
				{
					
					// Columns arrive as name, album id, performer id, song id and count; the count
					// is not read.
					if(itr == 0){
						namesong = row2.get(column).toString();
					}else if(itr == 1){
						idalbum = row2.get(column).toString();
					}else if(itr ==2){
						idperformer = row2.get(column).toString();
					}else if(itr == 3){
						songid = row2.get(column).toString();
					}
					
					itr++;
					
				}
				// Each song's ALBUMID and PERFORMERID must resolve through indexAlbum and
				// indexPerformer here.
				Node node2 = indexAlbum.get( "ID", idalbum ).getSingle();
				String albumName = (String) node2.getProperty("ALBUMNAME");

				Node node3 = indexPerformer.get( "ID", idperformer ).getSingle();
				String perfName = (String) node3.getProperty("NAME");
				RecommendationList rl = new RecommendationList(albumName,namesong,perfName,songid);
				recList.add(rl);
			}
			
			// The fallback path returns without touching songArray, frequencyList or songs.
			tx.success();
			tx.close();
			return;
		}else{

	    /**#3
	     * CASE : System gets data from  similar users, then once again finds similar songs to 5 of the queried user's songs.
	     * Related songs recommended by similar users.
	     */

		/*
		 * Songs the user has listened to, returned as
		 * (id, name, album id, performer id, time, frequency, number of actions, rating).
		 * 5 songs ordered by frequency retrieved.
		 */
		result = engine.execute( "START me = node:User(userid={userId}) "
        		+ "MATCH (me) - [myrate:LISTEN] -> (song) "
        		+ "WHERE ((myrate.ratingValue > 0.6) AND (myrate.numberofaction > 1)) "
        		+ "RETURN distinct(song.ID),song.NAME, song.ALBUMID, song.PERFORMERID, myrate.timeofaction, myrate.frequency, myrate.numberofaction, myrate.ratingValue "
        		+ "ORDER BY myrate.frequency DESC "
		        + "LIMIT 5", params );

		/*
		 * similarSongList = all the songs of similar users
		 */
		ExecutionResult result2 = engine.execute( "START me=node:User(userid={userId}), "
			                + "similarusers = node(" + similaruser + ") " 
            		
			                + "MATCH (similarusers)-[ot:LISTEN]->(song2),(similarusers)-[other:LISTEN]->(song)<-[mylisten:LISTEN]-(me) "
			                + "WHERE NOT(song2.ID =  song.ID) "
			               + "RETURN distinct(song2.ID),song2.NAME, song2.ALBUMID, song2.PERFORMERID, ot.timeofaction, ot.frequency, ot.numberofaction, ot.ratingValue", params );

        // dataSource receives every song row of the similar users; res collects the neighbours
        // found for the user's top songs.
        Instances dataSource = initializeWekaInstances();
        Instances res = initializeWekaInstances();
		/*
		 * Convert neo4j query result to weka instances (Weka instances is used by KD tree implementation of weka library)
		 */
        for ( Map<String, Object> row2 : result2 )
        {

            // result2 rows are songs the similar users listened to other than a song they share
            // with the user, in the same column order as the user's query, so the same conversion
            // applies.
            List<String> columns = result2.columns();
            Instance tempIns = convertToWekaIntance(dataSource, row2, columns);
            dataSource.add(tempIns);
        }

        // Distance uses only attribute 0, so neighbours are the similar users' songs whose
        // listening frequency is closest to the user's own; the song id travels in the weight.
        KDTree myKDTree = new KDTree();
        try {
			myKDTree.setInstances(dataSource);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
 		/*
        * Lists used to find out the related songs
        */
       ArrayList<String> albumIds = new ArrayList<String>();
       ArrayList<String> performerIds = new ArrayList<String>();
       ArrayList<String> genreIds = new ArrayList<String>();
       
       
        for ( Map<String, Object> row : result )
		{
            List<String> columns = result.columns();
            Instance tempIns = convertToWekaIntance(dataSource, row, columns);
	    	// The user's top songs enter recsongsid first, so they are never recommended back.
	    	int idd = (int) tempIns.weight();
	    	String idsong = Integer.toString(idd);
	    	recsongsid.add(idsong);
	    	
			Node node1 = indexSong.get( "ID", idsong ).getSingle();

			String songName = (String) node1.getProperty("NAME");

			Node node2 = indexAlbum.get( "ID", node1.getProperty("ALBUMID").toString()).getSingle();
	    	// Album, performer and genre ids of the top songs drive the matching passes further
	    	// down.
	    	albumIds.add(node1.getProperty("ALBUMID").toString());
			Node node3 = indexPerformer.get( "ID", node1.getProperty("PERFORMERID").toString()).getSingle();
	       	performerIds.add(node1.getProperty("PERFORMERID").toString());
	    	genreIds.add(node1.getProperty("GENREID").toString());
	    	
			String albumName = (String) node2.getProperty("ALBUMNAME");
			String perfName = (String) node3.getProperty("NAME");

			
			
			
			/**
			 * KNN  algorithm finds  5 nearest neighbors
			 * @param tempIns: A user's listening to find neighbors
			 * @param neighbours: returns neighbors of an instance (set of 5 instances)
			 */
			// Each of the user's top songs adds up to five neighbours to res, so the same song can
			// appear several times.
			Instances neighbours = myKDTree.kNearestNeighbours(tempIns,5);
			for(int i = 0; i < neighbours.numInstances(); i++){
				res.add(neighbours.instance(i));
			}
		}
        
       /**
        * Collects the song ids of all neighbours.
        * Result set may contain some repeated songs.
        */
       double max = 0.0;
       int index = 0; 
       int countrec = 0;
       for(int i = 0; i < res.numInstances(); i++){
           
           int idd = (int) res.instance(i).weight();
           songArray.add(idd);
       }
       
       /*
        * counts how often each song occurs among the neighbours.
        */
       mostFrequent();

       /*
        * marks songs which occur at least 3 times among the neighbours.
        */
       for(int y=0; y<frequencyList.size(); y++){
    	   // Stops at the first entry with fewer than 3 occurrences, so entries after it are not
    	   // examined whatever their counts.
    	   if(frequencyList.get(y).freq < 3)
    		   break;
    	   for(int i = 0; i < res.numInstances(); i++){
    		   int idd = (int) res.instance(i).weight();
               String idsong = Integer.toString(idd);
               Node node1 = indexSong.get( "ID", idsong ).getSingle();
    		   
               // A pick zeroes the instance's value, marking it used for the later passes, and
               // adding its id to recsongsid blocks the other copies of that song in res.
               if(idd == frequencyList.get(y).id && countrec != 5 && recsongsid.contains(idsong) == false){
    				   res.instance(i).setValue(0, 0.0);
    				   countrec++;
    				   recsongsid.add(idsong);
    				   songs.add(idsong);
    				   Node node2 = indexAlbum.get( "ID", node1.getProperty("ALBUMID").toString() ).getSingle();
    				   Node node3 = indexPerformer.get( "ID", node1.getProperty("PERFORMERID").toString()).getSingle();
    				   recList.add(new RecommendationList((String) node2.getProperty("ALBUMNAME"),(String) node1.getProperty("NAME"),(String) node3.getProperty("NAME"),idsong));
    			   }
     			   
   		   }
       }

       for(int i=0; i<res.numInstances();i++){
               int idd = (int) res.instance(i).weight();
               String idsong = Integer.toString(idd);
               Node node1 = indexSong.get( "ID", idsong ).getSingle();
			   // Only instances not zeroed earlier are tried, in res order, with the album test
			   // first, then performer, then genre. Example: if res holds a genre-only match
			   // before an album match, the genre match is picked first.
			   if(res.instance(i).value(0) != 0.0){

   			   if(albumIds.contains(node1.getProperty("ALBUMID").toString()) && countrec != 5 && recsongsid.contains(idsong) == false){
					res.instance(i).setValue(0, 0.0);
					countrec++;
					String songName = (String) node1.getProperty("NAME");
					Node node2 = indexAlbum.get( "ID", node1.getProperty("ALBUMID").toString() ).getSingle();
					Node node3 = indexPerformer.get( "ID", node1.getProperty("PERFORMERID").toString()).getSingle();
					
					String albumName;
					// Falls back to a fixed label when the property value is null; the same
					// fallback repeats in the branches below.
					if(node2.getProperty("ALBUMNAME") != null){
	   	   	   			albumName = (String) node2.getProperty("ALBUMNAME");
					}else{
						albumName = "Unknown Album";
					}
					String perfName;
					if(node3.getProperty("NAME") != null){
						perfName = (String) node3.getProperty("NAME");
					}else
						perfName = "Unknown Performer";
					recsongsid.add(idsong);
					songs.add(idsong);
					RecommendationList rl = new RecommendationList(albumName,songName,perfName,idsong);
					recList.add(rl);
	   		   }
   			   else if(performerIds.contains(node1.getProperty("PERFORMERID").toString()) && countrec != 5 && recsongsid.contains(idsong) == false){
					res.instance(i).setValue(0, 0.0);
					countrec++;
					String songName = (String) node1.getProperty("NAME");
					Node node2 = indexAlbum.get( "ID", node1.getProperty("ALBUMID").toString() ).getSingle();
					Node node3 = indexPerformer.get( "ID", node1.getProperty("PERFORMERID").toString()).getSingle();
					
					String albumName;
					if(node2.getProperty("ALBUMNAME") != null){
	   	   	   			albumName = (String) node2.getProperty("ALBUMNAME");
					}else{
						albumName = "Unknown Album";
					}
					String perfName;
					if(node3.getProperty("NAME") != null){
						perfName = (String) node3.getProperty("NAME");
					}else
						perfName = "Unknown Performer";
					recsongsid.add(idsong);
					songs.add(idsong);
					RecommendationList rl = new RecommendationList(albumName,songName,perfName,idsong);
					recList.add(rl);
	   		   }
   			   else if(genreIds.contains(node1.getProperty("GENREID").toString()) && countrec != 5 && recsongsid.contains(idsong) == false){
					res.instance(i).setValue(0, 0.0);
					countrec++;
					String songName = (String) node1.getProperty("NAME");
					Node node2 = indexAlbum.get( "ID", node1.getProperty("ALBUMID").toString() ).getSingle();
					Node node3 = indexPerformer.get( "ID", node1.getProperty("PERFORMERID").toString()).getSingle();
					
					String albumName;
					if(node2.getProperty("ALBUMNAME") != null){
	   	   	   			albumName = (String) node2.getProperty("ALBUMNAME");
					}else{
						albumName = "Unknown Album";
					}
					String perfName;
					if(node3.getProperty("NAME") != null){
						perfName = (String) node3.getProperty("NAME");
					}else
						perfName = "Unknown Performer";
					recsongsid.add(idsong);
			  		songs.add(idsong);
					RecommendationList rl = new RecommendationList(albumName,songName,perfName,idsong);
					recList.add(rl);
	   		   }
			   }
    	 
       }
      
       // Fills the slots still open with the unused, not yet chosen neighbours of highest frequency,
       // until none is left. max is reset after every pick so each pass scans afresh.
       for(int j=0;j<5-countrec; j++){

        	String idsong = null;
           for(int i = 0; i < res.numInstances(); i++){
        	   // A strict comparison with max starting at 0.0 means a zero value is never chosen,
        	   // and the first of equal maxima wins.
        	   if(res.instance(i).value(0) > max && recsongsid.contains(Integer.toString((int) res.instance(i).weight())) == false){
        		   index = i;
        		   max = res.instance(i).value(0);
            	   }
            	   
               }
               // max still 0.0 means no candidate was left.
               if(max == 0.0)
            	   break;
               idsong = Integer.toString((int) res.instance(index).weight());
               max = 0.0;
               res.instance(index).setValue(0, 0.0);
                Node node1 = indexSong.get( "ID", idsong ).getSingle();
                String songName = (String) node1.getProperty("NAME");
                Node node2 = indexAlbum.get( "ID", node1.getProperty("ALBUMID").toString() ).getSingle();
                Node node3 = indexPerformer.get( "ID", node1.getProperty("PERFORMERID").toString()).getSingle();
                
                String albumName;
                if(node2.getProperty("ALBUMNAME") != null){
                	albumName = (String) node2.getProperty("ALBUMNAME");
                }else{
                	albumName = "Unknown Album";
                }
                String perfName;
                if(node3.getProperty("NAME") != null){
                	perfName = (String) node3.getProperty("NAME");
                }else
                	perfName = "Unknown Performer";
                recsongsid.add(idsong);
                songs.add(idsong);
     	       RecommendationList rl = new RecommendationList(albumName,songName,perfName,idsong);
     	       recList.add(rl);
       } 

        tx.success();
		tx.close();

	}
    
}
	
	/**
	 * Appends one entry per song the user listened to, highest frequency first, to historyList,
	 * reading inside a single transaction.
	 */
	public void findHistory(String ID,ArrayList<RecommendationList> historyList){

		ExecutionEngine engine = new ExecutionEngine( graphDB );
		Transaction tx = graphDB.beginTx();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userId", ID);
		    ExecutionResult result;
			result = engine.execute( "START me = node:User(userid={userId}) "
			        + "MATCH (me)-[myrate:LISTEN]-> (song) "
			        + "RETURN song.ID, song.NAME, song.ALBUMID, song.PERFORMERID, myrate.frequency "
			        + "ORDER BY myrate.frequency DESC", params);
			
			int korayIterator=0;
			// Holds the history rows' frequencies, doubling when full.
			double[] frequencies = new double[10000];
			for ( Map<String, Object> row : result )
			{
				int check = 0;
				String albumName = null;
				String perfName = null;
				String songName = null;
				String idsong = null;
				List<String> columns = result.columns();
				// Relies on the column order ID, NAME, ALBUMID, PERFORMERID, frequency: the entry
				// is built at column 3, after name and album were read from columns 1 and 2.
				for ( String column : columns )
				{
					if(check == 2){
						String albumId = row.get(column).toString();
						Node node2 = indexAlbum.get( "ID", albumId ).getSingle();
						albumName = (String) node2.getProperty("ALBUMNAME");
					}
					if(check == 0){
						idsong = row.get(column).toString();
					}else if(check  ==3){
						String performerId = row.get(column).toString();
						
						Node node3 = indexPerformer.get( "ID", performerId ).getSingle();
						perfName = (String) node3.getProperty("NAME");
						RecommendationList element = new RecommendationList(albumName,songName,perfName,idsong);
						historyList.add(element);
					}else if(check == 1){
						songName = row.get(column).toString();
					}
					else if(check == 4){
						if(korayIterator == frequencies.length)
							frequencies = Arrays.copyOf(frequencies, frequencies.length * 2);
						frequencies[korayIterator] = Double.parseDouble(row.get(column).toString());
						korayIterator++;
					}
					check++;
				}
			}
			tx.success();
			tx.close();
	}
	
	    
	/**
	 * Each call adds another JVM hook thread that shuts the given database down when the process
	 * exits.
	 */
	public static void registerShutdownHook( final GraphDatabaseService graphDb )
	{
	    Runtime.getRuntime().addShutdownHook( new Thread()
	    {
	        @Override
	        public void run()
	        {
	            graphDb.shutdown();
	        }
	    } );
	}
	
	/**
	 * Deletes the whole workspace folder and must run before createDB opens a store there; an
	 * IOException becomes a RuntimeException, which ends startAtBeginning before any loading.
	 */
	private void clearDb()
	{
	    try
	    {
	        FileUtils.deleteRecursively( new File( workspacePath ) );
	    }
	    catch ( IOException e )
	    {
	        throw new RuntimeException( e );
	    }
	}

}
