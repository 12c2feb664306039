/*
 * Builds and shows a subtitle settings dialog entirely in code and saves choices to the
 * SharedPreferences held by AppPrefs. show assembles a reorderable language list, display toggles,
 * a box style choice, three sliders, an optional speed row, and optional extra and close buttons.
 * show must run before refreshLanguageList or moveLanguage, because it creates langList; calling
 * them first throws an uninitialized property error. Rows and controls get listener objects that
 * hold this dialog, and moveLanguage saves the new order, rebuilds the list and calls onClose.
 */
package app.lines;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ui.ClickHandler;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

public final class SubtitleSettingsDialog {
    public static final int accentColor = -15228252;
    public static final int hintColor = -5593442;
    /**
     * Display names for language codes; a code missing here is shown as the raw code.
     */
    public static final Object languageNames = MapsKt.mapOf(new Pair("ja", "Japanese"), new Pair("es", "Spanish"),
            new Pair("de", "German"));
    public static final int textColor = -1250329;
    /**
     * The nine selectable playback rates, from 0.5 to 3.0, in the order the speed buttons appear.
     */
    public static final List speeds = CollectionsKt.listOf(new Float[]{Float.valueOf(0.5f), Float.valueOf(0.75f), Float.valueOf(1.0f), Float.valueOf(1.25f), Float.valueOf(1.5f), Float.valueOf(1.75f), Float.valueOf(2.0f), Float.valueOf(2.5f), Float.valueOf(3.0f)});
    /**
     * Its prefs field is read directly for each setting, and the saved language order comes from
     * getOrder.
     */
    public final AppPrefs prefsHolder;
    public final Activity activity;
    public final boolean enableAll;
    /**
     * Language of the subtitles now shown, or null; a non-null value is locked on in the language
     * list.
     */
    public final String currentLang;
    public final List preferredLangs;
    /**
     * Current playback speed; when null, the speed section is left out.
     */
    public final Float speed;
    /**
     * When non-null, karaoke is shown as unavailable and this text goes into its label.
     */
    public final String karaokeHint;
    public final Function1 onSpeed;
    public final Function0 onExtra;
    public final Dialog dialog;
    public final boolean isEndAligned;
    public final Function0 onClose;
    /**
     * Container for the language rows; it stays unset until show assigns it.
     */
    public LinearLayout langList;
    public SubtitleSettingsDialog(Activity activity, String currentLang, List preferredLangs, boolean enableAll, boolean isEndAligned, Float speed, String karaokeHint, Function1 onSpeed, Function0 onExtra, Function0 onClose) {
        // Only activity and onSpeed are checked for null; currentLang, speed, karaokeHint and
        // onExtra may be null, and each null value turns off its part of the layout.
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(onSpeed, "onSpeed");
        this.activity = activity;
        this.currentLang = currentLang;
        this.preferredLangs = preferredLangs;
        this.enableAll = enableAll;
        this.isEndAligned = isEndAligned;
        this.speed = speed;
        this.karaokeHint = karaokeHint;
        this.onSpeed = onSpeed;
        this.onExtra = onExtra;
        this.onClose = onClose;
        this.prefsHolder = new AppPrefs(activity);
        // One Dialog is created per instance and is used both by show and by the extra button's
        // dismiss.
        this.dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    }
    public final int dpToPx(float dp) {
        // Unit 1 is density-independent pixels, so the result scales by screen density and is
        // truncated: 44dp at density 2.0 gives 88, and 14dp at 1.5 gives 21.
        return (int) TypedValue.applyDimension(1, dp, this.activity.getResources().getDisplayMetrics());
    }
    public final void refreshLanguageList() {
        LinearLayout linearLayout = this.langList;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("langList");
            throw null;
        }
        // Rows are rebuilt from scratch on each call, so a reorder never leaves stale rows behind.
        linearLayout.removeAllViews();
        String selected = this.currentLang;
        String name;
        // With no subtitle language, the first preferred language stands in, or "ja" when
        // preferredLangs is empty; selected stays null, so no row is locked.
        if (selected == null) {
            name = (String) CollectionsKt.firstOrNull(this.preferredLangs);
            if (name == null) {
                name = "ja";
            }
        } else {
            name = selected;
        }
        Collection first = CollectionsKt.listOf(name);
        ArrayList candidates = new ArrayList<>(first.size() + 1);
        candidates.addAll(first);
        candidates.add("en");
        // The base language comes first, then English, then the preferred list, with duplicates
        // dropped: name "es" with preferred [es, de] gives [es, en, de].
        List ordered = CollectionsKt.distinct(CollectionsKt.plus(candidates, this.preferredLangs));
        ArrayList displayOrder = this.prefsHolder.getOrder();
        // SubtitleUtils sets the final order from the saved order and enableAll; pos below indexes
        // this sorted list.
        List langs = SubtitleUtils.sortByDisplayOrder(name, ordered, new DisplaySettings(this.enableAll, displayOrder, 131055));
        int pos = 0;
        for (Object item : langs) {
            int next = pos + 1;
            // pos can only go negative through int overflow of the index, and this guards the
            // indexed loop against it.
            if (pos < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String lang = (String) item;
            LinearLayout row = new LinearLayout(this.activity);
            row.setOrientation(0);
            row.setGravity(16);
            // When selected is null, this is false for every listed code, which matches the
            // fallback case above.
            boolean isSubsLang = Intrinsics.areEqual(lang, selected);
            CheckBox check = new CheckBox(this.activity);
            Map names = (Map) languageNames;
            String label;
            // The subtitle language uses a format string with its display name, English has its
            // own string, and others use the name map or the raw code, so "fr" stays "fr".
            if (isSubsLang) {
                String display = (String) names.get(lang);
                if (display == null) {
                    display = lang;
                }
                label = this.activity.getString(2131493000, display);
            } else if (Intrinsics.areEqual(lang, "en")) {
                label = this.activity.getString(2131492969);
            } else {
                label = (String) names.get(lang);
                if (label == null) {
                    label = lang;
                }
            }
            check.setText(label);
            check.setTextColor(textColor);
            check.setButtonTintList(ColorStateList.valueOf(accentColor));
            // The language of the current subtitles is always on and cannot be unchecked.
            boolean checked;
            if (!isSubsLang) {
                SharedPreferences prefs = this.prefsHolder.prefs;
                // English reads the key "english" and defaults to on; other languages read
                // "other_" plus the code, such as "other_de", and default to off.
                if (Intrinsics.areEqual(lang, "en")) {
                    checked = prefs.getBoolean("english", true);
                } else {
                    Intrinsics.checkNotNullParameter(lang, "lang");
                    checked = prefs.getBoolean("other_".concat(lang), false);
                }
            } else {
                checked = true;
            }
            // The state is set before the listener is attached, so the initial value is not
            // reported as a change.
            check.setChecked(checked);
            check.setEnabled(!isSubsLang);
            check.setOnCheckedChangeListener(new ToggleListener(lang, this, 1));
            // Width 0 with weight 1 lets the checkbox take the space left over after the two arrow
            // buttons.
            check.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(check);
            // The up arrow is disabled on the first row and the down arrow on the last; each
            // MoveTask keeps this list and the row index.
            row.addView(makeArrowButton("↑", pos > 0, new MoveTask(this, langs, pos, 0)));
            row.addView(makeArrowButton("↓", pos < langs.size() - 1, new MoveTask(this, langs, pos, 1)));
            LinearLayout linearLayout2 = this.langList;
            if (linearLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("langList");
                throw null;
            }
            linearLayout2.addView(row);
            pos = next;
        }
    }
    public final Button makeArrowButton(String text, boolean enabled, Function0 onClick) {
        Button button = new Button(this.activity);
        button.setText(text);
        button.setEnabled(enabled);
        // Disabled arrows are dimmed to 30 percent opacity.
        button.setAlpha(enabled ? 1.0f : 0.3f);
        // Setting the text view's minimum width to 0 leaves the 44dp view minimum in control.
        button.setMinWidth(0);
        button.setMinimumWidth(dpToPx(44.0f));
        button.setOnClickListener(new ClickHandler(5, onClick));
        return button;
    }
    public final RadioButton makeRadioButton(int labelRes) {
        RadioButton radio = new RadioButton(this.activity);
        // A generated id is needed because RadioGroup.check and its listener identify buttons by
        // id.
        radio.setId(View.generateViewId());
        radio.setText(this.activity.getString(labelRes));
        radio.setTextColor(textColor);
        radio.setButtonTintList(ColorStateList.valueOf(accentColor));
        radio.setPadding(0, 0, dpToPx(16.0f), 0);
        return radio;
    }
    /**
     * Swaps the entry at index with the one at index plus dir; a target outside the list makes the
     * call do nothing, with no save, no refresh and no onClose.
     */
    public final void moveLanguage(int index, int dir, List langs) {
        ArrayList newList = new ArrayList<>(langs);
        int target = dir + index;
        if (target >= 0 && target < newList.size()) {
            // For example, [ja, en, es] with index 1 and dir -1 becomes [en, ja, es].
            Object other = newList.get(target);
            newList.set(target, newList.get(index));
            newList.set(index, other);
            AppPrefs holder = this.prefsHolder;
            ArrayList existing = holder.getOrder();
            // Languages from the saved order that are not in this list keep their place after it.
            ArrayList rest = new ArrayList<>();
            for (Object lang : existing) {
                if (!newList.contains((String) lang)) {
                    rest.add(lang);
                }
            }
            // With a saved order of [de, ja], rest is [de] and the stored string becomes
            // "en,ja,es,de"; limit -1 means the join is never truncated.
            List merged = CollectionsKt.plus(newList, rest);
            holder.prefs.edit().putString("order", CollectionsKt.joinToString(CollectionsKt.distinct(merged), ",", "", "", -1, "...", null)).apply();
            // apply updates the in-memory preferences at once, so the rebuild reads the new order,
            // and onClose is called afterwards.
            refreshLanguageList();
            onClose.invoke();
        }
    }
    public final void show(Function0 onDismiss) {
        Intrinsics.checkNotNullParameter(onDismiss, "onDismiss");
        Context ctx = this.activity;
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(1);
        // Everything goes in one vertical column padded 20dp at the sides and 16dp at top and
        // bottom.
        root.setPadding(dpToPx(20.0f), dpToPx(16.0f), dpToPx(20.0f), dpToPx(16.0f));
        String title = ctx.getString(2131493007);
        root.addView(makeHeader(title, true));
        String langHeader = ctx.getString(2131493001);
        root.addView(makeHeader(langHeader, false));
        LinearLayout linearLayout2 = new LinearLayout(ctx);
        linearLayout2.setOrientation(1);
        // langList must be assigned before refreshLanguageList below, because that call fills it.
        this.langList = linearLayout2;
        root.addView(linearLayout2);
        // The hint appears only when no subtitle language is set and more than one preferred
        // language exists.
        if (this.currentLang == null && this.preferredLangs.size() > 1) {
            String hintText = ctx.getString(2131493002);
            TextView hint = new TextView(ctx);
            hint.setText(hintText);
            hint.setTextColor(hintColor);
            hint.setTextSize(13f);
            root.addView(hint);
        }
        refreshLanguageList();
        String displayHeader = ctx.getString(2131493008);
        root.addView(makeHeader(displayHeader, false));
        SharedPreferences prefs = this.prefsHolder.prefs;
        // Each toggle shows its saved value, using the default given here, and gets its own
        // SettingChangeHandler told apart by mode number.
        root.addView(makeCheckBox(2131493012, prefs.getBoolean("furigana", true), new SettingChangeHandler(this, 0)));
        root.addView(makeCheckBox(2131493017, prefs.getBoolean("romaji", true), new SettingChangeHandler(this, 7)));
        root.addView(makeCheckBox(2131493016, prefs.getBoolean("highlightRare", false), new SettingChangeHandler(this, 8)));
        CheckBox karaoke;
        // When a karaoke hint is given, the box is forced off, disabled, dimmed and relabelled
        // with the hint, and the saved karaoke value is neither read nor shown.
        if (this.karaokeHint == null) {
            karaoke = makeCheckBox(2131493014, prefs.getBoolean("karaoke", true), new SettingChangeHandler(this, 1));
        } else {
            karaoke = makeCheckBox(2131493014, false, new ValueFormatter(3));
            karaoke.setText(ctx.getString(2131492968, this.karaokeHint));
            karaoke.setEnabled(false);
            karaoke.setAlpha(0.6f);
        }
        root.addView(karaoke);
        root.addView(makeCheckBox(2131493013, prefs.getBoolean("genders", true), new SettingChangeHandler(this, 2)));
        root.addView(makeCheckBox(2131493018, prefs.getBoolean("speakerNames", true), new SettingChangeHandler(this, 3)));
        String styleHeader = ctx.getString(2131493003);
        root.addView(makeHeader(styleHeader, false));
        RadioGroup boxesGroup = new RadioGroup(ctx);
        boxesGroup.setOrientation(0);
        RadioButton boxesOn = makeRadioButton(2131492973);
        RadioButton boxesOff = makeRadioButton(2131492974);
        boxesGroup.addView(boxesOn);
        boxesGroup.addView(boxesOff);
        // The initial selection is made before the listener is attached, so it does not go through
        // BoxesRadioListener.
        boxesGroup.check(prefs.getBoolean("boxes", true) ? boxesOn.getId() : boxesOff.getId());
        boxesGroup.setOnCheckedChangeListener(new BoxesRadioListener(this, boxesOn));
        root.addView(boxesGroup);
        // Scales are stored as floats and shown as truncated whole percents: a saved rubyScale of
        // 1.25 becomes 125 on an 80 to 160 slider. Background is already an int from 0 to 100,
        // with a default of 85.
        float percent = 100;
        root.addView(makeSlider(2131493004, (int) (prefs.getFloat("rubyScale", 1f) * percent), 80, 160, new ValueFormatter(4), new SettingChangeHandler(this, 4)));
        root.addView(makeSlider(2131492998, prefs.getInt("background", 85), 0, 100, new ValueFormatter(5), new SettingChangeHandler(this, 5)));
        root.addView(makeSlider(2131493005, (int) (prefs.getFloat("textScale", 1f) * percent), 70, 150, new ValueFormatter(7), new SettingChangeHandler(this, 6)));
        Float speed = this.speed;
        // The speed section appears only when a current speed was given.
        if (speed != null) {
            String speedHeader = ctx.getString(2131493006);
            root.addView(makeHeader(speedHeader, false));
            float current = speed;
            LinearLayout speedRow = new LinearLayout(ctx);
            speedRow.setOrientation(0);
            Iterable options = speeds;
            ArrayList buttons = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(options, 10));
            for (Number s : (Iterable<Number>) options) {
                float f = s.floatValue();
                Button b = new Button(ctx);
                // Whole rates drop the decimals, so 2.0 shows as "2×" while 1.25 shows as "1.25×".
                b.setText(f % 1f == 0f ? (int) f + "×" : f + "×");
                b.setMinWidth(0);
                b.setMinimumWidth(dpToPx(52.0f));
                // Selection uses exact float equality, so a current speed not in the list leaves
                // every button unselected and dimmed.
                b.setSelected(f == current);
                b.setAlpha(f == current ? 1.0f : 0.6f);
                buttons.add(b);
            }
            // All buttons are built before any listener is attached, so each TabClickListener
            // receives the complete list along with its own index.
            int pos = 0;
            for (Object item : buttons) {
                int next = pos + 1;
                if (pos < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                Button speedButton = (Button) item;
                speedButton.setOnClickListener(new TabClickListener(buttons, speedButton, this, pos));
                speedRow.addView(speedButton);
                pos = next;
            }
            // The row scrolls sideways because nine buttons of at least 52dp each may not fit.
            HorizontalScrollView horizontalScrollView = new HorizontalScrollView(ctx);
            horizontalScrollView.addView(speedRow);
            root.addView(horizontalScrollView);
        }
        Function0 extra = this.onExtra;
        if (extra != null) {
            Button extraBtn = new Button(ctx);
            extraBtn.setText(ctx.getString(2131492992));
            // Kind 1 runs onExtra and then dismisses this dialog.
            extraBtn.setOnClickListener(new LinkClickListener(extra, this, 1));
            LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(-2, -2);
            lp6.topMargin = dpToPx(12.0f);
            extraBtn.setLayoutParams(lp6);
            root.addView(extraBtn);
        }
        Button closeBtn = new Button(ctx);
        closeBtn.setText(ctx.getString(2131492999));
        closeBtn.setOnClickListener(new ClickHandler(6, this));
        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(-2, -2);
        lp7.topMargin = dpToPx(12.0f);
        closeBtn.setLayoutParams(lp7);
        root.addView(closeBtn);
        Dialog settingsDialog = this.dialog;
        // The content sits in a ScrollView so the long form can scroll within the window height.
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(root);
        settingsDialog.setContentView(scroll);
        settingsDialog.setOnDismissListener(new DismissListener2(onDismiss));
        Window window = settingsDialog.getWindow();
        if (window != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(-233300444);
            bg.setCornerRadius(dpToPx(14.0f));
            window.setBackgroundDrawable(bg);
            DisplayMetrics display = ctx.getResources().getDisplayMetrics();
            // An end-aligned window (8388613 is Gravity.END) is full height and as wide as the
            // smaller of 400dp and half the screen: at density 2 on a 1920-pixel-wide screen, 800
            // beats 960. Otherwise the window is 560dp wide and 90 percent of the screen height.
            if (this.isEndAligned) {
                window.setGravity(8388613);
                window.setLayout(Math.min(dpToPx(400.0f), (int) (display.widthPixels * 0.5f)), -1);
            } else {
                window.setLayout(dpToPx(560.0f), (int) (display.heightPixels * 0.9f));
            }
            window.setDimAmount(0.2f);
        }
        settingsDialog.show();
    }
    /**
     * SeekBar progress starts at 0, so the range is shifted by min: value 125 on a range of 80 to
     * 160 gives max 80 and progress 45.
     */
    public final LinearLayout makeSlider(int label, int value, int min, int max, Function1 formatValue, Function1 onChange) {
        Context ctx = this.activity;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(1);
        TextView tv = new TextView(ctx);
        tv.setTextColor(textColor);
        tv.setTextSize(15f);
        // The label resource is a format string filled with the formatter's text for the current
        // value.
        tv.setText(ctx.getString(label, formatValue.invoke(Integer.valueOf(value))));
        tv.setPadding(0, dpToPx(8.0f), 0, 0);
        row.addView(tv);
        SeekBar slider = new SeekBar(ctx);
        slider.setMax(max - min);
        slider.setProgress(value - min);
        slider.setProgressTintList(ColorStateList.valueOf(accentColor));
        slider.setThumbTintList(ColorStateList.valueOf(accentColor));
        // SeekListener gets the label view, resource, formatter, min and onChange, so it can react
        // to progress changes.
        slider.setOnSeekBarChangeListener(new SeekListener(tv, this, label, formatValue, min, onChange));
        row.addView(slider);
        return row;
    }
    /**
     * The title header (first true) uses the text color at 20sp with no top gap; section headers
     * use the accent color at 15sp with 14dp above. Typeface style 1 is bold.
     */
    public final TextView makeHeader(String label, boolean first) {
        TextView textView2 = new TextView(this.activity);
        textView2.setText(label);
        textView2.setTextColor(first ? textColor : accentColor);
        textView2.setTextSize(first ? 20.0f : 15.0f);
        textView2.setTypeface(textView2.getTypeface(), 1);
        textView2.setPadding(0, dpToPx(first ? 0f : 14.0f), 0, dpToPx(4.0f));
        return textView2;
    }
    public final CheckBox makeCheckBox(int label, boolean checked, Function1 onCheckedChange) {
        CheckBox check = new CheckBox(this.activity);
        check.setText(this.activity.getString(label));
        check.setTextColor(textColor);
        check.setButtonTintList(ColorStateList.valueOf(accentColor));
        // The initial state is set before the listener is attached, so building the dialog writes
        // nothing back to the preferences.
        check.setChecked(checked);
        check.setOnCheckedChangeListener(new ToggleListener(onCheckedChange, this, 0));
        return check;
    }
}
