// Stand-in for the host runtime: a value of an expression, an int, a double or a string.
package Expressions;

public class CValue
{
	private Object value;

	public CValue(int value)
	{
		this.value = value;
	}

	public CValue(double value)
	{
		this.value = value;
	}

	public void forceInt(int value)
	{
		this.value = value;
	}

	public void forceDouble(double value)
	{
		this.value = value;
	}

	public void forceString(String value)
	{
		this.value = value;
	}

	public int getInt()
	{
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public String getString()
	{
		return value.toString();
	}
}
