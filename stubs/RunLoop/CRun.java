// Stand-in for the host runtime: the run header, which creates the objects and runs the frames.
package RunLoop;

import Application.CRunApp;
import Extensions.CRunViewExtension;
import Objects.CExtension;
import Services.CBinaryFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class CRun
{
	public CRunApp rhApp;
	public int rh4EventCount;
	public final List<CExtension> objects = new ArrayList<CExtension>();

	public CRun(CRunApp app)
	{
		rhApp = app;
	}

	// Creates an object at x,y from its properties as the editor stores them: width, height and flags
	public CExtension createObject(CRunViewExtension ext, int x, int y, int width, int height, int flags)
	{
		CExtension ho = new CExtension(ext, this);
		ho.hoX = x;
		ho.hoY = y;
		objects.add(ho);
		byte[] properties = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) width).putShort((short) height).putInt(flags).array();
		ext.createRunView(new CBinaryFile(properties), new CCreateObjectInfo(), 0);
		return ho;
	}

	public void destroyObject(CExtension ho)
	{
		objects.remove(ho);
		ho.ext.destroyRunObject(false);
	}

	// One frame of the event loop; returns the pushed conditions that came true
	public List<Integer> runFrame()
	{
		rh4EventCount++;
		List<Integer> fired = new ArrayList<Integer>();
		for (CExtension ho : objects)
		{
			ho.ext.handleRunObject();
			ho.ext.displayRunObject();
		}
		for (CExtension ho : objects)
			fired.addAll(ho.raisePushedEvents());
		return fired;
	}
}
