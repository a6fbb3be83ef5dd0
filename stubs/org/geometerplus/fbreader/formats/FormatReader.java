/*
 * Plain stand-in for the FBReader book engine, which no registry here serves: the members this
 * app calls. It reads txt, rtf, fb2, epub and pdf books into paragraphs, metadata and a table of
 * contents; the app's own FBReaderView draws them.
 */
package org.geometerplus.fbreader.formats;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Reads a book file by its extension. Formats the engine has no reader for are refused with an
 * IOException that names the format.
 */
public class FormatReader {

    public static BookModel read(File file, String ext) throws IOException {
        BookModel model = new BookModel();
        switch (ext.toLowerCase(Locale.ROOT)) {
            case "txt":
                readLines(model, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                break;
            case "rtf":
                readRtf(model, file);
                break;
            case "fb2":
                readFb2(model, file);
                break;
            case "epub":
                readEpub(model, file);
                break;
            case "pdf":
                readPdf(model, file);
                break;
            // This stub reads only these five formats, while the FBReader engine it imitates also
            // opens other books, such as mobi and html.
            default:
                throw new IOException("Unsupported format: " + ext);
        }
        return model;
    }

    static void readLines(BookModel model, String text) {
        for (String line : text.replace("\uFEFF", "").split("\\r?\\n|\\r")) {
            model.addParagraph(line);
        }
    }

    static void readRtf(BookModel model, File file) throws IOException {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        try (InputStream is = new FileInputStream(file)) {
            new RTFEditorKit().read(is, doc, 0);
            readLines(model, doc.getText(0, doc.getLength()));
        } catch (BadLocationException | RuntimeException e) {
            throw new IOException("Unreadable rtf: " + e.getMessage(), e);
        }
    }

    /**
     * FictionBook: title and authors from title-info, paragraphs from the bodies, and a contents
     * entry for each titled section, nested as the sections are.
     */
    static void readFb2(BookModel model, File file) throws IOException {
        Document doc;
        try (InputStream is = new FileInputStream(file)) {
            doc = Jsoup.parse(is, null, "", Parser.xmlParser());
        }
        if (doc.selectFirst("FictionBook") == null) {
            throw new IOException("Not a FictionBook file");
        }
        Element info = doc.selectFirst("description > title-info");
        if (info != null) {
            Element title = info.selectFirst("book-title");
            model.title = title == null ? null : title.text();
            List<String> authors = new ArrayList<>();
            for (Element a : info.select("author")) {
                authors.add(a.children().eachText().stream().reduce((x, y) -> x + " " + y).orElse(a.text()));
            }
            model.authors = authors.isEmpty() ? null : String.join(", ", authors);
        }
        for (Element body : doc.select("FictionBook > body")) {
            readFb2Section(model, body, model.TOCTree);
        }
    }

    static void readFb2Section(BookModel model, Element section, TOCTree parent) {
        TOCTree node = parent;
        for (Element e : section.children()) {
            switch (e.tagName()) {
                case "title":
                    if (section.tagName().equals("section")) {
                        node = new TOCTree(parent, e.text(), model.paragraphs.size());
                    }
                    model.addParagraph(e.text());
                    break;
                case "section":
                    readFb2Section(model, e, node);
                    break;
                case "p":
                case "subtitle":
                case "v":
                case "text-author":
                    model.addParagraph(e.text());
                    break;
                default:
                    for (Element p : e.select("p, v, subtitle, text-author")) {
                        model.addParagraph(p.text());
                    }
            }
        }
    }

    /**
     * EPUB: the package named by META-INF/container.xml gives the metadata and the reading order;
     * each document's headings and paragraphs become paragraphs, and its h1 to h3 headings the
     * contents, h2 under the h1 before it and h3 under the h2.
     */
    static void readEpub(BookModel model, File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Document container = Jsoup.parse(entry(zip, "META-INF/container.xml"), "", Parser.xmlParser());
            Element rootfile = container.selectFirst("rootfile");
            if (rootfile == null) {
                throw new IOException("No package in epub");
            }
            String opfPath = rootfile.attr("full-path");
            String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            Document opf = Jsoup.parse(entry(zip, opfPath), "", Parser.xmlParser());
            Element title = opf.selectFirst("dc|title");
            model.title = title == null ? null : title.text();
            List<String> authors = new ArrayList<>();
            for (Element a : opf.select("dc|creator")) {
                authors.add(a.text());
            }
            model.authors = authors.isEmpty() ? null : String.join(", ", authors);
            Map<String, String> hrefs = new HashMap<>();
            for (Element item : opf.select("manifest > item")) {
                hrefs.put(item.attr("id"), item.attr("href"));
            }
            TOCTree[] levels = new TOCTree[4];
            levels[0] = model.TOCTree;
            for (Element ref : opf.select("spine > itemref")) {
                String href = hrefs.get(ref.attr("idref"));
                if (href == null) {
                    continue;
                }
                Document page = Jsoup.parse(entry(zip, base + href));
                for (Element e : page.body().select("h1, h2, h3, h4, h5, h6, p")) {
                    int level = e.tagName().charAt(0) == 'h' ? e.tagName().charAt(1) - '0' : 0;
                    if (level >= 1 && level <= 3 && !e.text().trim().isEmpty()) {
                        TOCTree parent = model.TOCTree;
                        for (int i = level - 1; i > 0; i--) {
                            if (levels[i] != null) {
                                parent = levels[i];
                                break;
                            }
                        }
                        levels[level] = new TOCTree(parent, e.text().trim(), model.paragraphs.size());
                        for (int i = level + 1; i < levels.length; i++) {
                            levels[i] = null;
                        }
                    }
                    model.addParagraph(e.text());
                }
            }
        }
    }

    static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        if (e == null) {
            throw new IOException("Missing " + name + " in epub");
        }
        try (InputStream is = zip.getInputStream(e)) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * PDF through Apache PDFBox: the document information's title and author, and the lines of
     * each page's text as paragraphs.
     */
    static void readPdf(BookModel model, File file) throws IOException {
        try (PDDocument doc = PDDocument.load(file)) {
            PDDocumentInformation info = doc.getDocumentInformation();
            model.title = info.getTitle();
            model.authors = info.getAuthor();
            readLines(model, new PDFTextStripper().getText(doc));
        }
    }
}
