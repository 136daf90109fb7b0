/*
 * A point length kept in the Unit base, with getPoints and setPoints as point-named forms of
 * getUnits and setUnits.
 */
package ice.util.unit;

/** A length in typographic points (1/72 inch). */
public class PointUnit extends Unit {

    public PointUnit() {
    }

    public PointUnit(double points) {
        super(points);
    }

    public double getPoints() {
        return getUnits();
    }

    public void setPoints(double points) {
        setUnits(points);
    }
}
