/*
 * Shows a book's verse index and, for one verse, the lessons for its codes, switching between
 * screens inside one activity by rebuilding the whole content tree. The book and Quran data come
 * from a cached peek or from a background load, after which index() or detail() builds the screen.
 * Each of those starts with shell(), which saves the state of the outgoing reader view, destroys
 * it and installs a fresh root and toolbar. Screen state lives in fields that onSaveInstanceState
 * writes and onCreate reads back. Codes that billing does not allow show an offer panel instead of
 * their text.
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookIndexActivity extends Activity {
	private CompleteBook book;
	private QuranData quran;
	private LinearLayout root;
	private TextView headerTitle;
	/**
	 * Key of the open verse in "chapter:verse" form; null means the index is on screen, and every
	 * rebuild branches on that.
	 */
	private String verse;
	/**
	 * Either "code-N", which narrows the detail to code N, or empty for all of the verse's codes.
	 */
	private String detailAnchor = "";
	/**
	 * Zero lists every chapter; otherwise a 1-based chapter number, read as
	 * quran.chapters.get(chapter - 1).
	 */
	private int chapter;
	private boolean dark;
	/**
	 * Set first in onDestroy so that UI callbacks posted earlier do nothing once the activity is
	 * gone.
	 */
	private boolean destroyed;
	/**
	 * True renders lessons as HTML in a BookTextView; false shows them in an OriginalCodeView.
	 */
	private boolean selectableText = true;
	/**
	 * True only when the detail was opened from the list, so back returns to the index instead of
	 * finishing.
	 */
	private boolean detailFromList;
	private Bundle sourceState;
	private Bundle listState;
	private Bundle detailPosition;
	private OriginalCodeView sourceView;
	private BookTextView web;
	private SectionTutorial tutorial;
	private ListView indexList;
	// Loads the book and Quran data off the main thread.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public void setContentView(View view) {
		// Every screen that shell() installs passes through here, so each root is wrapped in the
		// app navigation.
		super.setContentView(AppNavigation.wrap(this, view, dark));
	}

	private int dp(int value) {
		return UiStyle.dp(this, value);
	}

	/**
	 * Builds the styled, clickable label used for placeholders, verse buttons, code chips and
	 * action buttons.
	 */
	private TextView button(String text, Runnable action) {
		TextView button = new TextView(this);
		button.setTypeface(UiStyle.uiFont(this, true));
		button.setText(text);
		button.setTextSize(16);
		button.setTextColor(dark ? 0xffc9e7dd : 0xff124c3f);
		button.setGravity(Gravity.CENTER);
		button.setMinHeight(dp(48));
		button.setPadding(dp(12), dp(8), dp(12), dp(8));
		button.setBackground(BookDesign.button(this, false, dark));
		button.setOnClickListener(__ -> action.run());
		UiMotion.touch(button);
		return button;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		tutorial = new SectionTutorial(this);
		// A recreated activity restores the screen state that onSaveInstanceState stored under the
		// same keys.
		if (saved != null) {
			selectableText = saved.getBoolean("selectableText", true);
			sourceState = saved.getBundle("sourceState");
			listState = saved.getBundle("listState");
			detailFromList = saved.getBoolean("detailFromList");
			detailPosition = saved.getBundle("detailPosition");
		}
		dark = getSharedPreferences("MainActivity", MODE_PRIVATE).getBoolean("dark", false);
		verse = saved == null ? getIntent().getStringExtra("verse") : saved.getString("verse");
		chapter = saved == null ? getIntent().getIntExtra("chapter", 0) : saved.getInt("chapter", 0);
		// getStringExtra can return null, so the next line turns that into an empty string before
		// any startsWith call.
		detailAnchor = saved == null ? getIntent().getStringExtra("codeAnchor") : saved.getString("codeAnchor", "");
		if (detailAnchor == null) detailAnchor = "";
		// If both data sets are already loaded, the screen is built at once and no background load
		// is started.
		book = CompleteBook.peek();
		quran = QuranData.peek();
		if (book != null && quran != null) {
			if (verse != null) detail(verse, detailAnchor);
			else index();
			return;
		}
		shell();
		root.addView(button("در حال آماده‌سازی فهرست کتاب…", () -> {}));
		// Loads both data sets on the worker thread, then hands them to the UI thread, which
		// builds the same screen that the cached path would.
		worker.execute(() -> {
			try {
				CompleteBook loadedBook = CompleteBook.get(this);
				QuranData loadedQuran = QuranData.get(this);
				runOnUiThread(() -> {
					if (destroyed) return;
					book = loadedBook; quran = loadedQuran;
					if (verse != null) detail(verse, detailAnchor);
					else index();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (destroyed) return;
					shell();
					root.addView(button("فهرست کتاب باز نشد؛ بازگشت", this::finish));
				});
			}
		});
	}

	/**
	 * Saves the source view's state and the text view's position into fields before destroying
	 * them, so that the next detail() can restore them.
	 */
	private void shell() {
		if (sourceView != null) {
			sourceState = sourceView.captureState();
			sourceView.close();
			sourceView = null;
		}
		if (web != null) {
			detailPosition = web.capturePosition();
			web.destroy();
			web = null;
		}
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		root.setBackgroundColor(dark ? 0xff10241f : 0xfff7f6f0);
		setContentView(root);
		LinearLayout bar = UiStyle.toolbar(this, "رمز آیه", dark, this::goBack);
		// Takes child 1 of the toolbar as the title view, which later code retitles for each
		// screen.
		headerTitle = (TextView) bar.getChildAt(1);
		root.addView(bar);
	}

	private void goBack() {
		// A detail reached from the list goes back to a fresh index with its detail state cleared;
		// one launched directly with a verse finishes the activity.
		if (verse != null && detailFromList && book != null && quran != null) {
			verse = null;
			detailAnchor = "";
			selectableText = true;
			sourceState = null;
			detailFromList = false;
			detailPosition = null;
			// Removes the intent extras as well, so the intent no longer names a verse.
			getIntent().removeExtra("verse");
			getIntent().removeExtra("codeAnchor");
			index();
			return;
		}
		finish();
	}

	private void index() {
		shell();
		headerTitle.setText(chapter == 0 ? "فهرست رمز آیه" : quran.chapters.get(chapter - 1).name);
		// The "popular" extra replaces the filterable list with a single HTML page from the book.
		if (getIntent().getBooleanExtra("popular", false)) {
			headerTitle.setText("رمزهای پُرکاربرد");
			web = new BookTextView(this, dark, null);
			root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
			web.showLessons(book.popularHtml(), 1f);
			showTutorial(SectionTutorial.Topic.POPULAR);
			return;
		}
		EditText filter = new EditText(this);
		filter.setHint("نام سوره، شمارهٔ آیه یا رمز");
		UiStyle.input(filter, dark);
		root.addView(filter);
		ListView list = new ListView(this);
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		ArrayList<String> rows = new ArrayList<>();
		// Rows hold "chapter:verse" keys in the order forChapter returns them. A chapter heading
		// is drawn whenever a row's chapter differs from the previous row's, so rows "2:5", "2:7",
		// "3:1" get headings above positions 0 and 2.
		BaseAdapter adapter = new BaseAdapter() {
			public int getCount() { return rows.size(); }
			public Object getItem(int position) { return rows.get(position); }
			public long getItemId(int position) { return position; }
			public View getView(int position, View old, ViewGroup parent) {
				String key = rows.get(position);
				String[] parts = key.split(":");
				LinearLayout block = new LinearLayout(BookIndexActivity.this);
				block.setOrientation(LinearLayout.VERTICAL);
				block.setPadding(dp(8), 0, dp(8), 0);
				if (position == 0 || !rows.get(position - 1).split(":")[0].equals(parts[0])) {
					TextView section = new TextView(BookIndexActivity.this);
					section.setText(quran.chapters.get(Integer.parseInt(parts[0]) - 1).name);
					section.setTextColor(dark ? 0xffe8dab4 : 0xff124c3f);
					section.setTextSize(17);
					section.setPadding(dp(8), dp(12), dp(8), dp(6));
					block.addView(section);
				}
				LinearLayout row = new LinearLayout(BookIndexActivity.this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
				// The verse button opens all of the verse's codes, because its anchor is empty.
				TextView ayah = button("آیهٔ " + CompleteBook.number(Integer.parseInt(parts[1])),
						() -> detail(key));
				ayah.setTextColor(dark ? 0xffe8dab4 : 0xff174e42);
				row.addView(ayah, new LinearLayout.LayoutParams(dp(88), -2));
				LinearLayout chips = new LinearLayout(BookIndexActivity.this);
				chips.setOrientation(LinearLayout.VERTICAL);
				ArrayList<Integer> codes = book.forVerse(key);
				// Lays code chips out three to a row: seven codes give rows of 3, 3 and 1, and the
				// lone chip's weight of 1 stretches it across its row.
				for (int first = 0; first < codes.size(); first += 3) {
					LinearLayout chipRow = new LinearLayout(BookIndexActivity.this);
					chipRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
					for (int item = first; item < Math.min(first + 3, codes.size()); item++) {
						int printed = codes.get(item);
						TextView chip = button("رمز " + CompleteBook.number(printed),
								() -> detail(key, "code-" + printed));
						chip.setTextSize(14);
						chip.setPadding(dp(4), dp(4), dp(4), dp(4));
						chip.setTextColor(dark ? 0xffffb4a5 : 0xffa52c32);
						chipRow.addView(chip, new LinearLayout.LayoutParams(0, -2, 1));
					}
					chips.addView(chipRow);
				}
				row.addView(chips, new LinearLayout.LayoutParams(0, -2, 1));
				block.addView(row);
				return block;
			}
		};
		TextView empty = button("در فهرست کتاب نتیجه‌ای برای این جست‌وجو ثبت نشده است", () -> {});
		root.addView(empty);
		indexList = list;
		list.setAdapter(adapter);
		// Rebuilds rows from scratch on every edit, keeping items in the chosen chapter (or any
		// chapter when it is 0) that book.matches accepts; the empty label shows only when nothing
		// is left.
		Runnable refresh = () -> {
			rows.clear();
			for (String item : book.forChapter(chapter)) {
				int rowChapter = Integer.parseInt(item.split(":")[0]);
				if ((chapter == 0 || chapter == rowChapter) && book.matches(item, filter.getText().toString())) rows.add(item);
			}
			adapter.notifyDataSetChanged();
			empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
		};
		refresh.run();
		filter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
			public void onTextChanged(CharSequence s, int i, int b, int c) { refresh.run(); }
			public void afterTextChanged(Editable s) {}
		});
		// Restores the list state that detail() captured when the user left the index.
		ScreenViews.restore(root, listState);
		showTutorial(SectionTutorial.Topic.BOOK_INDEX);
	}

	private void detail(String key) {
		detail(key, "");
	}

	private void detail(String key, String anchor) {
		// Entering the detail from the index saves the list state and starts the detail fresh;
		// moving between details keeps that state.
		if (verse == null && indexList != null) {
			listState = ScreenViews.capture(root);
			detailFromList = true;
			detailPosition = null;
			sourceState = null;
		}
		verse = key;
		detailAnchor = anchor;
		// shell() runs after verse is set, so the outgoing view's state is captured before it is
		// replaced.
		shell();
		String[] parts = key.split(":");
		int verseChapter = Integer.parseInt(parts[0]);
		int number = Integer.parseInt(parts[1]);
		headerTitle.setText(quran.chapters.get(verseChapter - 1).name + " · آیهٔ "
				+ CompleteBook.number(number));
		ArrayList<Integer> codes = selectedCodes(key, anchor);
		boolean locked = false;
		// A single disallowed code locks the whole screen, even when the verse's other codes are
		// allowed.
		for (int code : codes) if (!BookBilling.allowedCode(this, code)) locked = true;
		if (locked) {
			root.addView(BookOffer.locked(this, dark), new LinearLayout.LayoutParams(-1, 0, 1));
			LinearLayout actions = detailActions();
			// Previous/next buttons appear on a locked screen only in image mode, starting from
			// the first code.
			if (!selectableText && !codes.isEmpty()) lockedCodeNavigation(actions, codes.get(0));
			mushafLink(actions, key);
			return;
		}
		if (!selectableText) {
			try {
				// The source view asks these callbacks whether a neighboring code exists and opens
				// it through openAdjacentCode.
				sourceView = new OriginalCodeView(this, codes, dark, sourceState, new OriginalCodeView.Edge() {
					@Override public boolean available(int printed, int direction) {
						return adjacentCode(printed, direction) != null;
					}
					@Override public void open(int printed, int direction) {
						openAdjacentCode(printed, direction);
					}
				});
				root.addView(sourceView, new LinearLayout.LayoutParams(-1, 0, 1));
			} catch (Exception error) {
				TextView failed = new TextView(this);
				failed.setText("نمای اصلی کتاب باز نشد");
				failed.setGravity(Gravity.CENTER);
				failed.setTextColor(dark ? 0xffedf3ee : 0xff182b25);
				root.addView(failed, new LinearLayout.LayoutParams(-1, 0, 1));
			}
			addDetailActions(key, anchor);
			return;
		}
		web = new BookTextView(this, dark, null);
		// Restores the position saved by shell() or onSaveInstanceState; it is null after any move
		// to another verse or code.
		web.restorePosition(detailPosition);
		root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
		StringBuilder body = new StringBuilder();
		for (int code : new ArrayList<>(codes)) {
			// Each section's heading shows the lesson's printedId when the lesson has one,
			// otherwise the raw code.
			JSONObject lesson = book.lessons.get(code);
			body.append("<section class='code' id='code-").append(code).append("'><h2>رمز ")
					.append(CompleteBook.number(lesson == null ? code : lesson.optInt("printedId", code)))
					.append("</h2>");
			try {
				body.append(book.lessonHtml(code));
			} catch (IOException error) {
				body.append("<p>بارگذاری متن ممکن نشد؛ نمای اصلی کتاب را باز کنید.</p>");
			}
			body.append("</section>");
		}
		web.showLessons(body.toString(), 1f);
		addDetailActions(key, anchor);
		showTutorial(SectionTutorial.Topic.CODE);
	}

	private void showTutorial(SectionTutorial.Topic topic) {
		View owner = root;
		// Posted so it runs after layout; it is skipped if root was replaced in the meantime or
		// the activity was destroyed.
		owner.post(() -> {
			if (root == owner && !destroyed) tutorial.show(topic, dark);
		});
	}

	/**
	 * Starts from the verse's code list. If the anchor is "code-N" and N is either in that list or
	 * lists this verse among its lesson's verses, the result becomes just N. For example,
	 * "code-12" on a verse with codes [10, 12] gives [12]. A non-numeric suffix leaves the list
	 * unchanged.
	 */
	private ArrayList<Integer> selectedCodes(String key, String anchor) {
		ArrayList<Integer> codes = book.forVerse(key);
		if (anchor.startsWith("code-")) {
			try {
				int selected = Integer.parseInt(anchor.substring(5));
				JSONObject lesson = book.lessons.get(selected);
				boolean isRelated = codes.contains(selected);
				if (lesson != null) {
					JSONArray verses = lesson.optJSONArray("verses");
					if (verses != null) {
						for (int index = 0; index < verses.length(); index++) {
							if (key.equals(verses.optString(index))) isRelated = true;
						}
					}
				}
				if (isRelated) { codes.clear(); codes.add(selected); }
			} catch (NumberFormatException ignored) {}
		}
		return codes;
	}

	private Integer adjacentCode(int printed, int direction) {
		// Sorts all lesson codes and returns the nearest strictly lower or higher one, or null at
		// either end. With codes {3, 5, 9}, 5 gives 3 backward and 9 forward, and 9 forward gives
		// null.
		TreeSet<Integer> codes = new TreeSet<>(book.lessons.keySet());
		return direction < 0 ? codes.lower(printed) : codes.higher(printed);
	}

	private void openAdjacentCode(int printed, int direction) {
		Integer target = adjacentCode(printed, direction);
		if (target == null) return;
		// Picks the verse for the target code: the current verse if it holds the code, else the
		// first verse in book.verses that does, else the first verse listed in the lesson itself.
		String targetVerse = book.forVerse(verse).contains(target) ? verse : null;
		if (targetVerse == null) {
			for (Map.Entry<String, ArrayList<Integer>> fallback : book.verses.entrySet()) {
				if (fallback.getValue().contains(target)) { targetVerse = fallback.getKey(); break; }
			}
		}
		if (targetVerse == null) {
			JSONArray lessonVerses = book.lessons.get(target).optJSONArray("verses");
			if (lessonVerses != null && lessonVerses.length() > 0) targetVerse = lessonVerses.optString(0);
		}
		// Stops when no verse was found or the key is not in digits:digits form, since detail()
		// parses both parts as integers.
		if (targetVerse == null || !targetVerse.matches("[0-9]+:[0-9]+")) return;
		float scale = 1f;
		if (sourceView != null) {
			// Carries the current zoom over to the next source view.
			scale = sourceView.captureState().getFloat("zoom", 1f);
			sourceView.close();
			sourceView = null;
		}
		sourceState = new Bundle();
		// Moving backward stores Integer.MAX_VALUE under "selected" and moving forward stores 0;
		// the new OriginalCodeView receives this state.
		sourceState.putInt("selected", direction < 0 ? Integer.MAX_VALUE : 0);
		sourceState.putFloat("zoom", scale);
		detailPosition = null;
		// verse is already set at this point, so detail() keeps the saved list state and the
		// back-to-list flag.
		detail(targetVerse, "code-" + target);
	}

	private LinearLayout detailActions() {
		LinearLayout actions = new LinearLayout(this);
		actions.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		actions.setBaselineAligned(false);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		actions.setPadding(dp(10), dp(6), dp(10), dp(8));
		root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
		return actions;
	}

	private TextView detailAction(LinearLayout actions, String label, Runnable click) {
		return detailAction(actions, label, click, 1);
	}

	private TextView detailAction(LinearLayout actions, String label, Runnable click, int weight) {
		TextView action = button(label, click);
		action.setTextSize(14);
		action.setTextColor(dark ? 0xffe6efe9 : 0xff173e33);
		action.setMinHeight(dp(48));
		// Single-character labels get narrower side padding than longer ones.
		action.setPadding(dp(label.length() == 1 ? 4 : 14), dp(10),
				dp(label.length() == 1 ? 4 : 14), dp(10));
		action.setFocusable(true);
		action.setBackground(new RippleDrawable(ColorStateList.valueOf(0x281b7057),
				UiStyle.surface(this, dark ? 0xff1a3028 : 0xfff0f3eb,
						dark ? 0xff628273 : 0xffbdcabe, 9), null));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, weight);
		params.setMarginStart(dp(3));
		params.setMarginEnd(dp(3));
		actions.addView(action, params);
		return action;
	}

	private void addDetailActions(String key, String anchor) {
		LinearLayout actions = detailActions();
		// Image mode takes its navigation buttons from the source view and adds the text and
		// mushaf buttons at weight 2. Text mode gets one toggle that flips selectableText and
		// rebuilds the screen.
		if (sourceView != null) {
			sourceView.addNavigation((label, action) ->
					detailAction(actions, label, action, 1), sourceState);
			detailAction(actions, "متن رمز", () -> {
				selectableText = true;
				detail(key, anchor);
			}, 2);
			detailAction(actions, "مصحف", () -> openMushaf(key), 2)
					.setContentDescription("مصحف · همین آیه");
			return;
		}
		detailAction(actions, selectableText ? "تصویر رمز در کتاب" : "متن نوشتاری رمز", () -> {
			selectableText = !selectableText;
			detail(key, anchor);
		});
		mushafLink(actions, key);
	}

	private void lockedCodeNavigation(LinearLayout actions, int code) {
		for (int direction : new int[]{-1, 1}) {
			TextView move = detailAction(actions, direction < 0 ? "قبل" : "بعد",
					() -> openAdjacentCode(code, direction));
			// Disables and dims a direction that adjacentCode reports has no neighbor.
			move.setEnabled(adjacentCode(code, direction) != null);
			move.setAlpha(move.isEnabled() ? 1f : .35f);
		}
	}

	private void mushafLink(LinearLayout actions, String key) {
		detailAction(actions, "مصحف · همین آیه", () -> openMushaf(key));
	}

	private void openMushaf(String key) {
		// Passes the current chapter and anchor along, as well as the verse, to MainActivity.
		startActivity(new Intent(this, MainActivity.class)
				.putExtra("verseDestination", true).putExtra("bookVerse", key)
				.putExtra("bookChapter", chapter).putExtra("bookAnchor", detailAnchor));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuild the open verse view on return.
		if (book != null && quran != null && verse != null) detail(verse, detailAnchor);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (sourceView != null) sourceState = sourceView.captureState();
		state.putBundle("sourceState", sourceState);
		state.putBoolean("selectableText", selectableText);
		// Captures the list state only while the index is showing; otherwise the state saved on
		// leaving it is kept.
		if (verse == null && indexList != null) listState = ScreenViews.capture(root);
		if (web != null) detailPosition = web.capturePosition();
		state.putBundle("listState", listState);
		state.putBoolean("detailFromList", detailFromList);
		state.putBundle("detailPosition", detailPosition);
		state.putString("verse", verse);
		state.putInt("chapter", chapter);
		state.putString("codeAnchor", detailAnchor);
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		tutorial.dismiss();
		// Interrupts any load still running; its callbacks already return early because destroyed
		// is set.
		worker.shutdownNow();
		if (sourceView != null) sourceView.close();
		if (web != null) web.destroy();
		super.onDestroy();
	}
}
