// Stand-in for the host runtime: the header of an extension object (ho), through which the host calls it.
package Objects;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunViewExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CExtension
{
	public int hoX, hoY, hoImgWidth, hoImgHeight, hoFlags;
	public CRun hoAdRunHeader;
	public final CRunViewExtension ext;
	private final Queue<Integer> pushedEvents = new ConcurrentLinkedQueue<Integer>();
	private final Queue<CValue> expParams = new ArrayDeque<CValue>();

	public CExtension(CRunViewExtension ext, CRun rh)
	{
		this.ext = ext;
		hoAdRunHeader = rh;
		ext.ho = this;
		ext.rh = rh;
	}

	public Context getControlsContext()
	{
		return MMFRuntime.inst;
	}

	public int getEventCount()
	{
		return hoAdRunHeader.rh4EventCount;
	}

	// Queues a condition to be raised at the end of the frame; may be called from any thread
	public void pushEvent(int code, int param)
	{
		pushedEvents.add(code);
	}

	public CValue getExpParam()
	{
		return expParams.remove();
	}

	public List<Integer> raisePushedEvents()
	{
		List<Integer> fired = new ArrayList<Integer>();
		Integer code;
		while ((code = pushedEvents.poll()) != null)
		{
			hoFlags |= 2;
			if (condition(code))
				fired.add(code);
			hoFlags &= ~2;
		}
		return fired;
	}

	public boolean condition(int num)
	{
		return ext.condition(num, new CCndExtension());
	}

	public void action(int num, String... params)
	{
		ext.action(num, new CActExtension(params));
	}

	public CValue expression(int num, String... params)
	{
		expParams.clear();
		for (String param : params)
		{
			CValue value = new CValue(0);
			value.forceString(param);
			expParams.add(value);
		}
		return ext.expression(num);
	}
}
