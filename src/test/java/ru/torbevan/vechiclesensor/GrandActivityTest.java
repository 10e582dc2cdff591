/*
 * Drives GrandActivity under Robolectric against a SensorStub process that the test launches
 * itself on port 8888, and checks the labels, toasts and dialogs the app shows. The open helper
 * sets the serv_addr property to loopback and builds the activity. The connect helper starts the
 * process, opens the activity and presses connect, then polls until the status reads connected and
 * a parameter value has arrived. Replies arrive off the main thread, so checks go through waitFor,
 * which drains the main looper before each poll. tearDown destroys the activity only while it
 * still holds a socket and is not yet destroyed, then kills and reaps the process.
 */
package ru.torbevan.vechiclesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GrandActivityTest {

	/** The voltage that the sensor stand-in sends. */
	private static final int VOLTAGE = 1020;

	/**
	 * Stays null in tests that never start the process, which is why tearDown checks it.
	 */
	private Process sensor;
	private ActivityController<GrandActivity> controller;
	private GrandActivity activity;

	private void open() {
		// Set before setup() runs the activity's creation, so the value is already in place when
		// the activity is built.
		System.setProperty("serv_addr", "127.0.0.1");
		controller = Robolectric.buildActivity(GrandActivity.class).setup();
		activity = controller.get();
	}

	/** Starts the sensor stand-in on the app's port. */
	private void startSensor() throws Exception {
		// Uses the launcher of the running JVM; passing a .java file to it runs the source
		// directly, which needs Java 11 or later.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Merging stderr means a startup error shows up in the first line read, so the greeting
		// check below fails on it.
		sensor = new ProcessBuilder(java, "stubs/SensorStub.java", "8888", String.valueOf(VOLTAGE))
				.redirectErrorStream(true).start();
		// Blocks until the first line arrives; once the greeting is there, the server socket is
		// open before the activity tries to connect.
		String line = new BufferedReader(new InputStreamReader(sensor.getInputStream())).readLine();
		assertEquals("SensorStub listening on 8888", line);
	}

	private void connect() throws Exception {
		startSensor();
		open();
		click(R.id.btConnect);
		// Status alone can turn true before any reply; tdSens leaving "--" shows the parameter
		// read has been answered.
		waitFor(() -> text(R.id.tStatus).equals("Подключено") && !text(R.id.tdSens).equals("--"));
	}

	@After
	public void tearDown() throws Exception {
		// The socket check skips tests that never connected, and isDestroyed avoids a second
		// destroy after destroyClosesConnection.
		if (controller != null && activity.socket != null && !activity.isDestroyed())
			controller.destroy();
		if (sensor != null) {
			sensor.destroy();
			// Waiting for exit frees port 8888 before the next test starts its process.
			sensor.waitFor();
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Clicks can post work to the main looper; idle runs it so its effects are visible at
		// once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void write(int field, String value, int button) {
		((TextView) activity.findViewById(field)).setText(value);
		click(button);
	}

	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// A 15-second deadline: a condition that turns true on the third poll returns after about
		// 100 ms of sleeps.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	private int napr() {
		// Gives the resource id the voltage label's background was created from, so the alarm
		// state can be compared with R.drawable ids.
		return shadowOf(activity.findViewById(R.id.tNapr).getBackground()).getCreatedFromResId();
	}

	@Test
	public void opensDisconnected() {
		open();
		assertEquals("Настройка VS ver.: 1.0", activity.getTitle().toString());
		assertEquals("Отключено", text(R.id.tStatus));
		assertEquals("--", text(R.id.tNapr));
		assertEquals("7", ((Spinner) activity.findViewById(R.id.tsSens)).getSelectedItem());
		assertTrue(activity.findViewById(R.id.btConnect).isFocused());
	}

	@Test
	public void buttonsWithoutConnectionSayNoConnection() {
		open();
		for (int id : new int[] { R.id.brEtalon, R.id.brMax, R.id.brSens, R.id.bwEtalon, R.id.bwMax,
				R.id.bwSens, R.id.bReset }) {
			ShadowToast.reset();
			click(id);
			assertEquals("Нет подключения!!!", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void connectsAndDisconnects() throws Exception {
		connect();
		assertEquals("Отключиться", text(R.id.btConnect));
		click(R.id.btConnect);
		// Disconnecting finishes off the main thread, so the test sleeps first and then drains the
		// looper.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Отключено", text(R.id.tStatus));
		assertEquals("Подключиться", text(R.id.btConnect));
	}

	@Test
	public void failedConnectShowsErrorAndConnectAgain() throws Exception {
		open();
		click(R.id.btConnect);
		waitFor(() -> text(R.id.btConnect).equals("Подключиться"));
		assertEquals("Connection refused", text(R.id.tStatus));
	}

	@Test
	public void deviceLeavingShowsErrorAndConnectAgain() throws Exception {
		connect();
		sensor.destroy();
		sensor.waitFor();
		waitFor(() -> text(R.id.btConnect).equals("Подключиться"));
		assertTrue(text(R.id.tStatus).startsWith("ERROR2:"));
		startSensor();
		click(R.id.btConnect);
		waitFor(() -> text(R.id.tStatus).equals("Подключено"));
		// The labels still hold the old values, so GetParams queues its requests at once; give it
		// time to do so before the write, which they would otherwise overwrite.
		Thread.sleep(1000);
		write(R.id.tsMax, "77", R.id.bwMax);
		waitFor(() -> text(R.id.tdMax).equals("77"));
	}

	@Test
	public void voltageAlarmFollowsReference() throws Exception {
		connect();
		waitFor(() -> text(R.id.tNapr).equals(String.valueOf(VOLTAGE)));
		// Stub reference 1000 with voltage 1020 gives elipse; raising the reference to 5000 gives
		// elipse_r, and 1050 brings elipse back.
		assertEquals(R.drawable.elipse, napr());
		write(R.id.tsEtalon, "5000", R.id.bwEtalon);
		waitFor(() -> text(R.id.tdEtalon).equals("5000"));
		assertEquals(R.drawable.elipse_r, napr());
		write(R.id.tsEtalon, "1050", R.id.bwEtalon);
		waitFor(() -> text(R.id.tdEtalon).equals("1050"));
		assertEquals(R.drawable.elipse, napr());
	}

	@Test
	public void readsParametersOnConnect() throws Exception {
		connect();
		// 1000 and 100 are the stub's factory ETALON and MAX.
		assertEquals("1000", text(R.id.tdEtalon));
		assertEquals("100", text(R.id.tdMax));
		assertEquals("5", text(R.id.tdSens));
	}

	@Test
	public void writesParameters() throws Exception {
		connect();
		write(R.id.tsEtalon, "1234", R.id.bwEtalon);
		waitFor(() -> text(R.id.tdEtalon).equals("1234"));
		write(R.id.tsMax, "77", R.id.bwMax);
		waitFor(() -> text(R.id.tdMax).equals("77"));
		((Spinner) activity.findViewById(R.id.tsSens)).setSelection(3);
		click(R.id.bwSens);
		waitFor(() -> text(R.id.tdSens).equals("3"));

		// Non-numeric input is rejected on the phone: a toast appears and SendComm stays empty.
		write(R.id.tsMax, "abc", R.id.bwMax);
		assertEquals("Неверно задан параметр!!!", ShadowToast.getTextOfLatestToast());
		assertEquals("", activity.SendComm);
	}

	@Test
	public void resetRestoresFactoryValues() throws Exception {
		connect();
		write(R.id.tsEtalon, "1234", R.id.bwEtalon);
		waitFor(() -> text(R.id.tdEtalon).equals("1234"));
		click(R.id.bReset);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Reset first blanks the labels to "--", then the refreshed reads bring 1234 back to the
		// factory 1000.
		waitFor(() -> text(R.id.tdEtalon).equals("--"));
		waitFor(() -> text(R.id.tdSens).equals("5"));
		assertEquals("1000", text(R.id.tdEtalon));
		assertEquals("100", text(R.id.tdMax));
	}

	@Test
	public void disconnectRightAfterResetCrashesNothing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		// Exceptions on background threads do not fail a test on their own; this handler collects
		// them so the assertion can see them.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			connect();
			click(R.id.bReset);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> text(R.id.tdEtalon).equals("--"));
			click(R.id.btConnect);
			Thread.sleep(3500);
			// Comparing with "[]" puts any captured exceptions in the failure message.
			assertEquals("[]", crashes.toString());
		} finally {
			// Cleared so later tests keep the default handling.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void destroyClosesConnection() throws Exception {
		connect();
		controller.destroy();
		assertTrue(activity.socket.isClosed());
	}
}
