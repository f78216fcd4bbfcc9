// Stand-in for the host runtime: the base class of an extension that shows a view on the frame.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.List;

public abstract class CRunViewExtension
{
	public CExtension ho;
	public CRun rh;
	public View view;

	// Puts the view on the frame at the object's position and size
	public void setView(View view)
	{
		this.view = view;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		params.leftMargin = ho.hoX;
		params.topMargin = ho.hoY;
		ho.hoAdRunHeader.rhApp.controlView.addView(view, params);
	}

	public void setViewPosition(int x, int y)
	{
		ho.hoX = x;
		ho.hoY = y;
		layoutParams().leftMargin = x;
		layoutParams().topMargin = y;
		updateLayout();
	}

	public void setViewX(int x)
	{
		setViewPosition(x, ho.hoY);
	}

	public void setViewY(int y)
	{
		setViewPosition(ho.hoX, y);
	}

	public void setViewWidth(int width)
	{
		ho.hoImgWidth = width;
		layoutParams().width = width;
		updateLayout();
	}

	public void setViewHeight(int height)
	{
		ho.hoImgHeight = height;
		layoutParams().height = height;
		updateLayout();
	}

	public void updateLayout()
	{
		view.requestLayout();
	}

	private FrameLayout.LayoutParams layoutParams()
	{
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}

	// Whether the asked permissions are granted now
	public boolean verifyResponseApi23(String[] permissions, HashMap<String, String> asked)
	{
		return MMFRuntime.inst.verifyOkPermissionsApi23(asked);
	}

	// What the host calls
	public abstract void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version);
	public abstract int handleRunObject();
	public abstract void displayRunObject();
	public abstract void destroyRunObject(boolean bFast);
	public abstract void pauseRunObject();
	public abstract void continueRunObject();
	public abstract void onActivityResult(int requestCode, int resultCode, Intent intent);
	public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, List<Integer> permitted);
	public abstract boolean condition(int num, CCndExtension cnd);
	public abstract void action(int num, CActExtension act);
	public abstract CValue expression(int num);
	public abstract int getNumberOfConditions();
}
