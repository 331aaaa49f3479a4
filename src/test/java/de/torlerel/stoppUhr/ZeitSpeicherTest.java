/*
 * Plain JUnit without Robolectric: file names are start ms plus ".tim", and passeNameAn cleans
 * titles.
 */
package de.torlerel.stoppUhr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZeitSpeicherTest {

    @Test
    public void fileNameComesFromStartTimeAndLosesForbiddenCharacters() {
        assertEquals("1000.tim", ZeitSpeicher.getDateiname(1000));
        // '/' becomes '-'; ':', '?', '*' and '|' each become a space.
        assertEquals("12-05 Lauf  1 ", ZeitSpeicher.passeNameAn("12/05:Lauf?*1|"));
    }
}
