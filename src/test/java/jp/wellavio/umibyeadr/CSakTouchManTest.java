/*
 * Checks CSakTouchMan's pool of four slots. Allocating past capacity returns null, and slots show
 * through Scan only after Update. Freeing an unknown id returns false, and a freed slot is handed
 * out again in the order it was freed.
 */
package jp.wellavio.umibyeadr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CSakTouchManTest {
    @Test
    public void slotsAreHeldUntilFreedAndReusedOldestFirst() {
        CSakTouchMan man = new CSakTouchMan(4);
        for (int id = 10; id < 14; id++) assertNotNull(man.Alloc(id));
        assertNull(man.Alloc(14));
        assertNull(man.Scan(0));
        man.Update();
        for (int i = 0; i < 4; i++) assertEquals(10 + i, man.Scan(i).GetId());

        assertFalse(man.Free(99));
        man.Free(10);
        man.Free(12);
        man.Alloc(20);
        man.Update();
        // The slot freed first (10's) is taken again, the one freed last stays free.
        assertEquals(20, man.Scan(0).GetId());
        assertEquals(11, man.Scan(1).GetId());
        assertEquals(13, man.Scan(2).GetId());
        assertNull(man.Scan(3));
        assertNull(man.Get(12));
    }
}
