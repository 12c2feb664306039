/*
 * Draws a list of subtitle sentences, each a JSON object with text, character-offset tokens and
 * translations, as a block anchored near the bottom of the view, and records tappable word boxes.
 * Callers push data through updateSentences, setDisplay and setSpoken, and onSizeChanged reacts to
 * resizes; each of these only stores state, drops cachedRows where needed and invalidates. onDraw
 * then rebuilds rows through buildRows when the cache is empty, shrinking text until the block
 * fits, and paints them from the cached SentenceLayout list. The paints are shared mutable state:
 * updateTextSizes must run before buildRows measures anything and before drawing, and colors
 * changed for one segment are reset afterwards. Karaoke highlights keep fading across frames
 * because onDraw posts animation frames while any fade is still running.
 */
package com.privivex.tv

import app.lines.DisplaySettings
import app.lines.LayoutPair
import app.lines.LineList
import app.lines.OverlayConfig
import app.lines.SentenceLayout
import app.lines.SpokenToken
import app.lines.SubtitleLine
import app.lines.SubtitleUtils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.max

/**
 * Subtitle canvas: draws tokenized lines with furigana, romaji and translations. Word segments
 * are wrapped here, translations through StaticLayout. Inflection suffixes fold into their base word.
 */
class LinesView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Index in this list is the first half of every (sentence, token) ref used by hitBoxes,
     * selectedToken and setSpoken.
     */
    private var sentences: List<JSONObject> = emptyList()
    /**
     * Replaced only through setDisplay; every layout decision in buildRows reads it, so a change
     * must drop cachedRows.
     */
    private var settings = DisplaySettings(false, ArrayList<String>(), 0)
    /**
     * Karaoke entries: cachedTime stays null while the word is spoken and holds the fade-out start
     * once it stops.
     */
    private val highlights = ArrayList<SubtitleLine>()
    /** Word boxes of the last draw, each with its (sentence, token) ref. */
    val hitBoxes = ArrayList<Pair<RectF, Pair<Int, Int>>>()
    /**
     * Null means onDraw rebuilds and refits the rows; updateSentences, setDisplay and
     * onSizeChanged clear it.
     */
    private var cachedRows: ArrayList<SentenceLayout>? = null
    /**
     * One timestamp per frame, so every fade in a draw is computed against the same instant.
     */
    private var lastDrawTime = 0L
    /**
     * Set in onDraw while any fade is unfinished; when true the draw schedules the next animation
     * frame.
     */
    private var animating = false
    /**
     * Compared with (sentence index, token index) while drawing to pick the selected box style.
     */
    var selectedToken: Pair<Int, Int>? = null

    // Colors are 32-bit ARGB values.
    private val boldTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x1; typeface = Typeface.DEFAULT_BOLD }
    /**
     * Each outline paint is stroked under its fill paint and gets its size and stroke width from
     * updateTextSizes.
     */
    private val boldOutlinePaint = createOutlinePaint()
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x1; typeface = Typeface.DEFAULT }
    private val textOutlinePaint = createOutlinePaint()
    private val romajiPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x652930; typeface = Typeface.DEFAULT }
    private val romajiOutlinePaint = createOutlinePaint()
    private val translationPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x191b22; typeface = Typeface.DEFAULT }
    private val translationOutlinePaint = createOutlinePaint()
    private val glossPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x755666; typeface = Typeface.DEFAULT }
    private val glossOutlinePaint = createOutlinePaint()
    private val idleBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x2eede7e0 }
    private val highlightBackgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0xd36b4 }
    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x19d0707a }
    private val wordHighlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0xa02c39 }
    /**
     * Its alpha is overwritten on every draw from settings.background.
     */
    private val backdropPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = -0x1000000 }

    /** Whole-sentence scale from the view height (dp ÷ 540, kept within 0.7–1). */
    private var scale = 1f
    /** Text scale picked for the current frame size, reused while the rows stay cached. */
    private var lastScale = 1f


    /**
     * Converts each base size in sp, times factor, to pixels, so a factor of 0.8 puts bold text at
     * 24 sp and translations at 17.6 sp. The reading size also scales with rubyScale. Outline
     * strokes are a seventh of the text size.
     */
    private fun updateTextSizes(factor: Float) {
        val sizes = listOf(
            Triple(boldTextPaint, boldOutlinePaint, 30f),
            Triple(textPaint, textOutlinePaint, settings.rubyScale * 14f),
            Triple(romajiPaint, romajiOutlinePaint, 14f),
            Triple(translationPaint, translationOutlinePaint, 22f),
            Triple(glossPaint, glossOutlinePaint, 19f),
        )
        for (sz in sizes) {
            val paint = sz.first
            val outline = sz.second
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sz.third * factor, resources.displayMetrics)
            outline.textSize = paint.textSize
            outline.strokeWidth = paint.textSize / 7f
        }
    }

    /**
     * Total block height is the row heights plus one gap between neighbours, so three rows of 100
     * px with a 20 px gap give 340 px.
     */
    private fun rowsHeight(gap: Float, rows: ArrayList<SentenceLayout>) = rows.sumOf { it.blockHeight.toDouble() }.toFloat() + gap * (rows.size - 1)

    private fun dpToPx(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    /** Returns the referenced token together with the inflection suffixes that follow it. */
    fun getTokenGroup(ref: Pair<Int, Int>): List<JSONObject> {
        // An out-of-range sentence index, or a sentence without tokens, gives an empty list.
        val sentence = getSentence(ref) ?: return emptyList()
        val tokens = sentence.optJSONArray("tokens") ?: return emptyList()
        val start = ref.second
        var end = start + 1
        // For a ref at token 3, where tokens 4 and 5 are inflection suffixes and token 6 is not,
        // this returns tokens 3, 4 and 5.
        while (end < tokens.length() && SubtitleUtils.isInflectionSuffix(sentence, end)) end++
        return (start until end).map { tokens.getJSONObject(it) }
    }

    /** Builds the per-sentence layout: word segments wrapped to the width plus translation layouts. */
    private fun buildRows(availWidth: Float): ArrayList<SentenceLayout> {
        // Translations handed forward from a dash-ending line, keyed by the receiving sentence
        // index and then by language.
        val byIndex = HashMap<Int, MutableMap<String, String>>()
        val rows = ArrayList<SentenceLayout>(sentences.size)
        for (runIndex in sentences.indices) {
            val sentence = sentences[runIndex]
            val next = sentences.getOrNull(runIndex + 1)
            // A translation repeated by the next line is left to that line; a line ending in a
            // dash hands its translation on to a next line that has none.
            val suppressedOthers = LinkedHashSet<String>()
            if (next != null) {
                // English is checked here even when settings.english is off, so the hand-over
                // bookkeeping does not depend on which rows are shown.
                for (lang in listOf("en") + settings.others) {
                    val here = SubtitleUtils.getTranslation(sentence, lang)
                    // A line's own translation wins; otherwise one handed in from the previous
                    // line is used, so a chain of dash-ending lines passes the same text further
                    // on.
                    val ownHere = here ?: byIndex[runIndex]?.get(lang) ?: continue
                    val after = SubtitleUtils.getTranslation(next, lang)
                    if (ownHere == after) suppressedOthers.add(lang)
                    else if (after == null && SubtitleUtils.endsWithDash(sentence)) {
                        suppressedOthers.add(lang)
                        byIndex.getOrPut(runIndex + 1) { LinkedHashMap() }[lang] = ownHere
                    }
                }
            }
            // Handed-in translations are used only for languages where this sentence has none of
            // its own.
            val overrides = byIndex[runIndex] ?: emptyMap()
            val lang = sentence.optString("lang", "ja")
            val text = sentence.optString("text")
            val tokens = sentence.optJSONArray("tokens") ?: JSONArray()
            // Romaji is laid out only for Japanese lines with the romaji setting on.
            val hasGloss = lang == "ja" && settings.romaji
            // gloss pads word segments when word boxes are off; overGloss pads each side of a word
            // when boxes are on.
            val gloss = if (hasGloss && !settings.boxes) romajiPaint.textSize * 0.7f else 0f
            val overGloss = if (settings.boxes) boldTextPaint.textSize * 0.16f else 0f
            val speakers = sentence.optJSONArray("speakers")?.takeIf { settings.speakerNames }
            // Token indices whose text is drawn together as a single label rather than as words.
            val bracketed = SubtitleUtils.findBracketedTokens(sentence)

            val segs = ArrayList<OverlayConfig>()
            // idx walks the tokens, brk marks a pending line break for the next segment,
            // speakerIndex counts the newlines seen.
            var idx = 0
            var brk = false
            var speakerIndex = 0

            /** Adds a plain label segment drawn in the gloss paint. */
            fun addSegment(str: String) {
                // A label segment has no token index, so it never gets a hit box and never takes a
                // folded suffix.
                segs.add(OverlayConfig(null, listOf(Pair(str, null)), null, glossPaint.color, glossPaint.measureText(str), brk, false, false, true, 0x80))
                brk = false
            }

            /** Adds the speaker label of the given line, if there is one. */
            fun addSpeakerLabel(index: Int) {
                // Missing, null or empty names add nothing; Japanese lines use full-width brackets
                // with no trailing space.
                val speaker = speakers?.takeIf { !it.isNull(index) }?.optString(index)?.takeIf { it.isNotEmpty() } ?: return
                addSegment(if (lang == "ja") "（$speaker）" else "($speaker) ")
            }

            /** Inserts one break-free text line. */
            fun pushLine(str: String) {
                // Text between tokens is drawn with the bold paint. Whitespace-only pieces are
                // marked blank so the wrapper can drop them at row edges.
                segs.add(OverlayConfig(null, listOf(Pair(str, null)), null, -1, boldTextPaint.measureText(str), brk, str.isBlank(), false, false, 0x180))
                brk = false
            }

            /** Splits text on newlines, stamping each following line with its speaker. */
            fun pushTextLines(str: String) {
                for ((n, line) in str.split('\n').withIndex()) {
                    if (n > 0) {
                        brk = true
                        addSpeakerLabel(++speakerIndex)
                    }
                    if (line.isNotEmpty()) pushLine(line)
                }
            }

            // The first text line gets its speaker label before any token.
            addSpeakerLabel(0)
            // ci is the first character of text not yet emitted.
            var ci = 0
            while (idx < tokens.length()) {
                val token = tokens.getJSONObject(idx)
                val cs = token.optInt("charStart", -1)
                val ce = token.optInt("charEnd", -1)
                // Tokens with missing, inverted or out-of-range offsets are skipped, as are tokens
                // that start before text already emitted.
                if (cs < ci || ce <= cs || ce > text.length) { idx++; continue }
                // Text between the previous token and this one goes out as plain lines.
                if (cs > ci) pushTextLines(text.substring(ci, cs))

                if (idx in bracketed) {
                    // The run covers consecutive bracketed indices, so with {4, 5, 6} bracketed
                    // and idx at 4 the run ends at 6.
                    val last = generateSequence(idx) { it + 1 }.takeWhile { it in bracketed }.last()
                    // The label ends at the run's last charEnd, clamped to ce and the text length
                    // so substring stays in range.
                    ci = tokens.getJSONObject(last).optInt("charEnd", ce).coerceIn(ce, text.length)
                    addSegment(text.substring(cs, ci))
                    idx = last + 1
                    continue
                }

                val tokenText = text.substring(cs, ce)
                // A token spanning a newline is emitted as plain text lines, with no readings,
                // romaji or word box.
                if (tokenText.contains('\n')) { pushTextLines(tokenText); idx++; ci = ce; continue }
                val spans = ArrayList<Pair<String, String?>>()
                val furigana = token.optJSONArray("furigana")
                var hasFurigana = false
                // Mode "unknown" leaves out known words, "rare" also frequent ones.
                if (furigana != null && furigana.length() > 0 && lang == "ja" && settings.furigana &&
                    when (settings.furiganaScope) {
                        "unknown" -> !SubtitleUtils.isKnownWord(token, lang, settings.known)
                        "rare" -> !SubtitleUtils.isKnownWord(token, lang, settings.known) &&
                            (token.isNull("zipf") || token.optDouble("zipf") < settings.rareBelowZipf)
                        else -> true
                    }
                ) {
                    // Each furigana part becomes its own span, and the parts' text replaces the
                    // token text.
                    hasFurigana = true
                    for (i in 0 until furigana.length()) {
                        val part = furigana.getJSONObject(i)
                        spans.add(Pair(part.optString("text"), SubtitleUtils.optNonEmpty(part, "reading")))
                    }
                }
                if (!hasFurigana) spans.add(Pair(tokenText, null))
                val isWord = token.optBoolean("isWord")
                // Romaji is taken from the style key named by settings.romajiStyle and only for
                // word tokens.
                val romaji = if (!hasGloss || !isWord) null
                else token.optJSONObject("romaji")?.let { SubtitleUtils.optNonEmpty(it, settings.romajiStyle) }

                // Fold an inflection suffix into the preceding word's segment.
                val prev = segs.lastOrNull()
                // Folds only onto a token segment (tokenIndex is non-null), only when no text lies
                // between the two tokens and no line break is pending.
                val foldedPrev = if (prev != null && prev.tokenIndex != null
                    && cs == ci && !brk && SubtitleUtils.isInflectionSuffix(sentence, idx)
                ) { segs.removeAt(segs.size - 1); prev } else null
                // The suffix's spans are appended after the base word's spans.
                val mergedSpans = (foldedPrev?.spans ?: emptyList()) + spans
                // Romaji parts are concatenated, so "tabe" and "ta" become "tabeta"; when neither
                // part has romaji the result is null.
                val mergedRomaji = if (foldedPrev != null) listOfNotNull(foldedPrev.romaji, romaji)
                    .joinToString("").takeIf { it.isNotEmpty() } else romaji
                // Width: the spans side by side or the romaji, whichever is wider, plus the word box padding.
                val measured = max(mergedSpans.sumOf {
                    max(boldTextPaint.measureText(it.first), it.second?.let { reading -> textPaint.measureText(reading) } ?: 0f).toDouble()
                }.toFloat(), mergedRomaji?.let { romajiPaint.measureText(it) } ?: 0f) + if (isWord) 2 * overGloss + gloss else 0f
                // A folded segment keeps the base word's color; otherwise gender coloring applies
                // only when that setting is on.
                val color = foldedPrev?.color ?: if (settings.genders) SubtitleUtils.genderColor(SubtitleUtils.nounGender(token, lang)) else -1
                // The merged segment keeps the base word's token index and line-break flag, so its
                // hit box and selection refer to the base word.
                segs.add(
                    OverlayConfig(
                        foldedPrev?.tokenIndex ?: idx, mergedSpans, mergedRomaji,
                        color, measured, foldedPrev?.lineBreak ?: brk, false,
                        foldedPrev?.underline ?: (isWord && settings.highlightRare && !token.isNull("gloss") && !SubtitleUtils.isKnownWord(token, lang, settings.known)
                            && (token.isNull("zipf") || token.optDouble("zipf") < settings.rareBelowZipf)),
                        false, 0x100,
                    )
                )
                // The break is consumed by this segment, and ci moves past the token.
                brk = false; idx++; ci = ce
            }
            // Text after the last token is emitted the same way as text between tokens.
            if (ci < text.length) pushTextLines(text.substring(ci))

            // Word-wrap to the available width, breaking before segments that start a new line.
            val space = getFuriganaGap()
            val wrapped = ArrayList<ArrayList<OverlayConfig>>()
            var line = ArrayList<OverlayConfig>(); var total = 0f
            for (seg in segs) {
                // A lineBreak segment starts a new row. An overflowing segment also wraps, but
                // on an empty row it is kept even if wider than availWidth. total counts a gap
                // after every segment.
                if (line.isNotEmpty() && (seg.lineBreak || seg.width + total > availWidth)) {
                    wrapped.add(line); line = ArrayList(); total = 0f
                }
                // Blank segments at the start of a row are dropped.
                if (line.isEmpty() && seg.blank) continue
                line.add(seg); total += seg.width + space
            }
            if (line.isNotEmpty()) wrapped.add(line)
            // Trailing blank segments are trimmed, and rows left empty are removed.
            val displayWrapped = ArrayList(wrapped.map { lineSegs ->
                var trim = lineSegs.size - 1
                while (trim >= 0 && lineSegs[trim].blank) trim--
                if (trim >= 0) lineSegs.take(trim + 1) else emptyList()
            }.filter { it.isNotEmpty() })

            // Reading height is reserved for every row of the sentence once any span has a
            // reading, so all its rows share one step.
            val needsFurigana = segs.any { it.spans.any { span -> span.second != null } }
            val rubyAsc = if (needsFurigana) textPaint.fontSpacing else 0f
            val romajiH = if (segs.any { it.romaji != null }) romajiPaint.fontSpacing else 0f
            // Example: base spacing plus reading and romaji spacing, plus 6 dp when either exists
            // or word boxes are on.
            val rowStep = boldTextPaint.fontSpacing + rubyAsc + romajiH + if (rubyAsc + romajiH > 0 || settings.boxes) dpToPx(6f) else 0f

            // Rows in display order: the line itself and each translation not left to the next line.
            val english = if (settings.english) listOf("en") else emptyList()
            // The sentence's own language is never listed as a translation of itself.
            val others = settings.others.filter { it != lang }
            val langs = SubtitleUtils.sortByDisplayOrder(lang, english + others, settings)
            // Holds a LineList for the sentence's own rows or a LayoutPair per translation; onDraw
            // tells them apart by type.
            val langRows = ArrayList<Any>()
            var rowsHeight = 0f
            var measured = 0f
            for (lang2 in langs) if (lang2 == lang) {
                langRows.add(LineList(displayWrapped))
                rowsHeight += displayWrapped.size * rowStep
                measured = max(measured, displayWrapped.maxOfOrNull { measureRowWidth(it) } ?: 0f)
            } else if (lang2 !in suppressedOthers) {
                    // A translation comes from the sentence first, then from a handed-in override;
                    // without either no row is added.
                    val tr = SubtitleUtils.getTranslation(sentence, lang2) ?: overrides[lang2] ?: continue
                    // Layouts are centered within availWidth, which onDraw offsets to center them
                    // in the view.
                    val width = availWidth.toInt()
                    // Two layouts with the same text, width and spacing, one per paint, so the
                    // outline lines cover the fill lines exactly.
                    val spacing = StaticLayout.Builder.obtain(tr, 0, tr.length, translationPaint, width)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.05f).build()
                    val outline = StaticLayout.Builder.obtain(tr, 0, tr.length, translationOutlinePaint, width)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.05f).build()
                    val pair = LayoutPair(outline, spacing)
                    langRows.add(pair)
                    // Each translation adds 4 dp above and below, matching the offset and advance
                    // used in onDraw.
                    rowsHeight += spacing.height + 2 * dpToPx(4f)
                    // The widest line feeds the backdrop width; a StaticLayout always has at least
                    // one line, so maxOf has input.
                    measured = max(measured, (0 until spacing.lineCount).maxOf { pair.lowerLayout.getLineWidth(it) })
                }

            // blockHeight and width from here drive the fit loop and backdrop sizing in onDraw.
            rows.add(SentenceLayout(runIndex, sentence, langRows, rowStep, rubyAsc, rowsHeight, measured))
        }
        return rows
    }

    private fun getSentence(ref: Pair<Int, Int>) = sentences.getOrNull(ref.first)

    /**
     * Segment widths plus one gap between neighbours, matching how onDraw advances x.
     */
    private fun measureRowWidth(segs: List<OverlayConfig>) = segs.sumOf { it.width.toDouble() }.toFloat() + getFuriganaGap() * (segs.size - 1)

    /** Swaps in a new sentence list, keeping cached rows while the sentences stay the same objects. */
    fun updateSentences(incoming: ArrayList<JSONObject>, selection: Pair<Int, Int>?) {
        // Nothing changes when the selection is equal and every sentence is the same object,
        // compared by reference.
        if (selection == selectedToken && incoming.size == sentences.size
            && incoming.zip(sentences).all { it.first === it.second }
        ) return
        // Only a change in sentence identity drops the cache; a new selection alone keeps it and
        // just redraws.
        if (incoming.size == sentences.size) {
            val changed = incoming.zip(sentences)
            if (changed.any { it.first !== it.second }) cachedRows = null
        } else cachedRows = null
        sentences = incoming
        selectedToken = selection
        invalidate()
    }

    /**
     * Gaps appear only in word-box mode, at 12% of the bold text size.
     */
    private fun getFuriganaGap() = if (settings.boxes) boldTextPaint.textSize * 0.12f else 0f

    /**
     * Returns null when either index is out of range.
     */
    fun getTokenObject(ref: Pair<Int, Int>) =
        getSentence(ref)?.optJSONArray("tokens")?.optJSONObject(ref.second)

    /** All word token refs in display order, without inflection suffixes and bracketed tokens. */
    fun collectWordKeys(): ArrayList<Pair<Int, Int>> {
        val result = ArrayList<Pair<Int, Int>>()
        sentences.forEachIndexed { runIndex, sentence ->
            val tokens = sentence.optJSONArray("tokens") ?: JSONArray()
            val bracketed = SubtitleUtils.findBracketedTokens(sentence)
            val lineKeys = (0 until tokens.length()).filter {
                // Keeps word tokens that are not inflection suffixes and not bracketed.
                tokens.getJSONObject(it).optBoolean("isWord") && !SubtitleUtils.isInflectionSuffix(sentence, it) && it !in bracketed
            }
            lineKeys.forEach { result.add(runIndex to it) }
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        // hitBoxes holds only the boxes of this frame and stays empty when there is nothing to
        // draw.
        hitBoxes.clear()
        lastDrawTime = SystemClock.uptimeMillis()
        // Fresh fade-ins (under 140 ms) and any fading-out entry keep the animation running.
        animating = highlights.any { lastDrawTime - it.startTime < 140 || it.cachedTime != null }
        val sentences = sentences
        if (sentences.isEmpty()) return

        // Text rows may use up to 86% of the view width.
        val maxWidth = width * 0.86f
        val gap = dpToPx(10f)
        // A cached layout was measured at lastScale, so the shared paints are reset to it before
        // drawing.
        val rows = cachedRows?.also { updateTextSizes(lastScale) } ?: run {
            val maxHeight = height * 0.42f
            var factor = scale * settings.textScale
            updateTextSizes(factor)
            var builtRows = buildRows(maxWidth)
            var retries = 0
            // With a 400 px limit and 600 px of rows the ratio 0.67 is raised to 0.75, so each
            // pass shrinks by at most a quarter. Fitting stops when the block fits, when factor
            // reaches 65% of scale, or after four rebuilds.
            while (rowsHeight(gap, builtRows) > maxHeight && factor > scale * 0.65f && retries++ < 4) {
                factor = max(scale * 0.65f, (maxHeight / rowsHeight(gap, builtRows)).coerceAtLeast(0.75f) * factor)
                updateTextSizes(factor)
                builtRows = buildRows(maxWidth)
            }
            // Cached rows are only valid with this factor, which the next cached draw re-applies.
            lastScale = factor
            cachedRows = builtRows
            builtRows
        }

        val bottom = height * 0.94f
        // The block is laid out downward from this top edge so it ends at 94% of the view height.
        var y = bottom - (rows.sumOf { it.blockHeight.toDouble() }.toFloat() + gap * (rows.size - 1))

        // Optional backdrop sized to the widest row.
        if (settings.background > 0) {
            // rows is non-empty here because sentences was checked, and buildRows makes one row
            // per sentence.
            var widest = rows[0].width
            for (row in rows) widest = max(widest, row.width)
            // The backdrop adds 14 dp on each side of the widest row and never exceeds the view
            // width.
            val bgWidth = (widest + dpToPx(28f)).coerceAtMost(width.toFloat())
            // The setting is a percentage, so 50 becomes alpha 127.
            backdropPaint.alpha = (settings.background * 255 / 100).coerceIn(0, 255)
            canvas.drawRoundRect(
                RectF((width - bgWidth) / 2f, y - dpToPx(10f), (width + bgWidth) / 2f, bottom + dpToPx(6f)),
                dpToPx(12f), dpToPx(12f), backdropPaint
            )
        }
        // Outlines appear only without word boxes and with a backdrop under 50%; showRomaji gates
        // the upper layout of translation rows.
        val showOutline = !settings.boxes && settings.background < 50
        val showRomaji = settings.background < 50

        for (row in rows) {
            var langY = y
            for (lang in row.rows) if (lang is LayoutPair) {
                canvas.save()
                // Moves to the left edge of the maxWidth band, where the centered layouts were
                // built, plus the 4 dp top margin.
                canvas.translate((width - maxWidth) / 2f, langY + dpToPx(4f))
                if (showRomaji) lang.upperLayout.draw(canvas)
                lang.lowerLayout.draw(canvas)
                canvas.restore()
                // Advances by the same height buildRows counted for this translation.
                langY += lang.lowerLayout.height + 2 * dpToPx(4f)
            } else {
                val items = (lang as LineList).items as List<List<OverlayConfig>>
                for ((lineIndex, line) in items.withIndex()) {
                    val savedChunk = row.rowStep
                    val lineWidth = measureRowWidth(line)
                    val left = (width - lineWidth) / 2f
                    // base is the top of this text line, and boxBottom stops 4 dp short of the
                    // next line.
                    val base = lineIndex * savedChunk + langY
                    val boxBottom = savedChunk + base - dpToPx(4f)

                    var x = left
                    // The baseline sits topPadding below the line top, plus the bold ascent.
                    val baseline = row.topPadding + base - boldTextPaint.ascent()
                    for (seg in line) {
                        val tokenIndex = seg.tokenIndex
                        val sentence = row.sentence
                        // Only segments that point at a token flagged isWord get boxes, hit areas
                        // and karaoke.
                        val isWord = tokenIndex != null &&
                            sentence.optJSONArray("tokens")?.optJSONObject(tokenIndex)?.optBoolean("isWord") == true
                        val radius = dpToPx(5f)
                        val segWidth = seg.width
                        val right = x + segWidth
                        val box = RectF(x, base, right, boxBottom)
                        val runIndex = row.index
                        // Hit boxes use view coordinates and the base word's ref, so a folded
                        // suffix shares its word's box.
                        if (isWord) hitBoxes.add(Pair(RectF(box), Pair(runIndex, tokenIndex!!)))
                        val selected = tokenIndex != null && selectedToken == Pair(runIndex, tokenIndex)
                        val underline = seg.underline
                        // In word-box mode, underlined (rare) words are dimmed unless selected.
                        val dimmed = underline && settings.boxes && !selected
                        if (selected) {
                            val half = radius / 2
                            // The selected box grows by half the corner radius on each side.
                            canvas.drawRoundRect(RectF(x - half, base - half, right + half, half + boxBottom), radius, radius, selectedPaint)
                        } else if (isWord && settings.boxes) {
                            canvas.drawRoundRect(box, radius, radius, if (underline) highlightBackgroundPaint else idleBackgroundPaint)
                        }
                        // Spoken words fade in over 140 ms and fade out over 320 ms.
                        if (isWord && settings.karaoke && !selected && highlights.isNotEmpty()) {
                            val token = tokenIndex!!
                            val now = lastDrawTime
                            var level = 0f
                            for (hl in highlights) {
                                // Highlights match by sentence object identity and token index.
                                if (hl.line === sentence && hl.index == token) {
                                    // 70 ms after start fadeIn is 0.5; 160 ms after the end the
                                    // fade-out factor is 0.5, so level is 0.25 and the alpha is
                                    // 17.
                                    val fadeIn = ((now - hl.startTime) / 140f).coerceIn(0f, 1f)
                                    val end = hl.cachedTime
                                    level = max(level, fadeIn * (if (end != null) 1f - ((now - end) / 320f).coerceIn(0f, 1f) else 1f))
                                }
                            }
                            if (level > 0f) {
                                // A fully spoken word reaches alpha 71.
                                wordHighlightPaint.alpha = (71 * level).toInt()
                                canvas.drawRoundRect(box, radius, radius, wordHighlightPaint)
                                // A partial level keeps frames coming until the fade completes.
                                if (level < 1f) animating = true
                            }
                        }
                        val spans = seg.spans
                        if (seg.label) {
                            // Labels are smaller than word text, so their baseline is raised by
                            // 35% of the size difference.
                            val labelY = baseline - (boldTextPaint.textSize - glossPaint.textSize) * 0.35f
                            if (showOutline) canvas.drawText(spans[0].first, x, labelY, glossOutlinePaint)
                            canvas.drawText(spans[0].first, x, labelY, glossPaint)
                        } else {
                            // Dimmed text, rare-word text and the segment's own color are chosen
                            // in that order.
                            boldTextPaint.color = if (dimmed) -0xe4e4e5 else if (underline && !selected) -0xd36b4 else seg.color
                            textPaint.color = if (dimmed) -0xa5ba00 else -1
                            val spansWidth = spans.sumOf { span ->
                                max(boldTextPaint.measureText(span.first), span.second?.let { textPaint.measureText(it) } ?: 0f).toDouble()
                            }.toFloat()
                            // Spans are centered within the segment, whose width may come from
                            // romaji or padding.
                            var spanX = (segWidth - spansWidth) / 2f + x
                            for ((spanText, reading) in spans) {
                                val textWidth = boldTextPaint.measureText(spanText)
                                val cell = max(textWidth, reading?.let { textPaint.measureText(it) } ?: 0f)
                                // Each span sits centered in a cell as wide as the larger of its
                                // text and its reading.
                                val textX = (cell - textWidth) / 2f + spanX
                                if (showOutline) canvas.drawText(spanText, textX, baseline, boldOutlinePaint)
                                canvas.drawText(spanText, textX, baseline, boldTextPaint)
                                if (reading != null) {
                                    val readingX = (cell - textPaint.measureText(reading)) / 2f + spanX
                                    // Readings are drawn from the line top, inside the height
                                    // reserved above the base text.
                                    val readingY = base - textPaint.ascent()
                                    if (showOutline) canvas.drawText(reading, readingX, readingY, textOutlinePaint)
                                    canvas.drawText(reading, readingX, readingY, textPaint)
                                }
                                spanX += cell
                            }
                            // Colors are restored because the paints are shared by every segment
                            // and by measurement.
                            boldTextPaint.color = -1
                            textPaint.color = -1
                            val romaji = seg.romaji
                            if (romaji != null) {
                                romajiPaint.color = if (dimmed) -0xb5c500 else -0x652930
                                val romajiX = (segWidth - romajiPaint.measureText(romaji)) / 2f + x
                                // Romaji hangs below the descent of the base text.
                                val romajiY = boldTextPaint.descent() + baseline - romajiPaint.ascent()
                                if (showOutline) canvas.drawText(romaji, romajiX, romajiY, romajiOutlinePaint)
                                canvas.drawText(romaji, romajiX, romajiY, romajiPaint)
                                romajiPaint.color = -0x652930
                            }
                        }
                        // Advances by the same width and gap used in measureRowWidth, so centered
                        // rows end where computed.
                        x = getFuriganaGap() + segWidth + x
                    }
                }
                // The next language row starts below every text line of this one.
                langY += items.size * row.rowStep
            }
            // Each sentence block is followed by the same gap used when fitting.
            y += row.blockHeight + gap
        }

        // Requests the next frame only while a fade is in progress.
        if (animating) postInvalidateOnAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 1080 px at density 2 is 540 dp, giving 1; 720 px at density 2 gives 0.67, raised to 0.7.
        scale = (h / resources.displayMetrics.density / 540f).coerceIn(0.7f, 1f)
        cachedRows = null
        invalidate()
    }

    fun setDisplay(d: DisplaySettings) {
        // An equal settings object returns without dropping the cache.
        if (d == settings) return
        settings = d
        cachedRows = null
        invalidate()
    }

    /** Marks the words now spoken; words no longer spoken start fading out and are dropped after 320 ms. */
    fun setSpoken(now: Map<Int, SpokenToken>) {
        val time = SystemClock.uptimeMillis()
        // Map keys are sentence indices; keys outside the list are dropped, and the rest become
        // (sentence object, token index) pairs.
        val current = now.mapNotNull { (index, value) -> sentences.getOrNull(index)?.let { Pair(it, value.token) } }
        var changed = false
        for (hl in highlights) {
            // A word that stopped being spoken starts its fade-out once, because cachedTime is
            // then no longer null.
            if (hl.cachedTime == null && current.none { it.first === hl.line && it.second == hl.index }) {
                hl.cachedTime = time
                changed = true
            }
        }
        for ((sentence, token) in current) {
            // A word spoken again while fading gets a new entry; the draw takes the maximum level
            // of both.
            if (highlights.none { it.line === sentence && it.index == token && it.cachedTime == null }) {
                highlights.add(SubtitleLine(sentence, token, time))
                changed = true
            }
        }
        // Finished fades are pruned only here, so entries outlive 320 ms until the next call.
        highlights.removeAll { val end = it.cachedTime; end != null && time - end > 320 }
        if (changed) invalidate()
    }

    companion object {
        /**
         * Stroke style with round joins; text size and stroke width come later from
         * updateTextSizes.
         */
        private fun createOutlinePaint(): TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            color = -0x1000000
        }
    }
}
