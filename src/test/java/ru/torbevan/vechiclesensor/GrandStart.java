package ru.torbevan.vechiclesensor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: opens GrandActivity as Android would and
 * prints what the screen shows. Run with mvn -B test -Dtest=GrandStart.
 */
@RunWith(RobolectricTestRunner.class)
public class GrandStart {

	@Test
	public void start() {
		GrandActivity activity = Robolectric.buildActivity(GrandActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Title: " + activity.getTitle());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private void print(View v) {
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof TextView)
			System.out.println(name + ": " + ((TextView) v).getText());
		else if (v instanceof Spinner)
			System.out.println(name + ": " + ((Spinner) v).getSelectedItem());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
