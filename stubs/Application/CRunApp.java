// Stand-in for the host runtime: the application, with the frame's control view that holds the objects' views.
package Application;

import RunLoop.CRun;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CRunApp
{
	public ViewGroup controlView;
	public int hdr2Options;
	public CRun run;

	public CRunApp(Context context)
	{
		controlView = new FrameLayout(context);
		run = new CRun(this);
	}
}
