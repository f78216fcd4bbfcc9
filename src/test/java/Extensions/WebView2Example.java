/*
 * Replays an events file line by line against one CRunWebView2 on a Robolectric-built MMFRuntime
 * and prints what each step gives. Fields are separated by "|"; blank lines and lines starting
 * with # are skipped. An object line has to come first, since rh and ho stay null until one is
 * read. A frames line idles the main looper before each frame, as the tests do.
 */
package Extensions;

import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CRun;
import Runtime.MMFRuntime;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host runtime's part: reads an events file (-Devents=FILE) and runs each line on one CRunWebView2.
 * Not a test: the plain test run skips it; run it with -Dtest=WebView2Example.
 */
@RunWith(RobolectricTestRunner.class)
public class WebView2Example
{
	@Test
	public void run() throws Exception
	{
		CRun rh = null;
		CExtension ho = null;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "examples/sample.events"))))
		{
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			// With limit -1, trailing empty fields are kept, so an empty last parameter still
			// counts. The parameters are the fields from index 2 on, and there are none when a
			// line has fewer fields.
			String[] f = line.split("\\|", -1);
			String[] params = Arrays.copyOfRange(f, Math.min(2, f.length), f.length);
			switch (f[0])
			{
				case "object":
					rh = Robolectric.buildActivity(MMFRuntime.class).setup().get().app.run;
					// An object line reads object|width|height|flags|x|y: fields 4 and 5 give the
					// position, and fields 1 to 3 give width, height and flags.
					ho = rh.createObject(new CRunWebView2(), Integer.parseInt(f[4]), Integer.parseInt(f[5]),
							Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
					System.out.println(line + " -> fired " + rh.runFrame() + ", visible: " + ho.ext.view.isShown());
					break;
				case "action":
					ho.action(Integer.parseInt(f[1]), params);
					System.out.println(line + " -> done");
					break;
				case "expression":
					CValue value = ho.expression(Integer.parseInt(f[1]), params);
					System.out.println(line + " -> " + (value == null ? "no such expression" : value.getString()));
					break;
				case "condition":
					System.out.println(line + " -> " + ho.condition(Integer.parseInt(f[1])));
					break;
				case "frames":
					for (int i = 1; i <= Integer.parseInt(f[1]); i++)
					{
						// 1000 / 60 is 16 ms in integer arithmetic, roughly one frame at 60 frames
						// a second.
						Thread.sleep(1000 / 60);
						shadowOf(Looper.getMainLooper()).idle();
						System.out.println(line + " -> frame " + i + " fired " + rh.runFrame());
					}
					break;
				case "end":
					rh.destroyObject(ho);
					System.out.println(line + " -> destroyed, views left on the frame: " + rh.rhApp.controlView.getChildCount());
					break;
				default:
					System.out.println(line + " -> unknown line");
			}
		}
	}
}
