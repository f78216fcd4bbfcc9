// Stand-in for the host runtime: an action as the host hands it to an extension, with its parameters already evaluated.
package Actions;

import RunLoop.CRun;

public class CActExtension
{
	private final String[] params;

	public CActExtension(String... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rhPtr, int num)
	{
		return params[num];
	}

	public int getParamExpression(CRun rhPtr, int num)
	{
		return Integer.parseInt(params[num].trim());
	}

	public float getParamExpFloat(CRun rhPtr, int num)
	{
		return Float.parseFloat(params[num].trim());
	}
}
