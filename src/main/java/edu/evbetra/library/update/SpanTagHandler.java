/*
 * Turns inline style attributes and list tags met during HTML parsing into Android spans on the
 * Editable being built. On an opening span, p or li tag, handleTag records the output length and
 * the style attribute under a depth-numbered key. On the matching close, applyStyles reads both
 * back and sets size, colour, background and alignment spans over the text produced in between.
 * ul, ol and dd tags push and pop tagStack, which applyListItemSpan reads when an li closes to add
 * a bullet or a number and indent. These maps and counters are never cleared as a whole, so state
 * carries across documents if an instance is reused.
 */
package edu.evbetra.library.update;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.util.Log;

import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class SpanTagHandler implements HtmlParser.TagHandler {

    private String style = "";

    /**
     * List tag names in nesting order. The last one chooses bullet or number, and the size sets
     * the ordered-list indent.
     */
    private Vector<String> tagStack = new Vector<>();

    /**
     * Resets to 0 whenever a ul, ol or dd opens or closes, so each ol numbers its items from 1.
     */
    private int listIndex = 0;

    /**
     * Both maps are keyed by tag name plus depth, such as "span2", and filled on open and read on
     * close.
     */
    private HashMap<String, String> styleMap = new HashMap<>();

    private HashMap<String, Integer> startIndexMap = new HashMap<>();

    /** How many tags of each name are open, so that a nested tag keeps its own start and style. */
    private HashMap<String, Integer> depthMap = new HashMap<>();

    private Context context;

    public SpanTagHandler(Context context) {
        this.context = context;
    }

    // convert sp to its equivalent px
    private static int spToPx(Context context, float sp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Rounds to the nearest pixel. For example, 16 sp at a scaledDensity of 2.0 gives 32.5,
        // which truncates to 32.
        return (int) (sp * scale + 0.5f);
    }

    /**
     * Returns the first run of digits, or an empty string when there is none. For example, "14px"
     * gives "14" and "1.5em" gives "1".
     */
    private static String extractDigits(String str) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    /**
     * Null attributes give an empty string, while a named attribute that is absent gives null.
     */
    private String getAttributeValue(Attributes attributes, String attName) {
        String attValue = null;
        if (attributes != null) {
            int len = attributes.getLength();
            for (int i = 0; i < len; i++) {
                if (attName.equals(attributes.getLocalName(i))) {
                    attValue = attributes.getValue(i);
                    break;
                }
            }
        } else {
            attValue = "";
        }
        return attValue;
    }

    private void applyListItemSpan(Editable text) {
        if (tagStack.lastElement().equals("ul")) {
            text.append("\n");
            String[] lines = text.toString().split("\n");
            int last = lines.length - 1;
            // split drops trailing empty strings, so after the newline is appended the last
            // element is the closing item's text. For example, "a\nbc" becomes "a\nbc\n" (length
            // 5), and start = 5 - 2 - 1 = 2, the start of "bc".
            int start = text.length() - lines[last].length() - 1;
            text.setSpan(new BulletSpan(15), start, text.length(), 0);
        } else if (tagStack.lastElement().equals("ol")) {
            listIndex++;
            text.append("\n");
            String[] lines = text.toString().split("\n");
            int last = lines.length - 1;
            int start = text.length() - lines[last].length() - 1;
            // The prefix goes in front of the line, so the first item reads "1. " followed by its
            // text.
            text.insert(start, listIndex + ". ");
            // Deeper nesting indents more: 15 px for each list tag currently open.
            text.setSpan(new LeadingMarginSpan.Standard(tagStack.size() * 15), start, text.length(), 0);
        }
    }

    private void applyStyles(Editable text, final String tagName, Context context) {
        String styles = styleMap.get(tagName);
        // startIndex is the output length saved when the tag opened. SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps text appended later from extending these spans.
        int startIndex = startIndexMap.get(tagName);
        int endIndex = text.length();

        if (TextUtils.isEmpty(styles)) {
            return;
        }

        // Spaces around names and values are dropped; a style whose value can't be read (a
        // font-size without digits, a colour such as rgb(...), a name with no value) is skipped.
        for (String style : styles.split(";")) {
            // For example, "font-size: 14px" splits into ["font-size", "14px"], giving a 14 sp
            // AbsoluteSizeSpan.
            String[] kv = style.trim().split("\\s*:\\s*");
            try {
                if (kv.length > 1) {
                    if ("font-size".equals(kv[0])) {
                        String fontSize = SpanTagHandler.extractDigits(kv[1]);
                        // An empty digit string makes Integer.valueOf throw NumberFormatException,
                        // which the IllegalArgumentException catch below handles.
                        int fs = Integer.valueOf(fontSize);
                        Log.i("tag", fs + "");
                        text.setSpan(new AbsoluteSizeSpan(spToPx(context, fs)), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("background-color".equals(kv[0])) {
                        // Color.parseColor throws IllegalArgumentException for values it cannot
                        // read, so only that style is dropped.
                        text.setSpan(new BackgroundColorSpan(Color.parseColor(kv[1])), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("color".equals(kv[0])) {
                        text.setSpan(new ForegroundColorSpan(Color.parseColor(kv[1])), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if ("text-align".equals(kv[0])) {
                        applyAlignment(text, tagName, kv[1]);
                    }
                }
            } catch (IllegalArgumentException e) {
                // the style is skipped
            }
        }
    }

    private void applyAlignment(Editable text, final String tagName, String alignment) {
        int startIndex = startIndexMap.get(tagName);
        int endIndex = text.length();

        // Values other than center, right or left, such as justify, keep ALIGN_NORMAL.
        AlignmentSpan.Standard alignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        if (alignment.equals("center")) {
            alignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
        } else if (alignment.equals("right")) {
            // ALIGN_OPPOSITE follows text direction, so it puts text on the right in left-to-right
            // text.
            alignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
        } else if (alignment.equals("left")) {
            alignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
        }

        text.setSpan(alignSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
        // The depth count is kept for every tag, including ones not handled below. Opens take
        // depth + 1 and closes take the depth before decrementing. For example, nested spans open
        // as span1 then span2 and close as span2 then span1, so each close finds its own start and
        // style.
        int depth = depthMap.containsKey(tag) ? depthMap.get(tag) : 0;
        depthMap.put(tag, opening ? depth + 1 : depth - 1);
        String key = tag + (opening ? depth + 1 : depth);

        if (tag.equals("span")) {
            if (opening) {
                startIndexMap.put(key, output.length());
                style = getAttributeValue(attributes, "style");
                styleMap.put(key, style);
            } else {
                applyStyles(output, key, context);
                // The style is cleared after use, and the next open of the same depth overwrites
                // it anyway.
                styleMap.put(key, "");
            }
        }

        if (tag.equals("p")) {
            if (opening) {
                startIndexMap.put(key, output.length());
                style = getAttributeValue(attributes, "style");
                styleMap.put(key, style);
            } else {
                applyStyles(output, key, context);
                styleMap.put(key, "");
            }
        }

        if (tag.equals("ul") || tag.equals("ol") || tag.equals("dd")) {
            if (opening) {
                tagStack.add(tag);
            } else {
                tagStack.remove(tag);
            }
            listIndex = 0;
        }

        // The list span runs first, since it appends the newline and number prefix. The styles
        // then cover that added text as well.
        if (tag.equals("li") && !opening) {
            applyListItemSpan(output);
            applyStyles(output, key, context);
            styleMap.put(key, "");
        } else if (tag.equals("li") && opening) {
            startIndexMap.put(key, output.length());
            style = getAttributeValue(attributes, "style");
            styleMap.put(key, style);
        }
    }
}
