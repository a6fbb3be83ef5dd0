package com.midenor.apps.ebookreader.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.formats.FormatReader;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The reader's book store. Each opened book is copied into the storage path under the SHA-1 of
 * its content, with its reading info beside it as JSON and its cover as PNG.
 */
public class Storage {
    static final String JSON = ".json";
    static final String COVER = ".png";

    Context context;

    public Storage(Context context) {
        this.context = context;
    }

    public static File getStoragePath(Context context) {
        File dir = new File(context.getFilesDir(), "books");
        dir.mkdirs();
        return dir;
    }

    public File getStoragePath() {
        return getStoragePath(context);
    }

    /**
     * Copies the book into storage, unless a copy with the same content is there, and gives it
     * its stored reading info or a new one titled from its file name.
     */
    public Book load(Uri uri) {
        String name = com.github.axet.androidlibrary.app.Storage.getName(context, uri);
        String ext = com.github.axet.androidlibrary.app.Storage.getExt(name);
        File tmp = new File(getStoragePath(), "import.tmp");
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            try (InputStream is = context.getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(tmp)) {
                if (is == null) {
                    throw new IOException("Unable to open " + uri);
                }
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = is.read(buf)) != -1) {
                    sha.update(buf, 0, n);
                    os.write(buf, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) {
                hex.append(String.format("%02x", b));
            }
            File file = new File(getStoragePath(), ext.isEmpty() ? hex.toString() : hex + "." + ext);
            if (file.exists()) {
                tmp.delete();
            } else if (!tmp.renameTo(file)) {
                throw new IOException("Unable to store " + file);
            }
            Book book = stored(file);
            try {
                book.info = new RecentInfo(context, recentUri(book));
            } catch (RuntimeException e) { // no record yet, or one that does not parse
                book.info = new RecentInfo();
                book.info.title = baseName(name);
            }
            return book;
        } catch (IOException | NoSuchAlgorithmException e) {
            tmp.delete();
            throw new RuntimeException(e);
        }
    }

    /**
     * Opens the book with the engine. A book never saved takes its title and authors from the
     * book's own metadata when it has them.
     */
    public FBook read(Book book) {
        File file = new File(book.url.getPath());
        String ext = com.github.axet.androidlibrary.app.Storage.getExt(file.getName());
        try {
            BookModel model = FormatReader.read(file, ext);
            if (!new File(recentUri(book).getPath()).exists()) {
                if (model.title != null && !model.title.trim().isEmpty()) {
                    book.info.title = model.title.trim();
                }
                if (model.authors != null && !model.authors.trim().isEmpty()) {
                    book.info.authors = model.authors.trim();
                }
            }
            return new FBook(book.info, model);
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Unable to read " + file.getName() + ": " + e.getMessage(), e);
        }
    }

    public Uri recentUri(Book book) {
        return Uri.fromFile(new File(getStoragePath(), baseName(book.url.getLastPathSegment()) + JSON));
    }

    /**
     * The book in storage at the file, with its cover when it has one.
     */
    Book stored(File file) {
        Book book = new Book(file);
        File cover = coverFile(context, book);
        book.cover = cover.exists() ? cover : null;
        return book;
    }

    static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Writes the book's reading info, stamped with the time of this save.
     */
    public void save(Book book) {
        book.info.last = System.currentTimeMillis();
        File f = new File(recentUri(book).getPath());
        try {
            Files.write(f.toPath(), book.info.save().toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void delete(Book book) {
        new File(book.url.getPath()).delete();
        new File(recentUri(book).getPath()).delete();
        coverFile(context, book).delete();
    }

    /**
     * Moves the file into the folder, when it is not there already, and gives its new Uri.
     */
    public Uri move(Uri uri, File dir) {
        File from = new File(uri.getPath());
        File to = new File(dir, from.getName());
        if (!from.equals(to) && !from.renameTo(to)) {
            throw new RuntimeException("Unable to move " + from);
        }
        return Uri.fromFile(to);
    }

    /**
     * The books in storage that have a reading record, the most recently saved first.
     */
    public ArrayList<Book> list() {
        ArrayList<Book> books = new ArrayList<>();
        File[] files = getStoragePath().listFiles();
        if (files == null) {
            return books;
        }
        for (File f : files) {
            String n = f.getName();
            if (!f.isFile() || n.endsWith(JSON) || n.endsWith(COVER) || n.endsWith(".tmp")) {
                continue;
            }
            Book book = stored(f);
            try {
                book.info = new RecentInfo(context, recentUri(book));
            } catch (RuntimeException e) { // never read to the end of a visit, or unreadable
                continue;
            }
            books.add(book);
        }
        Collections.sort(books, (a, b) -> Long.compare(b.info.last, a.info.last));
        return books;
    }

    public static File coverFile(Context context, Book book) {
        return new File(getStoragePath(context), baseName(book.url.getLastPathSegment()) + COVER);
    }

    /**
     * Draws a plain card with the book's title and authors into the file as PNG.
     */
    public void createCover(FBook fbook, File file) {
        int w = 240;
        int h = 360;
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(0x1E, 0x5A, 0xA8));
        Paint frame = new Paint();
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4);
        canvas.drawRect(12, 12, w - 12, h - 12, frame);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(26);
        String text = getTitle(fbook.info) + (fbook.info.authors == null ? "" : "\n\n" + fbook.info.authors);
        StaticLayout layout = new StaticLayout(text, paint, w - 48, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        canvas.save();
        canvas.translate(24, 48);
        layout.draw(canvas);
        canvas.restore();
        try (OutputStream os = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            bm.recycle();
        }
    }

    /**
     * The title to name a file after: characters a file name cannot hold become '_', and a
     * missing title is "Untitled".
     */
    public static String getTitle(RecentInfo info) {
        String t = info.title == null ? "" : info.title.trim();
        return t.isEmpty() ? "Untitled" : t.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static class Book {
        public Uri url;
        public RecentInfo info;
        public File cover;

        public Book(File file) {
            url = Uri.fromFile(file);
        }
    }

    /**
     * An opened book: its reading info and the engine's model of it.
     */
    public static class FBook {
        public RecentInfo info;
        public BookModel model;

        public FBook(RecentInfo info, BookModel model) {
            this.info = info;
            this.model = model;
        }

        public void close() {
            model = null;
        }
    }

    /**
     * What is remembered of a book: title, authors, reading position, font sizes, bookmarks and
     * the time of the last save.
     */
    public static class RecentInfo {
        public String title;
        public String authors;
        public ZLTextPosition position;
        public Integer fontsize;
        public Map<String, Integer> fontsizes;
        public ArrayList<String> bookmarks;
        public long last;

        public RecentInfo() {
        }

        public RecentInfo(RecentInfo info) {
            title = info.title;
            authors = info.authors;
            position = info.position;
            fontsize = info.fontsize;
            fontsizes = info.fontsizes == null ? null : new HashMap<>(info.fontsizes);
            bookmarks = info.bookmarks == null ? null : new ArrayList<>(info.bookmarks);
            last = info.last;
        }

        /**
         * Reads the JSON record at the Uri; a missing or broken record throws RuntimeException.
         */
        public RecentInfo(Context context, Uri uri) {
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                load(new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException | NullPointerException e) {
                throw new RuntimeException(e);
            }
        }

        void load(JSONObject o) throws JSONException {
            title = o.optString("title", null);
            authors = o.optString("authors", null);
            JSONObject p = o.optJSONObject("position");
            if (p != null) {
                position = new ZLTextPosition(p.getInt("paragraph"), p.getInt("element"), p.getInt("char"));
            }
            fontsize = o.has("fontsize") ? o.getInt("fontsize") : null;
            JSONObject sizes = o.optJSONObject("fontsizes");
            if (sizes != null) {
                fontsizes = new HashMap<>();
                for (Iterator<String> i = sizes.keys(); i.hasNext(); ) {
                    String k = i.next();
                    fontsizes.put(k, sizes.getInt(k));
                }
            }
            org.json.JSONArray marks = o.optJSONArray("bookmarks");
            if (marks != null) {
                bookmarks = new ArrayList<>();
                for (int i = 0; i < marks.length(); i++) {
                    bookmarks.add(marks.getString(i));
                }
            }
            last = o.optLong("last", 0);
        }

        JSONObject save() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("title", title);
            o.put("authors", authors);
            if (position != null) {
                JSONObject p = new JSONObject();
                p.put("paragraph", position.getParagraphIndex());
                p.put("element", position.getElementIndex());
                p.put("char", position.getCharIndex());
                o.put("position", p);
            }
            o.put("fontsize", fontsize);
            if (fontsizes != null) {
                o.put("fontsizes", new JSONObject(fontsizes));
            }
            if (bookmarks != null) {
                o.put("bookmarks", new org.json.JSONArray(bookmarks));
            }
            o.put("last", last);
            return o;
        }

        /**
         * Whether the font sizes equal these, a missing map counting as an empty one.
         */
        public boolean equals(Map<String, Integer> fontsizes) {
            Map<String, Integer> a = this.fontsizes == null ? Collections.emptyMap() : this.fontsizes;
            Map<String, Integer> b = fontsizes == null ? Collections.emptyMap() : fontsizes;
            return a.equals(b);
        }

        /**
         * Takes the stored font sizes that this record lacks, and the stored save time.
         */
        public void merge(Map<String, Integer> fontsizes, long last) {
            if (fontsizes != null) {
                if (this.fontsizes == null) {
                    this.fontsizes = new HashMap<>();
                }
                for (Map.Entry<String, Integer> e : fontsizes.entrySet()) {
                    if (!this.fontsizes.containsKey(e.getKey())) {
                        this.fontsizes.put(e.getKey(), e.getValue());
                    }
                }
            }
            this.last = last;
        }
    }
}
