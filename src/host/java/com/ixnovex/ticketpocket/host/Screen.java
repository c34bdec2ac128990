package com.ixnovex.ticketpocket.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user sees and waits for, under Robolectric: used by the start command and the tests. */
public final class Screen {
	private Screen() {
	}

	/**
	 * Lets the app's background work (its AsyncTasks, which run one after another) finish, and the
	 * main looper run what they hand on.
	 */
	public static void settle() {
		// Twice: what the main looper runs may start a task, whose result may start another.
		for (int round = 0; round < 2; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			long end = System.currentTimeMillis() + 30000;
			try {
				while (!done.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The dialog on top, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing()) ? dialog : null;
	}

	/** The shown texts of the dialog on top (its title first). */
	public static String dialogTexts() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, say) of the dialog on top. */
	public static void press(int which) {
		((AlertDialog) dialog()).getButton(which).performClick();
		settle();
	}

	/** Taps the row of the given item in a list, as a user does (a preference's row, say). */
	public static void tap(AbsListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == item) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				settle();
				return;
			}
		}
		throw new AssertionError("not in the list: " + item);
	}

	/** Taps the row of the preference with the given key in the shown lists of the activity. */
	public static void tap(Activity activity, String key) {
		AbsListView list = listWith(activity.getWindow().getDecorView(), key);
		if (list == null) {
			throw new AssertionError("no preference shown with the key " + key);
		}
		tap(list, preferenceIn(list, key));
	}

	private static Preference preferenceIn(AbsListView list, String key) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return (Preference) item;
			}
		}
		return null;
	}

	private static AbsListView listWith(View view, String key) {
		if (view instanceof AbsListView && view.isShown() && preferenceIn((AbsListView) view, key) != null) {
			return (AbsListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			AbsListView list = listWith(((ViewGroup) view).getChildAt(i), key);
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** The text of the latest toast, or null. */
	public static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// HoloEverywhere's toasts carry their text in their own view
		return (toast.getView() instanceof TextView) ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The texts that the screen shows: the activity's title, its views, and a dialog on top. */
	public static String describe(Activity activity) {
		CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
		StringBuilder out = new StringBuilder("Title: ").append(title).append('\n');
		texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("Dialog:\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		if (toast() != null) {
			out.append("Toast: ").append(toast()).append('\n');
		}
		return out.toString();
	}

	/** The first view of the given type under view (itself included), or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown texts under view, one a line, in layout order. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		texts(view, out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
