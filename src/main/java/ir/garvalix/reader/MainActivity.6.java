/*
 * Builds two screens of the reader activity and some shared helpers. The search screen filters
 * chapters on the UI thread and searches verses on one background thread. The library screen shows
 * a book feature, a visual guide, an optional purchase action and a contact box. Every screen adds
 * its views into the shared body container and sets subtitle. The search fields keep the query,
 * scope and mode, so a rebuilt search screen comes back as the user left it. Reading history goes
 * straight to prefs, while the bookmark set is written by save().
 */
package ir.garvalix.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
  /**
   * Main-thread handler, used both for the 220 ms search delay and for handing background results
   * back to the views.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * A single worker thread, so verse searches run one at a time in the order they were submitted.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();

  private QuranData data;

  private LinearLayout body;

  private TextView subtitle;

  private SharedPreferences prefs;

  private final HashSet<String> bookmarks = new HashSet<>();

  /**
   * page is the value that markRead records. tab is compared with 2 when search results arrive, so
   * results are dropped once another tab is showing.
   */
  private int page = 1, tab = 6;

  private int card, ink, muted;

  private boolean dark = false, destroyed = false;

  private boolean animated = true;

  /**
   * Goes up on every pass of the search runnable. Delayed and background steps capture the value
   * and quit if it has changed since.
   */
  private int searchGeneration = 0;

  private String searchQuery = "";

  private int searchMode, searchScope;
  /**
   * Saved view positions that are applied once, after the first batch of verse results, and then
   * cleared.
   */
  private Bundle pendingSearchViews;

  private interface NumberAction {
    void set(int value);
  }

  private void search() {
    subtitle.setText("جستجو در قرآن");
    LinearLayout wrap = column();
    pad(wrap, 18, 10);
    final EditText q = input("متن قرآن، ترجمه یا نشانی مانند ۲:۲۵۵ یا بقره ۲۵۵");
    wrap.addView(q);
    gap(wrap, 8);
    wrap.addView(text("جستجو در آیات قرآن و شش ترجمهٔ فارسی انجام می‌شود؛ متن کتاب در این بخش جستجو نمی‌شود.",
      13, muted));
    gap(wrap, 8);
    LinearLayout options = row();
    options.setTag("tutorial-search-filters");
    final Spinner scope = new Spinner(this), mode = new Spinner(this);
    String[] scopes = {"متن قرآن و ترجمه‌ها", "فقط متن عربی قرآن",
        "فقط ترجمه‌های قرآن"};
    String[] modes = {"همهٔ واژه‌ها", "عبارت دقیق", "حداقل یک واژه"};
    scope.setAdapter(searchOptions(scopes));
    mode.setAdapter(searchOptions(modes));
    scope.setContentDescription("محدودهٔ جستجو در قرآن");
    mode.setContentDescription("روش جستجو");
    scope.setSelection(searchScope);
    mode.setSelection(searchMode);
    weighted(options, scope);
    weighted(options, mode);
    wrap.addView(options);
    wrap.addView(text("اعراب و تفاوت ی/ي و ک/ك نادیده گرفته می‌شود. چند واژه را با فاصله بنویسید؛ برای بازهٔ آیات: ۲:۲۵۵-۲۵۷",
      12, muted));
    gap(wrap, 6);
    TextView header = text("فهرست سوره‌ها", 12, muted);
    wrap.addView(header);
    body.addView(wrap);
    final ListView list = list(body);
    // Starts as a copy of every chapter. The adapter lists chapters first and verses after them,
    // so every index test compares against chapters.size().
    final ArrayList<QuranData.Chapter> chapters = new ArrayList<>(data.chapters);
    final ArrayList<QuranData.Verse> verses = new ArrayList<>();
    final BaseAdapter adapter = new BaseAdapter() {
      public int getCount() {
        return chapters.size() + verses.size();
      }

      public Object getItem(int i) {
        return i < chapters.size() ? chapters.get(i) : verses.get(i - chapters.size());
      }

      public long getItemId(int i) {
        // Chapter ids are negated so they can't clash with verse ids; chapter 2 gives -2, while
        // verse id 2 gives 2.
        return i < chapters.size() ? -chapters.get(i).id : verses.get(i - chapters.size()).id;
      }

      public int getViewTypeCount() {
        return 2;
      }

      public int getItemViewType(int i) {
        return i < chapters.size() ? 0 : 1;
      }

      public View getView(int i, View old, ViewGroup parent) {
        // Verse rows are drawn by a new VerseAdapter on each call, given the index shifted past
        // the chapter rows and the current query.
        if (i >= chapters.size())
          return new VerseAdapter(verses, false, searchQuery).getView(i
              - chapters.size(), old, parent);
        QuranData.Chapter c = chapters.get(i);
        LinearLayout v = column();
        v.setBackground(BookDesign.panel(MainActivity.this, false, dark, 4));
        pad(v, 24, 22);
        v.addView(bold(num(c.id) + " · " + c.name, 17, ink));
        v.addView(text(num(c.count) + " آیه · صفحهٔ " + num(c.page)
                + " · برای نمایش آیات لمس کنید", 12, muted));
        return v;
      }
    };
    list.setAdapter(adapter);
    final Runnable run = () -> {
      String query = q.getText().toString().trim();
      searchQuery = query;
      searchScope = scope.getSelectedItemPosition();
      int modeValue = searchMode = mode.getSelectedItemPosition();
      int scopeValue = searchScope;
      final int generation = ++searchGeneration;
      // With an empty query, all chapters are kept. Otherwise a chapter is kept only if the key is
      // non-empty and either its normalized name contains the key or its id as text equals the
      // key. For example, a key of "2" keeps chapter 2.
      String key = QuranData.chapterKey(query);
      chapters.clear();
      verses.clear();
      for (QuranData.Chapter chapter : data.chapters) {
        if (!query.isEmpty()
            && (key.isEmpty() || (!QuranData.chapterKey(chapter.name)
                    .contains(key) && !Integer.toString(chapter.id)
                    .equals(key))))
          continue;
        chapters.add(chapter);
      }
      adapter.notifyDataSetChanged();
      header.setText(query.isEmpty() ? "۱۱۴ سوره · برای نمایش آیات لمس کنید"
              : "در حال جست‌وجو…");
      // An empty query leaves the verse list cleared and starts no background work.
      if (query.isEmpty()) return;
      // verse search is debounced and runs off the UI thread
      ui.postDelayed(() -> {
        // Each new pass raises the generation, so only the last input within 220 ms reaches the
        // worker thread.
        if (generation != searchGeneration || destroyed) return;
        work.execute(() -> {
          // Scope and mode were copied into locals, so the search uses the values that were
          // selected when it was scheduled.
          ArrayList<QuranData.Verse> found = data.search(query, scopeValue,
              modeValue);
          ui.post(() -> {
            // Checked again on the UI thread, because the screen may have been destroyed, the tab
            // changed, or a newer search started while this one ran.
            if (destroyed || generation != searchGeneration || tab != 2)
              return;
            verses.clear();
            verses.addAll(found);
            adapter.notifyDataSetChanged();
            Bundle pending = pendingSearchViews;
            if (pending != null) {
              pendingSearchViews = null;
              // Posted to the list so the positions are restored after it has laid out the new
              // rows.
              list.post(() -> ScreenViews.restorePositions(body, pending));
            }
            header.setText(chapters.isEmpty() && verses.isEmpty()
                    ? "آیه‌ای پیدا نشد؛ روش «حداقل یک واژه» یا عبارت کوتاه‌تری را امتحان کنید"
                    : num(chapters.size()) + " سوره · " + num(verses.size())
                        + " آیه");
          });
        });
      }, 220);
    };
    // The saved query is put back before watch is called with run, and run is then called once
    // directly at the end of setup.
    q.setText(searchQuery);
    watch(q, run);
    AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
        run.run();
      }

      public void onNothingSelected(AdapterView<?> a) {}
    };
    // Both spinners share one listener. Any extra passes it triggers are made harmless by the
    // generation check.
    scope.setOnItemSelectedListener(changed);
    mode.setOnItemSelectedListener(changed);
    run.run();
    // Hides the keyboard first. A chapter row opens its verses through chapterVerses with 2; a
    // verse row opens showVerse.
    list.setOnItemClickListener((a, v, i, id) -> {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
      .hideSoftInputFromWindow(q.getWindowToken(), 0);
      if (i < chapters.size()) chapterVerses(chapters.get(i).id, 2);
      else showVerse(verses.get(i - chapters.size()).id);
    });
    list.setOnItemLongClickListener((a, v, i, id) -> {
      // Long presses on chapter rows are not consumed; on verse rows they open verseMenu.
      if (i < chapters.size()) return false;
      verseMenu(verses.get(i - chapters.size()));
      return true;
    });
  }

  /**
   * Gives both the closed spinner and its dropdown rows the theme's ink and card colours, right
   * alignment and a 48dp minimum height.
   */
  private ArrayAdapter<String> searchOptions(String[] labels) {
    return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
      labels) {
      private View style(View v) {
        TextView t = (TextView) v;
        t.setTextColor(ink);
        t.setBackgroundColor(card);
        t.setTextSize(14f);
        t.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        t.setMinHeight(dp(48));
        return v;
      }

      public View getView(int pos, View old, ViewGroup parent) {
        return style(super.getView(pos, old, parent));
      }

      public View getDropDownView(int pos, View old, ViewGroup parent) {
        return style(super.getDropDownView(pos, old, parent));
      }
    };
  }

  private void library() {
    subtitle.setText("کتابخانه");
    LinearLayout brand = row();
    brand.setGravity(Gravity.CENTER);
    brand.setPadding(dp(12), dp(4), dp(12), dp(4));
    brand.setMinimumHeight(dp(48));
    brand.setBackground(new RippleDrawable(ColorStateList.valueOf(0x2521B8CF),
        new ColorDrawable(dark ? 0xFF172C2B : 0xFFEDF5F2), null));
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.hyperweb_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    brand.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(40)));
    TextView credit = text("طراحی شده توسط استودیو نمونه", 12, muted);
    credit.setPaddingRelative(dp(8), 0, 0, 0);
    brand.addView(credit);
    brand.setContentDescription("طراحی شده توسط استودیو نمونه؛ باز کردن سایت");
    brand.setFocusable(true);
    brand.setOnClickListener(v -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://studio.example/")));
      } catch (ActivityNotFoundException e) {
        toast("برنامه‌ای برای باز کردن سایت پیدا نشد.");
      }
    });
    LinearLayout parent = body;
    // a weighted column above the credit row hosts the scrolling content
    parent.addView(body = column(), new LinearLayout.LayoutParams(-1, 0, 1));
    parent.addView(brand, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout root = scrollingBody();
    // body is set back to the outer container; otherwise later screens would add into the inner
    // column.
    body = parent;
    HomeDesign design = new HomeDesign(this, dark);
    // The unlocked state sets the feature's label and decides whether the purchase action is shown
    // at all.
    boolean permanent = BookBilling.unlocked(this);
    root.addView(design.bookFeature("راهنمای حفظ آیات مشابه",
        permanent ? "مطالعهٔ نسخهٔ کامل" : "مطالعهٔ رایگان", () -> startActivity(
            new Intent(this, StudyBookActivity.class)
                .putExtra("complete", true)
                .putExtra("page", 0))));
    gap(root, 12);
    MainActivity self = this;
    root.addView(design.quickAction("intro", "راهنمای تصویری برنامه", null,
        self::showVisualGuide));
    gap(root, 12);
    if (!permanent) {
      root.addView(design.quickAction("book", "خرید نسخهٔ کامل از بازار",
          "خرید دائمی · مبلغ نهایی در بازار", () -> BookPurchaseActivity
              .open(this, false)));
      gap(root, 12);
    }
    addBox(root, libraryContact(design));
    if (animated) UiMotion.cards(root);
  }

  private LinearLayout libraryContact(HomeDesign design) {
    LinearLayout box = box();
    box.addView(design.sectionHeader("ارتباط با ما", null));
    gap(box, 8);
    box.addView(
        bold("در صورت هرگونه سوال یا پیشنهاد،در پیام رسان ایتا در خدمت شما عزیزان هستیم.",
            15, ink));
    gap(box, 12);
    // Opens the channel link; when no app can handle the link, it shows a toast instead.
    TextView eitaa = action("@" + "sample_channel", () -> {
      String id = "sample_channel";
      String base = "https://eitaa.com/";
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(base + id));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        toast("برنامه‌ای برای باز کردن لینک ایتا پیدا نشد.");
      }
    });
    // Forced left-to-right so the @ handle reads correctly inside the right-to-left layout.
    eitaa.setTextDirection(View.TEXT_DIRECTION_LTR);
    eitaa.setBackground(BookDesign.button(this, false, false));
    eitaa.setTextColor(0xFF124C3F);
    eitaa.setCompoundDrawablesRelativeWithIntrinsicBounds(
        R.drawable.eitaa_logo, 0, 0, 0);
    eitaa.setCompoundDrawablePadding(dp(8));
    box.addView(eitaa, new LinearLayout.LayoutParams(-1, -2));
    return box;
  }

  private String today() {
    // Locale.US keeps the day keys in Latin digits whatever the device language, so the same day
    // always maps to the same read_ key.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  }

  private void markRead() {
    String day = "read_" + today();
    // The stored sets are copied before they are changed, because SharedPreferences sets must not
    // be modified in place. Because these are sets, reading the same page twice in a day leaves
    // one entry.
    HashSet<String> one = new HashSet<>(prefs.getStringSet(day, new HashSet<>()));
    HashSet<String> all = new HashSet<>(prefs.getStringSet("read_all", new HashSet<>()));
    one.add("" + page);
    all.add("" + page);
    prefs.edit().putStringSet(day, one).putStringSet("read_all", all).apply();
  }

  private void toggleBookmark(int id) {
    String key = "" + id;
    String message = null;
    // remove returns true only if the id was already bookmarked, so one call toggles the state;
    // save() then stores the change.
    if (bookmarks.remove(key)) message = "نشانک برداشته شد";
    else {
      bookmarks.add(key);
      message = "آیه به نشانک‌ها اضافه شد";
    }
    toast(message);
    save();
  }

  private void numberDialog(String title, final int min, final int max,
    final int value, final NumberAction action) {
    final EditText in = input(min + " تا " + max);
    in.setInputType(InputType.TYPE_CLASS_NUMBER);
    in.setText("" + value);
    in.selectAll();
    // The buttons are created without listeners; the positive one is wired up once the dialog is
    // shown.
    final AlertDialog dialog = track(alert().setTitle(title).setView(in)
        .setPositiveButton("تأیید", null).setNegativeButton("انصراف", null)
        .create());
    // the positive button is rewired so invalid input keeps the dialog open
    dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(button -> {
          try {
            // The text is normalized through QuranData.digits before parsing. An out-of-range
            // number throws the same exception as text that isn't a number, so both show one error
            // and keep the dialog open; with a range of 1 to 10, entering 12 just marks the field.
            String digits = QuranData.digits(in.getText().toString()
                    .trim());
            int number = Integer.parseInt(digits);
            if (number < min || number > max) throw new NumberFormatException();
            // The dialog is dismissed before the action runs, and only after the value has passed
            // both checks.
            dialog.dismiss();
            action.set(number);
          } catch (Exception e) {
            in.setError(
                "عدد بین " + num(min) + " و " + num(max) + " وارد کنید");
          }
        }));
    dialog.show();
  }

}
