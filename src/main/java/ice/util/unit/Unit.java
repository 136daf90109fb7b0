/*
 * Holds an amount as a double, with subclasses defining how it maps to points. Each arithmetic
 * method clones this object and sets the new amount on the clone, leaving both operands unchanged,
 * so the result keeps this object's runtime subclass. Division by zero gives null.
 */
package ice.util.unit;

/**
 * Abstract class defining more complex units.
 */
public abstract class Unit implements Cloneable
{

	/**
	 * Starts at zero when the no-argument constructor is used.
	 */
	private double units = 0;

	/**
	 * Constructor. Creates an instance of Unit with zero units.
	 */

	public Unit()
	{
	}

	/**
	 * Constructor. Creates an instance of Unit with a given number of units.
	 *
	 * @param parUnits A new number of units
	 */

	public Unit(double parUnits)
	{
		units = parUnits;
	}

	public void setUnits(double parUnits)
	{
		units = parUnits;
	}

	public double getUnits()
	{
		return units;
	}

	public abstract double getPoints();

	public abstract void setPoints(double parPoints);

	public Unit add(Unit parUnits)
	{
		// Only the argument's amount is used and its subclass is ignored; for example, 2 of one
		// subclass plus 3 of another gives 5 in this object's subclass.
		Unit tempUnit = (Unit) this.clone();
		tempUnit.setUnits(tempUnit.getUnits() + parUnits.getUnits());
		return tempUnit;
	}

	public Unit add(double parUnits)
	{
		Unit tempUnit = (Unit) this.clone();
		tempUnit.setUnits(this.getUnits() + parUnits);
		return tempUnit;
	}

	public Unit substract(Unit parUnits)
	{
		Unit tempUnit = (Unit) this.clone();
		tempUnit.setUnits(tempUnit.getUnits() - parUnits.getUnits());
		return tempUnit;
	}

	public Unit substract(double parUnits)
	{
		Unit tempUnit = (Unit) this.clone();
		tempUnit.setUnits(this.getUnits() - parUnits);
		return tempUnit;
	}

	public Unit multiply(Unit parUnits)
	{
		Unit tempUnit = (Unit) this.clone();
		tempUnit.setUnits(tempUnit.getUnits() * parUnits.getUnits());
		return tempUnit;
	}

	public Unit multiply(double parUnits)
	{
		Unit tempUnit = (Unit) this.clone();
		tempUnit.setUnits(this.getUnits() * parUnits);
		return tempUnit;
	}

	public Unit divide(Unit parUnits)
	{
		// A zero divisor returns null instead of infinity, so callers must check the result.
		if (parUnits.getUnits() != 0)
		{
			Unit tempUnit = (Unit) this.clone();
			tempUnit.setUnits(tempUnit.getUnits() / parUnits.getUnits());
			return tempUnit;
		}
		else
			return null;
	}

	public Unit divide(double parUnits)
	{
		if (parUnits != 0)
		{
			Unit tempUnit = (Unit) this.clone();
			tempUnit.setUnits(tempUnit.getUnits() / parUnits);
			return tempUnit;
		}
		else
			return null;
	}

	public boolean equals(Object parUnit)
	{
		// Only amounts are compared, so equal amounts in different subclasses count as equal.
		if ((parUnit instanceof Unit) && (((Unit) parUnit).getUnits() == this.getUnits()))
			return true;
		else
			return false;
	}

	public Object clone()
	{
		try
		{
			// A shallow field copy that also carries any subclass fields; it succeeds because Unit
			// implements Cloneable.
			return super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			cnse.printStackTrace(); // should really never happen
			return null;
		}
	}

	public String toString()
	{
		// For example, 2.5 gives "2.5" and a whole amount such as 3 gives "3.0".
		return String.valueOf(units);
	}
}
