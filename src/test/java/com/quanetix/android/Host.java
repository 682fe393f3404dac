/*
 * Plays the device's part for the app under Robolectric. It keeps its own back stack of activity
 * controllers and creates and starts services from the intents the app sends. It pushes activities
 * the app starts and pops finished ones, delivering results to the activity below. run alternates
 * the main looper with serve until nothing changes for 1.5 s, advancing the device clock. launch
 * resets the app's static fields, then writes the server URL and creator id. The find, tap,
 * register and createAccount helpers act on the visible screen as a user would; texts and shoot
 * report it.
 */
package com.quanetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.model.ProfXmlListModel;
import com.quanetix.android.utility.FunctionCallInterceptor;
import com.quanetix.android.utility.PropsLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: it starts the activities and services the app asks for and
 * hands results back, as the device does. Used by AppStart and the tests.
 */
@SuppressWarnings("unchecked")
public class Host {
	/**
	 * Top of the stack is the head: push, peek and pop all work there, and top() reads it.
	 */
	private final Deque<ActivityController<? extends Activity>> stack =
			new ArrayDeque<ActivityController<? extends Activity>>();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, as both ServiceInfo.name and intents' component class names give it;
	 * prepare replaces an entry.
	 */
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Controllers already created, so a later start of the same service runs only startCommand.
	 */
	private final Set<ServiceController<?>> created = new HashSet<ServiceController<?>>();
	/** the activities started for a result, which goes back to the one below when they finish */
	private final Set<Activity> forResult = new HashSet<Activity>();

	/** The app's static fields as a new process has them, taken before the first launch. */
	private static Map<Field, Object> freshStatics;

	/**
	 * A new install runs in a new process, but Robolectric keeps the app's classes between tests:
	 * their static fields (singletons over the last install's files, flags) start over here.
	 */
	private static void newProcess() throws Exception {
		// Captured once per JVM; every call, the first included, then restores.
		if (freshStatics == null) {
			freshStatics = new HashMap<Field, Object>();
			String main = "com/quanetix/android/MainActivity.class";
			// The class folder is MainActivity's class file path minus its relative path, e.g.
			// /x/target/classes/com/quanetix/android/MainActivity.class gives /x/target/classes.
			String path = new File(MainActivity.class.getClassLoader().getResource(main).toURI()).getPath();
			File root = new File(path.substring(0, path.length() - main.length()));
			collectStatics(root, root.getPath().length() + 1);
		}
		for (Map.Entry<Field, Object> e : freshStatics.entrySet()) {
			Object value = e.getValue();
			// Collections and maps are refilled in place, so the field keeps its instance and
			// every holder of it sees the captured contents.
			if (value instanceof Collection) {
				Collection<Object> c = (Collection<Object>) e.getKey().get(null);
				c.clear();
				c.addAll((Collection<?>) value);
			} else if (value instanceof Map) {
				Map<Object, Object> m = (Map<Object, Object>) e.getKey().get(null);
				m.clear();
				m.putAll((Map<?, ?>) value);
			} else {
				// Other values go back as captured. A field that was null at capture becomes null
				// again, so a singleton behind it is built anew.
				e.getKey().set(null, value);
			}
		}
	}

	private static void collectStatics(File dir, int rootLength) throws Exception {
		for (File f : dir.listFiles()) {
			// rootLength includes the separator, so path is relative, e.g.
			// "com/quanetix/android/Host.class".
			String path = f.getPath().substring(rootLength);
			if (f.isDirectory()) {
				collectStatics(f, rootLength);
			} else if (path.startsWith("com/quanetix/android/") && path.endsWith(".class")) {
				// Class.forName initializes the class, so its static initializers run before the
				// values are read.
				Class<?> cls = Class.forName(path.replace('/', '.').replace(".class", ""));
				for (Field field : cls.getDeclaredFields()) {
					// Only non-final statics: final ones can't be set through Field.set.
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						Object value = field.get(null);
						if (value instanceof Collection) {
							// A copy, since the live collection changes as the app runs.
							value = new ArrayList<Object>((Collection<?>) value);
						} else if (value instanceof Map) {
							value = new HashMap<Object, Object>((Map<?, ?>) value);
						}
						freshStatics.put(field, value);
					}
				}
			}
		}
	}

	/** A new install pointed at the server, launched from the launcher and run until idle. */
	public static Host launch(StubServer server) throws Exception {
		return launch(server, null);
	}

	/** The same, as the product of this creator id when given (stored as its creator_id setting; medl: the literature-only one). */
	public static Host launch(StubServer server, String creatorId) throws Exception {
		// Statics are reset first, so the properties below are loaded from the captured state and
		// not from an earlier test's.
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		PropsLoader props = PropsLoader.getProperties(app);
		props.setBaseUrl(app, server.getBaseUrl());
		if (creatorId != null) {
			props.setCreatorId(creatorId);
		}
		// Saved before the start, so the app reads the server URL and creator id when it starts.
		props.save(app);
		// the device's id (Robolectric sets none; the licence check needs one)
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1f0c2e9b7d4e31");
		// the device's free storage (Robolectric reports none unless told)
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1 << 20, 1 << 19, 1 << 19);
		// The launcher's intent: ACTION_MAIN, the launcher category and an explicit class. run
		// then lets the app settle for up to 20 s.
		Host host = new Host();
		host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class));
		host.run(20000);
		return host;
	}

	/** A new install registered (the preview page's Sign in, then the form) and synced, on its home screen. */
	public static Host registered(StubServer server) throws Exception {
		Host host = launch(server);
		// Ends after up to two minutes, or once the app has been quiet for 1.5 s.
		host.tap("Sign in");
		host.register("Ann Lee", "ann.lee@example.org", "Physician");
		host.run(120000);
		return host;
	}

	private Host() throws Exception {
		// the app's services, ready to be bound as on a device
		for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			// Every service in the manifest is prepared up front, so any bindService for it gets a
			// binder.
			prepare(si.name);
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> prepare(String name) throws ClassNotFoundException {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
		// buildService makes the service object; create, which calls onCreate, waits for the first
		// start in serve.
		ServiceController<? extends Service> sc = Robolectric.buildService(cls);
		ComponentName cn = new ComponentName(app, cls);
		Intent bind = new Intent().setComponent(cn);
		// onBind is called once here, and Robolectric answers every bindService for this component
		// with the binder it returned.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, sc.get().onBind(bind));
		services.put(name, sc);
		return sc;
	}

	public Activity top() {
		// Null until the first start.
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Starts an activity as the device does for the intent; the one below stops. */
	public Activity start(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> below = stack.peek();
		if (below != null) {
			// The device's order: the one below pauses, the new one is set up (created through
			// resumed), then the one below stops.
			below.pause();
		}
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		if (below != null) {
			below.stop();
		}
		return top();
	}

	/** Starts what the app asked for; true if anything changed. */
	private boolean serve() throws Exception {
		boolean changed = false;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> sc = services.get(started.getComponent().getClassName());
			// A service that stopped itself gets a new controller, so the next start creates a new
			// instance.
			if (shadowOf(sc.get()).isStoppedBySelf()) {
				sc = prepare(started.getComponent().getClassName());
			}
			// add is false for a controller already created, so create runs once per controller.
			if (created.add(sc)) {
				sc.create();
			}
			// Every start uses flags 0 and start id 1.
			sc.withIntent(started).startCommand(0, 1);
			changed = true;
		}
		Activity top = top();
		if (top != null) {
			ShadowActivity sa = shadowOf(top);
			// what the app started, in its order (Robolectric hands the last one first)
			Deque<ShadowActivity.IntentForResult> next = new ArrayDeque<ShadowActivity.IntentForResult>();
			// Pushing each one reverses Robolectric's last-first order, so iteration starts with
			// the first started.
			for (ShadowActivity.IntentForResult f; (f = sa.getNextStartedActivityForResult()) != null; ) {
				next.push(f);
			}
			boolean startedAny = false;
			for (ShadowActivity.IntentForResult f : next) {
				// Intents without a component, i.e. implicit ones, start nothing here.
				if (f.intent.getComponent() != null) {
					Activity a = start(f.intent);
					// startActivity records request code -1, so only startActivityForResult's
					// non-negative codes get a result back.
					if (f.requestCode >= 0) {
						forResult.add(a);
					}
					startedAny = changed = true;
				}
			}
			// A finish is handled only in a pass that started nothing; a new top is checked in the
			// next pass.
			if (!startedAny && top.isFinishing()) {
				// the finished one goes, the one below comes back (with the result it asked for)
				ActivityController<? extends Activity> finished = stack.pop();
				finished.pause();
				ActivityController<? extends Activity> below = stack.peek();
				// Finishing activities below are destroyed without coming back. With a stack A, B
				// (finishing), C (finishing), C is popped, B destroyed and A restarted.
				while (below != null && below.get().isFinishing()) {
					stack.pop().stop().destroy();
					below = stack.peek();
				}
				if (below != null) {
					below.restart();
					// The result goes back only if top was started for one. It carries top's
					// intent, and the code and data from top's setResult.
					if (forResult.remove(top)) {
						shadowOf(below.get()).receiveResult(top.getIntent(), sa.getResultCode(), sa.getResultIntent());
					}
					below.resume();
				}
				// The finished activity stops and is destroyed only after the one below has
				// resumed, as on a device.
				finished.stop().destroy();
				changed = true;
			}
		}
		return changed;
	}

	/** Lets the app run until nothing happens for 1.5 s, or for at most the given time. */
	public void run(long maxMillis) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Both limits use wall-clock time: maxMillis overall, and 1.5 s without change ends the
		// loop early.
		long end = System.currentTimeMillis() + maxMillis;
		long quietSince = System.currentTimeMillis();
		long last = quietSince;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			// the device's clock runs on (here twice as fast), so what the app posts for later comes due
			long now = System.currentTimeMillis();
			// Example: 50 ms of real time between passes moves the device clock 100 ms, so a
			// postDelayed of 1 s comes due after about 0.5 s.
			ShadowSystemClock.advanceBy(Duration.ofMillis(2 * (now - last)));
			last = now;
			boolean changed = serve();
			while (!looper.isIdle()) {
				looper.runOneTask();
				// serve runs after every task, since any task may start or finish an activity or a
				// service.
				changed |= serve();
			}
			if (changed) {
				quietSince = System.currentTimeMillis();
			}
			// Real time passes, so other threads of the app get to work between passes.
			Thread.sleep(50);
		}
	}

	/**
	 * The dialog showing on top, or null; a dialog goes away with its finished activity, as on a
	 * device.
	 */
	public static Dialog dialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Latest shown first.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			android.content.Context c = d.getContext();
			// Context wrappers, e.g. a themed one, are unwrapped down to the Activity. A dialog
			// whose context holds no activity is judged by isShowing alone.
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
				c = ((android.content.ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isFinishing())) {
				return d;
			}
		}
		return null;
	}

	/** The window a user sees on top: the showing dialog's, or the top activity's. */
	public View screen() {
		Dialog d = dialog();
		// With no dialog showing, an activity must be on the stack.
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** Types into the registration form and taps Register, as a user does. */
	public void register(String name, String email, String profession) {
		View form = screen();
		// Split at the first space: "Ann Lee" gives Ann and Lee, "Ann Mary Lee" gives Ann and Mary
		// Lee, and "Ann" gives Ann and an empty last name.
		String[] parts = name.split(" ", 2);
		((TextView) form.findViewById(R.id.first_name_et)).setText(parts[0]);
		((TextView) form.findViewById(R.id.last_name_et)).setText(parts.length > 1 ? parts[1] : "");
		((TextView) form.findViewById(R.id.email_et)).setText(email);
		Spinner sp = form.findViewById(R.id.profession_sp);
		// Matched on each item's text. A null or unknown profession leaves the selection as it
		// was; if several items match, the last one wins.
		for (int i = 0; profession != null && i < sp.getCount(); i++) {
			if (profession.equals(((ProfXmlListModel.SingleXMLTag) sp.getItemAtPosition(i)).getText())) {
				sp.setSelection(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle(); // the form checks a new selection on the next layout
		View register = form.findViewById(R.id.register_b);
		if (register.isEnabled()) { // a user can't tap it otherwise (performClick would)
			register.performClick();
		}
	}

	/**
	 * Creates an account on the server's account page (the literature app's sign-in), as a user
	 * does. Robolectric's WebView loads no page: the host sends the page's form and hands the
	 * reply's text to the page's script bridge.
	 */
	public void createAccount(String name, String email, String password) throws Exception {
		tap("Create account");
		WebView wv = find(screen(), WebView.class);
		String[] parts = name.split(" ", 2);
		// The form's fields as a URL-encoded query on the last loaded URL, e.g. "Ann Lee" gives
		// fn=Ann&ln=Lee, with pid empty.
		String url = shadowOf(wv).getLastLoadedUrl() + "?pid=&fn=" + URLEncoder.encode(parts[0], "UTF-8") + "&ln="
				+ URLEncoder.encode(parts.length > 1 ? parts[1] : "", "UTF-8") + "&em=" + URLEncoder.encode(email, "UTF-8")
				+ "&pw=" + URLEncoder.encode(password, "UTF-8");
		// As after a real load, this sets the interceptor's action URL to the part before "?".
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		((FunctionCallInterceptor) shadowOf(wv).getJavascriptInterface("Android")).processHTML(fetched(url));
	}

	/** The text of a page the server sends. */
	public static String fetched(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The delimiter \A (start of input) makes the whole body one token. An empty body
			// makes next() throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** The texts a user sees on the screen, one per line. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		collectTexts(screen(), sb);
		return sb.toString();
	}

	private static void collectTexts(View v, StringBuilder sb) {
		// A view that isn't visible hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectTexts(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * The first view at or under v, shown as far as v is (v itself may be hidden, e.g. a closed
	 * drawer), whose text, trimmed, is what (a String), or of class what.
	 */
	public static <T extends View> T find(View v, Object what) {
		// A Class matches by isInstance. A String must equal the trimmed text exactly, case
		// included, e.g. " Sign in " matches "Sign in".
		if (what instanceof Class ? ((Class<?>) what).isInstance(v)
				: v instanceof TextView && what.equals(((TextView) v).getText().toString().trim())) {
			return (T) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View child = ((ViewGroup) v).getChildAt(i);
			// Depth first, children in order: the first visible match wins.
			T f = child.getVisibility() == View.VISIBLE ? find(child, what) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The shown view on the screen whose text is text. */
	public View find(String text) {
		return find(screen(), text);
	}

	/** The view showing text in a row of a shown list under v, out of sight: the list scrolled to it. */
	private static View scrolledTo(View v, String text) {
		// isShown requires the list and all its ancestors to be visible.
		if (v instanceof ListView && v.isShown()) {
			ListView list = (ListView) v;
			for (int i = 0; i < list.getCount(); i++) {
				// Each row is built fresh from the adapter (no convertView), so rows out of sight
				// can be checked too.
				if (find(list.getAdapter().getView(i, null, list), text) != null) {
					// Selecting the row, idling the looper and laying out the list puts the row
					// among the list's children, so find returns the view on screen.
					list.setSelection(i);
					shadowOf(Looper.getMainLooper()).idle();
					list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
					return find(list, text);
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = scrolledTo(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the views showing the texts in turn (a list's row out of sight scrolled to first), letting the app run after each. */
	public void tap(String... texts) throws Exception {
		for (String text : texts) {
			View v = find(text);
			// Visible views first, then lists scrolled. If neither finds the text, an
			// AssertionError lists the screen's texts.
			if (v == null && (v = scrolledTo(screen(), text)) == null) {
				throw new AssertionError(text + " not on screen:\n" + texts());
			}
			tap(v);
			run(20000);
		}
	}

	/** A finger's tap on v: on its list row (touched first, as a finger does) or on its nearest clickable view. */
	public static void tap(View v) {
		// Climbs to the nearest ancestor that is a row of a list or recycler, or has a click
		// listener.
		while (!(v.getParent() instanceof AdapterView) && !(v.getParent() instanceof RecyclerView) && !v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			// DOWN then CANCEL at the row's top-left plus one pixel gives the list the touch a
			// finger starts; the click itself comes from performItemClick.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, v.getLeft() + 1, v.getTop() + 1, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, v.getLeft() + 1, v.getTop() + 1, 0));
			int pos = list.getPositionForView(v);
			// Position from the view and id from the adapter, as the list reports them for a real
			// tap.
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		} else {
			// RecyclerView rows and views with a listener get performClick.
			v.performClick();
		}
	}

	/** Clicks the view of this id on the screen and lets the app run. */
	public void click(int id) throws Exception {
		// Looked up in the showing dialog when there is one, else in the top activity.
		screen().findViewById(id).performClick();
		run(5000);
	}

	/** The back button, as the top activity's onBackPressed takes it. */
	public void back() throws Exception {
		// Only the activity's own back handling runs; run then lets any finish take effect.
		top().onBackPressed();
		run(5000);
	}

	/** The back key pressed down, as the activities that step back inside themselves take it. */
	public void backKey() throws Exception {
		// Only the key-down event is sent, no key-up.
		top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(5000);
	}

	/** Selects the top activity's menu item of this id (android.R.id.home: the toolbar's home button). */
	public void menu(int id) throws Exception {
		Activity top = top();
		// The toolbar's home button is not in the options menu, so it gets a RoboMenuItem with
		// that id; other ids come from the options menu.
		MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : shadowOf(top).getOptionsMenu().findItem(id);
		top.onOptionsItemSelected(item);
		run(5000);
	}

	/** A tap on a link of the page: the url handed to the app's WebViewClient. */
	public void link(WebView wv, String url) throws Exception {
		// The client's return value is not used.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		run(10000);
	}

	/** The page's script calling alert(message), handed to the app's WebChromeClient. */
	public void alert(WebView wv, String message) throws Exception {
		// The JsResult's listener does nothing, so the app's confirm or cancel has no further
		// effect.
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", message, new JsResult(r -> { }));
		run(5000);
	}

	/** Draws the top activity, and the showing dialog over it, into a PNG. */
	public void shoot(File png) throws Exception {
		View activity = top().getWindow().getDecorView();
		// At least 1 by 1 pixel, since createBitmap rejects a zero size, e.g. before the first
		// layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, activity.getWidth()), Math.max(1, activity.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		activity.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			// The dialog is drawn centred, e.g. an 800 px dialog on a 1080 px activity is moved
			// 140 px right.
			canvas.translate((activity.getWidth() - dv.getWidth()) / 2f, (activity.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality value makes no difference.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
