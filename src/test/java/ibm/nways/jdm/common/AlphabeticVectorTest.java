/*
 * Checks that AlphabeticVector, filled in shuffled order with every string twice, ends up holding
 * each string once in natural String order.
 */
package ibm.nways.jdm.common;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.junit.Test;

public class AlphabeticVectorTest {

    @Test
    public void addElementKeepsStringsSortedAndDropsDuplicates() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < 40; i++)
            names.add("MIB-" + (char) ('A' + i % 26) + i);
        // Doubling the list gives each name a duplicate, and the fixed seed makes the shuffle
        // repeatable.
        names.addAll(names);
        Collections.shuffle(names, new Random(9));

        AlphabeticVector v = new AlphabeticVector();
        for (String s : names)
            v.addElement(s);

        assertEquals(new ArrayList<String>(new TreeSet<String>(names)), new ArrayList<Object>(v));
    }
}
