/*
 * After sponsors Steve (100) and Alex (50) are added, parsing placeholders for Steve must give his
 * 100.0, the 150.0 total, Steve at rank 1, 50.0 as rank 2's amount, an empty name for rank 9 and
 * the unknown key left as written.
 */
package top.obratro.sponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class SponsorsExpansionTest extends ServerTest {

    @Test
    void placeholdersAnswerFromStorage() throws Exception {
        start();
        run("sponsors add Steve 100");
        run("sponsors add Alex 50");
        assertEquals(List.of("100.0 150.0 Steve 50.0 [] %sponsors_unknown%"), run("papi parse Steve %sponsors_amount% %sponsors_total% "
                + "%sponsors_top_1_name% %sponsors_top_2_amount% [%sponsors_top_9_name%] %sponsors_unknown%"));
    }
}
