/*
 * SAX handler fed by a TagSoup parser that builds a Spanned from HTML: text with collapsed white
 * space, line breaks for br, p, div, ul, ol and li, bold, italic, underline, sub, sup, font colour, and images
 * from the ImageGetter (source = src, state = alt, scheme = the src's URI scheme). Every tag is then
 * handed to the TagHandler as well, opening tags with their attributes and closing ones with null.
 */
package edu.evbetra.library.update;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class HtmlToSpannedConverter extends DefaultHandler {
    private final String source;
    private final HtmlParser.ImageGetter imageGetter;
    private final HtmlParser.TagHandler tagHandler;
    private final Parser reader;
    private final SpannableStringBuilder out = new SpannableStringBuilder();
    /** Start offset and span (or null) of each open element, innermost last. */
    private final List<Integer> starts = new ArrayList<>();
    private final List<Object> spans = new ArrayList<>();

    HtmlToSpannedConverter(String source, HtmlParser.ImageGetter imageGetter, HtmlParser.TagHandler tagHandler, Parser reader) {
        this.source = source;
        this.imageGetter = imageGetter;
        this.tagHandler = tagHandler;
        this.reader = reader;
    }

    Spanned convert() {
        reader.setContentHandler(this);
        try {
            reader.parse(new InputSource(new StringReader(source)));
        } catch (IOException | SAXException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    @Override
    public void startElement(String uri, String tag, String qName, Attributes attributes) {
        Object span = null;
        if (tag.equals("br")) {
            out.append('\n');
        } else if (tag.equals("p") || tag.equals("div") || tag.equals("ul") || tag.equals("ol") || tag.equals("li")) {
            lineBreak();
        } else if (tag.equals("b") || tag.equals("strong")) {
            span = new StyleSpan(Typeface.BOLD);
        } else if (tag.equals("i") || tag.equals("em")) {
            span = new StyleSpan(Typeface.ITALIC);
        } else if (tag.equals("u")) {
            span = new UnderlineSpan();
        } else if (tag.equals("sub")) {
            span = new SubscriptSpan();
        } else if (tag.equals("sup")) {
            span = new SuperscriptSpan();
        } else if (tag.equals("font") && attributes.getValue("color") != null) {
            try {
                span = new ForegroundColorSpan(Color.parseColor(attributes.getValue("color")));
            } catch (IllegalArgumentException e) {
                // an unknown colour leaves the text as it is
            }
        } else if (tag.equals("img") && imageGetter != null) {
            String src = attributes.getValue("src");
            Drawable drawable = imageGetter.getDrawable(src, attributes.getValue("alt"),
                    src == null ? null : Uri.parse(src).getScheme());
            if (drawable != null) {
                int len = out.length();
                out.append('\uFFFC');
                out.setSpan(new ImageSpan(drawable, src), len, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        starts.add(out.length());
        spans.add(span);
        if (tagHandler != null) {
            tagHandler.handleTag(true, tag, out, attributes);
        }
    }

    @Override
    public void endElement(String uri, String tag, String qName) {
        int start = starts.remove(starts.size() - 1);
        Object span = spans.remove(spans.size() - 1);
        if (span != null && start < out.length()) {
            out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (tag.equals("p") || tag.equals("div") || tag.equals("ul") || tag.equals("ol")) {
            lineBreak();
        }
        if (tagHandler != null) {
            tagHandler.handleTag(false, tag, out, null);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                int len = text.length();
                char prev = len > 0 ? text.charAt(len - 1) : out.length() > 0 ? out.charAt(out.length() - 1) : '\n';
                if (prev != ' ' && prev != '\n') {
                    text.append(' ');
                }
            } else {
                text.append(c);
            }
        }
        out.append(text);
    }

    /** Starts a new line unless the text is empty or already ends with one. */
    private void lineBreak() {
        int len = out.length();
        if (len > 0 && out.charAt(len - 1) != '\n') {
            out.append('\n');
        }
    }
}
