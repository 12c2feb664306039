package app.lines;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import java.util.Collections;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;

/** Helpers for subtitle line and token JSON. */
public abstract class SubtitleUtils {
  public static final Pattern markupPattern =
      Pattern.compile(
          "<[^>]*>|[\uff08(\uff3b\\[\u3010\u3008\uff1c<][^\uff09)\uff3d\\]\u3011\u3009\uff1e>]*[\uff09)\uff3d\\]\u3011\u3009\uff1e>]");

  public static final Set<String> openBrackets =
      SetsKt.setOf(new String[] {"(", "（", "[", "［", "【", "〔", "〈"});

  public static final Set<String> closeBrackets =
      SetsKt.setOf(new String[] {")", "）", "]", "］", "】", "〕", "〉"});

  public static final Set<String> teFormEndings =
      SetsKt.setOf(new String[] {"て", "で", "ば", "ちゃ", "じゃ", "たり", "だり"});

  public static final Set<String> conjugatingPosTags =
      SetsKt.setOf(new String[] {"VERB", "ADJ", "AUX"});

  /**
   * True when the token at index continues the previous word of a Japanese line with no gap: a
   * suffix, or after a verb, adjective or auxiliary one of the conjunctive particles above or an
   * auxiliary verb.
   */
  public static final boolean isInflectionSuffix(JSONObject line, int index) {
    // Index 0 has no previous token to join. A line without "lang" counts as Japanese.
    if (index != 0 && Intrinsics.areEqual(line.optString("lang", "ja"), "ja")) {
      JSONArray tokens = line.optJSONArray("tokens");
      if (tokens == null) {
        return false;
      }
      JSONObject token = tokens.optJSONObject(index);
      if (token == null) {
        return false;
      }
      JSONObject prev = tokens.optJSONObject(index - 1);
      if (prev == null) {
        return false;
      }
      // Both tokens must be words that touch, with no characters between prev's end and this
      // token's start.
      if (token.optBoolean("isWord") && prev.optBoolean("isWord")
          && token.optInt("charStart") == prev.optInt("charEnd")) {
        JSONObject morph = token.optJSONObject("morph");
        String sourcePos =
            morph == null
                ? null
                : optNonEmpty(morph, "sourcePos");
        if (sourcePos == null) {
          // A missing or empty sourcePos becomes "", so none of the prefix checks below can match.
          sourcePos = "";
        }
        // Suffixes are checked before prev's part of speech, so they join after a word of any part
        // of speech.
        if (sourcePos.startsWith("接尾辞")) {
          return true;
        }
        if (!conjugatingPosTags.contains(prev.optString("pos"))) {
          return false;
        }
        if (sourcePos.startsWith("助詞-接続助詞")) {
          String surface = token.optString("surface");
          // A conjunctive particle joins only when its surface is one of teFormEndings.
          return teFormEndings.contains(surface);
        }
        return sourcePos.startsWith("助動詞");
      }
      return false;
    }
    return false;
  }

  /**
   * Indices of the tokens of each bracketed run, brackets included. An opening bracket with no
   * closing one before a newline or another opening bracket is left out.
   */
  public static final Set findBracketedTokens(JSONObject line) throws JSONException {
    JSONArray tokens = line.optJSONArray("tokens");
    if (tokens == null) {
      return Collections.emptySet();
    }
    Set indices = new LinkedHashSet();
    int i = 0;
    while (i < tokens.length()) {
      // Scanning looks at token surfaces only. For example, surfaces "(", "a", ")" give indices 0,
      // 1 and 2.
      String surface = tokens.getJSONObject(i).optString("surface");
      if (!openBrackets.contains(surface)) {
        i++;
      } else {
        int j = i + 1;
        int close = -1;
        while (j < tokens.length()) {
          String js = tokens.getJSONObject(j).optString("surface");
          if (!StringsKt.contains(js, '\n', false)) {
            // Reaching another opening bracket ends the search without a match, so nested brackets
            // are never paired.
            if (openBrackets.contains(js)) {
              break;
            }
            if (closeBrackets.contains(js)) {
              close = j;
              break;
            }
            j++;
          } else {
            break;
          }
        }
        // When a match is found, close is always at least i + 1, since the search starts one token
        // after the opening bracket.
        if (close > i) {
          int a = i;
          if (a <= close) {
            while (true) {
              indices.add(a);
              if (a == close) {
                break;
              }
              a++;
            }
          }
          // Scanning resumes after the closing bracket, so no token is added twice.
          i = close + 1;
        } else {
          // When there is no match, scanning resumes at the next token, so an opening bracket that
          // stopped the search is still tried.
          i++;
        }
      }
    }
    return indices;
  }

  /** ARGB colour for a gender code ("m", "f", "n"), else -1 (white). */
  public static final int genderColor(String gender) {
    if (gender != null) {
      // For one-character strings the hash is the character code ('f' 102, 'm' 109, 'n' 110). The
      // equals checks rule out longer strings with the same hash.
      int ch = gender.hashCode();
      if (ch != 102) {
        if (ch != 109) {
          if (ch == 110 && gender.equals("n")) {
            return -6298718;
          }
        } else if (gender.equals("m")) {
          return -7551745;
        }
      } else if (gender.equals("f")) {
        return -24918;
      }
    }
    return -1;
  }

  /** Whether a token's word is already in the known set (by lemma or surface, normalized per language). */
  public static final boolean isKnownWord(JSONObject token, String lang, Set known) {
    Intrinsics.checkNotNullParameter(lang, "lang");
    Intrinsics.checkNotNullParameter(known, "known");
    // Lemma is tried first, then surface. Entries in known must already be in normalizeWord form
    // to match.
    String s = token.optString("lemma");
    if (!known.contains(normalizeWord(lang, s))) {
      String s2 = token.optString("surface");
      if (!known.contains(normalizeWord(lang, s2))) {
        return false;
      }
    }
    return true;
  }

  /** NFC-normalized and trimmed; lowercased by the language's locale except for Japanese. */
  public static final String normalizeWord(String lang, String word) {
    Intrinsics.checkNotNullParameter(lang, "lang");
    Intrinsics.checkNotNullParameter(word, "word");
    // NFC comes first, so composed and decomposed spellings of the same word compare equal.
    String s = Normalizer.normalize(word, Normalizer.Form.NFC);
    String trim = StringsKt.trim(s).toString();
    if (lang.equals("ja")) {
      return trim;
    }
    Locale forLanguageTag = Locale.forLanguageTag(lang);
    // Lowercasing uses the language's own locale, not the default locale.
    String lowerCase = trim.toLowerCase(forLanguageTag);
    return lowerCase;
  }

  /** A noun token's gender ("m" or "f" for es, "m", "f" or "n" for de), else null. */
  public static final String nounGender(JSONObject token, String lang) {
    if (!Intrinsics.areEqual(token.optString("pos"), "NOUN")) {
      return null;
    }
    // A missing, JSON-null or empty gender gives null.
    String gender = optNonEmpty(token, "gender");
    if (gender == null) {
      return null;
    }
    boolean z = false;
    // Spanish accepts only m and f, and German accepts m, f and n. Any other language always
    // yields null.
    if (lang.equals("es")) {
      if (gender.equals("m") || gender.equals("f")) {
        z = true;
      }
      return !z ? null : gender;
    } else if (!lang.equals("de")) {
      return null;
    } else {
      if (gender.equals("m") || gender.equals("f") || gender.equals("n")) {
        z = true;
      }
      return !z ? null : gender;
    }
  }

  /**
   * True when the line's text, without markup and bracketed parts and trimmed, ends in a dash, a
   * long vowel mark or a comma.
   */
  public static final boolean endsWithDash(JSONObject line) {
    Intrinsics.checkNotNullParameter(line, "line");
    String s = line.optString("text");
    String trim =
        StringsKt.trim(
                markupPattern
                    .matcher(s)
                    .replaceAll(""))
            .toString();
    // Text that is empty after stripping has no last character and gives false.
    Character ch = trim.length() == 0 ? null : trim.charAt(trim.length() - 1);
    return !(ch == null || !StringsKt.contains("―—ー、,", ch.charValue(), false));
  }

  /**
   * Display order for a line's languages under the current settings: settings.order first, then
   * "en" and lang (English first when englishAbove), then the rest in their list order.
   */
  public static final List<String> sortByDisplayOrder(
      String lang, List tracks, DisplaySettings settings) {
    Intrinsics.checkNotNullParameter(settings, "settings");
    // With englishAbove, English ranks before lang. Otherwise lang ranks first.
    List primaryOrder = settings.englishAbove
        ? CollectionsKt.listOf(new String[] {"en", lang})
        : CollectionsKt.listOf(new String[] {lang, "en"});
    List others = CollectionsKt.distinct(CollectionsKt.plus(CollectionsKt.listOf(lang), tracks));
    return CollectionsKt.sortedWith(others, new OrderComparator(settings, primaryOrder, others));
  }

  public static final String optNonEmpty(JSONObject jSONObject, String key) {
    Intrinsics.checkNotNullParameter(jSONObject, "<this>");
    Intrinsics.checkNotNullParameter(key, "key");
    String str = null;
    // isNull is true both for a missing key and for a JSON null, so both yield null, as does an
    // empty string.
    if (!jSONObject.isNull(key)) {
      String optString = jSONObject.optString(key);
      if (!(optString.length() > 0)) {
        optString = null;
      }
      str = optString;
    }
    return str;
  }

  /**
   * The line's text for one display language: "translation" for "en", else the "also" map, or null
   * when the language has no non-blank text on this line.
   */
  public static final String getTranslation(JSONObject line, String lang) {
    Intrinsics.checkNotNullParameter(line, "<this>");
    Intrinsics.checkNotNullParameter(lang, "lang");
    String optNonEmpty;
    if (lang.equals("en")) {
      optNonEmpty = optNonEmpty(line, "translation");
    } else {
      JSONObject optJSONObject = line.optJSONObject("also");
      optNonEmpty = optJSONObject == null ? null : optNonEmpty(optJSONObject, lang);
    }
    // A blank string also yields null, so callers never get whitespace-only text.
    if (optNonEmpty == null || StringsKt.isBlank(optNonEmpty)) {
      return null;
    }
    return optNonEmpty;
  }
}
