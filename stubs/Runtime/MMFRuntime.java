// Stand-in for the host runtime: the activity that runs the application and hands Android's answers on to its objects.
package Runtime;

import Application.CRunApp;
import Objects.CExtension;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MMFRuntime extends Activity
{
	public static MMFRuntime inst;
	public static int deviceApi = Build.VERSION.SDK_INT;
	public CRunApp app;

	private static final int PERMISSIONS_REQUEST = 1;
	private final Map<Integer, HashMap<String, String>> pushedPermissions = new HashMap<Integer, HashMap<String, String>>();
	private final Set<String> askedPermissions = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inst = this;
		app = new CRunApp(this);
		setContentView(app.controlView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (CExtension ho : app.run.objects)
			ho.ext.pauseRunObject();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (CExtension ho : app.run.objects)
			ho.ext.continueRunObject();
	}

	// Whether the application's manifest asks for this permission
	public boolean checkForManifestPermissions(String permission)
	{
		try
		{
			String[] requested = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return requested != null && Arrays.asList(requested).contains(permission);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public void pushForPermissions(HashMap<String, String> permissions, int requestCode)
	{
		pushedPermissions.put(requestCode, permissions);
	}

	public boolean verifyOkPermissionsApi23(HashMap<String, String> permissions)
	{
		if (permissions == null)
			return false;
		for (String permission : permissions.keySet())
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		return true;
	}

	// Asks the user, once, for the pushed permissions that are not granted yet
	public void askForPermissionsApi23()
	{
		List<String> ask = new ArrayList<String>();
		for (HashMap<String, String> permissions : pushedPermissions.values())
			for (String permission : permissions.keySet())
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && askedPermissions.add(permission))
					ask.add(permission);
		if (!ask.isEmpty())
			requestPermissions(ask.toArray(new String[0]), PERMISSIONS_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		List<Integer> permitted = new ArrayList<Integer>();
		for (Map.Entry<Integer, HashMap<String, String>> pushed : pushedPermissions.entrySet())
			if (verifyOkPermissionsApi23(pushed.getValue()))
				permitted.add(pushed.getKey());
		for (CExtension ho : app.run.objects)
			ho.ext.onRequestPermissionsResult(requestCode, permissions, grantResults, permitted);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (CExtension ho : app.run.objects)
			ho.ext.onActivityResult(requestCode, resultCode, data);
	}
}
