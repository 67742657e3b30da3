package edu.evbetra.library.update;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class HtmlParser {
    /**
     * Lazy loading holder for the schema shared by all parses
     */
    private static class SchemaHolder {
        private static final HTMLSchema schema = new HTMLSchema();
    }

    /**
     * Lets callers do their own processing on the Editable when a tag
     * is encountered during parsing.
     */
    public interface TagHandler {

        /**
         * This method will be called when a tag is encountered.
         * @param opening tells whether the tag is an opening tag or a close tag.
         * @param tag is the name of the HTML tag encountered
         * @param output is the text being built into Spannable.  You can attach
         * things to it as you like.
         * @param attributes is the list of attributes associated with the tag.
         */
        public abstract void handleTag(boolean opening, String tag,
                                       Editable output, Attributes attributes);
    }

    /**
     * Supplies the drawables shown for images in the HTML.
     */
    public interface ImageGetter {
        /**
         * @return the drawable to be displayed
         */
        public abstract Drawable getDrawable(String source, String state, String scheme);
    }

    public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
        Parser reader = new Parser();
        try {
            reader.setProperty(Parser.schemaProperty, SchemaHolder.schema);
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }
        HtmlToSpannedConverter parser = new HtmlToSpannedConverter(source, imageGetter,  tagHandler, reader);
        return parser.convert();
    }
}
