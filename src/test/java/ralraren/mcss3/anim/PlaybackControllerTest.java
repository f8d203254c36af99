/*
 * Tests the controller that banks elapsed time across play, pause, rate changes and seeks, each
 * given an explicit timestamp.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlaybackControllerTest {

    @Test
    void pauseRateAndSeekBankTheElapsedTime() {
        PlaybackController p = new PlaybackController();
        assertEquals(0L, p.elapsedNanos(500));
        p.play(100);
        p.play(150); // already running: the anchor stays at 100
        p.pause(500);
        assertEquals(400L, p.elapsedNanos(9_000));
        p.play(1_000);
        p.setRate(2.0, 1_100);
        // 400 was banked, then 100 elapses at rate 1 up to 1100 and 100 at rate 2 up to 1200: 400
        // + 100 + 200 = 700.
        assertEquals(700L, p.elapsedNanos(1_200));
        p.setRate(Double.NaN, 1_200); // ignored
        assertEquals(2.0, p.rate());
        p.setRate(-1.0, 1_200);
        assertEquals(600L, p.elapsedNanos(1_300));
        p.seek(50, 2_000);
        // Seek sets 50 at 2000; ten units later at rate -1 it reads 40.
        assertEquals(40L, p.elapsedNanos(2_010));
        p.reset();
        assertFalse(p.running());
        assertEquals(0L, p.elapsedNanos(5_000));
    }
}
