package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * Starts the app the way its host does: the stand-in server on a free port, base_url pointed at it,
 * MainActivity from the launcher, then every activity the app starts, until the app is idle. It
 * writes target/start-<device>.png and prints the texts on the screen.
 * Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	@Config(qualifiers = "w411dp-h891dp")
	public void phone() throws Exception {
		start("phone");
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
	public void tablet() throws Exception {
		start("tablet");
	}

	private void start(String device) throws Exception {
		StubServer server = StubServer.start(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			PropsLoader props = PropsLoader.getProperties(app);
			props.setBaseUrl(app, server.getBaseUrl());
			props.save(app);
			// the device's free storage (Robolectric reports none unless told)
			ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(app, MainActivity.class);
			Host host = new Host();
			host.launch(launcher);
			host.run(20000);
			show(host, device);
			// a user's input, when given: -Dname="First Last" -Demail=... [-Dprofession=<label>]
			String name = System.getProperty("name");
			if (name != null) {
				register(name, System.getProperty("email", ""), System.getProperty("profession"));
				host.run(120000);
				show(host, device + "-registered");
			}
		} finally {
			server.stop();
		}
	}

	/** Types into the registration form and taps Register, as a user does. */
	private static void register(String name, String email, String profession) {
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String[] parts = name.split(" ", 2);
		((TextView) form.findViewById(R.id.first_name_et)).setText(parts[0]);
		((TextView) form.findViewById(R.id.last_name_et)).setText(parts.length > 1 ? parts[1] : "");
		((TextView) form.findViewById(R.id.email_et)).setText(email);
		android.widget.Spinner sp = form.findViewById(R.id.profession_sp);
		for (int i = 0; profession != null && i < sp.getCount(); i++) {
			if (profession.equals(String.valueOf(sp.getItemAtPosition(i)))) {
				sp.setSelection(i);
			}
		}
		System.out.println("typed: " + name + " / " + email + " / " + sp.getSelectedItem());
		form.findViewById(R.id.register_b).performClick();
	}

	private static void show(Host host, String device) throws Exception {
		{
			Activity top = host.top();
			System.out.println("== " + device + ": " + (top == null ? "no activity" : top.getClass().getSimpleName()));
			View screen = top == null ? null : top.getWindow().getDecorView();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				screen = dialog.getWindow().getDecorView();
				System.out.println("   (dialog)");
			}
			if (screen != null) {
				printTexts(screen, "   ");
				shoot(top.getWindow().getDecorView(), dialog != null && dialog.isShowing() ? screen : null,
						new File("target/start-" + device + ".png"));
			}
		}
	}

	/** The host's part: it starts the activities and services the app asks for and hands results back. */
	static class Host {
		private final Deque<Activity> stack = new ArrayDeque<Activity>();
		private final Application app = RuntimeEnvironment.getApplication();
		private final Map<String, ServiceController<? extends Service>> services =
				new HashMap<String, ServiceController<? extends Service>>();

		Host() throws Exception {
			// the app's services, ready to be bound as on a device
			for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES).services) {
				prepare(si.name);
			}
		}

		@SuppressWarnings("unchecked")
		private ServiceController<? extends Service> prepare(String name) throws ClassNotFoundException {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
			ServiceController<? extends Service> sc = Robolectric.buildService(cls);
			ComponentName cn = new ComponentName(app, cls);
			Intent bind = new Intent().setComponent(cn);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, sc.get().onBind(bind));
			services.put(name, sc);
			return sc;
		}

		Activity top() {
			return stack.peek();
		}

		void launch(Intent intent) throws ClassNotFoundException {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			stack.push(Robolectric.buildActivity(cls, intent).setup().get());
		}

		/** Starts what the app asked for; true if anything changed. */
		private boolean serve() throws Exception {
			boolean changed = false;
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				ServiceController<? extends Service> sc = services.get(started.getComponent().getClassName());
				if (shadowOf(sc.get()).isStoppedBySelf()) {
					sc = prepare(started.getComponent().getClassName());
				}
				if (!created.contains(sc)) {
					sc.create();
					created.add(sc);
				}
				sc.withIntent(started).startCommand(0, 1);
				changed = true;
			}
			Activity top = stack.peek();
			if (top != null) {
				ShadowActivity sa = shadowOf(top);
				ShadowActivity.IntentForResult forResult = sa.getNextStartedActivityForResult();
				if (forResult != null && forResult.intent.getComponent() != null) {
					launch(forResult.intent);
					changed = true;
				} else if (top.isFinishing()) {
					stack.pop();
					Activity parent = stack.peek();
					if (parent != null) {
						shadowOf(parent).receiveResult(top.getIntent(), sa.getResultCode(), sa.getResultIntent());
					}
					changed = true;
				}
			}
			return changed;
		}

		private final java.util.Set<ServiceController<?>> created = new java.util.HashSet<ServiceController<?>>();

		/** Lets the app run until nothing happens for 1.5 s, or for at most the given time. */
		void run(long maxMillis) throws Exception {
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			long end = System.currentTimeMillis() + maxMillis;
			long quietSince = System.currentTimeMillis();
			while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
				boolean changed = serve();
				while (!looper.isIdle()) {
					looper.runOneTask();
					changed |= serve();
				}
				if (changed) {
					quietSince = System.currentTimeMillis();
				}
				Thread.sleep(50);
			}
		}
	}

	static void printTexts(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i), indent);
			}
		}
	}

	static void shoot(View activity, View dialog, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, activity.getWidth()), Math.max(1, activity.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		activity.draw(canvas);
		if (dialog != null) {
			canvas.translate((activity.getWidth() - dialog.getWidth()) / 2f, (activity.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screen: " + png);
	}
}
