/*
 * Pairs an integer id with a count so that such pairs sort from highest to lowest count.
 */
package recommendation.main;

public class frequency implements  Comparable{
    public int id;
    public int freq;
    public frequency(int id, int freq){
        this.id = id;
        this.freq = freq;
    }

    @Override
    public int compareTo(Object o) {

        // orders by descending frequency
        int compare = ((frequency)o).freq;
        // Example: this.freq 3 and other 5 give 2, so the higher-count entry sorts first.
        return  compare - this.freq;

    }
}
