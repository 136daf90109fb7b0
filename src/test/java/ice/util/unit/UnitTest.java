/*
 * Checks that PointUnit arithmetic returns a PointUnit without changing its receiver, and that
 * dividing by zero gives null.
 */
package ice.util.unit;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnitTest {

    @Test
    public void arithmeticKeepsTheOperandAndConvertsToPoints() {
        PointUnit a = new PointUnit(72);
        // (72 + 18) * 2 = 180, minus 30 is 150, and 150 / 3 = 50.
        Unit sum = a.add(new PointUnit(18)).multiply(2).substract(30).divide(3);
        assertTrue(sum instanceof PointUnit);
        assertEquals(50.0, sum.getPoints(), 0);
        assertEquals(72.0, a.getUnits(), 0);
        assertNull(a.divide(0));
        sum.setPoints(10);
        assertEquals(new PointUnit(10), sum);
    }
}
