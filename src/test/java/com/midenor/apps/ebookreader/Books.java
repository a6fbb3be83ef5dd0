/*
 * Writes small books on disk for the tests: plain text, RTF, FB2, EPUB and PDF, each with known
 * titles, authors or lines that the tests look for later. txt, rtf and fb2 build a string and pass
 * it to write. epub adds each part through entry into one zip. pdf draws one page with PDFBox.
 * Each method returns the File it wrote and replaces any file of the same name.
 */
package com.midenor.apps.ebookreader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes small books of each format the reader opens.
 */
public class Books {

    /**
     * Writes one numbered line per paragraph, counting from 1. For example, 2 gives "Paragraph 1
     * …" and "Paragraph 2 …", each ending in a newline. A count of 0 or less gives an empty file.
     */
    public static File txt(File dir, String name, int paragraphs) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= paragraphs; i++) {
            b.append("Paragraph ").append(i).append(" of the story goes on for a little while.\n");
        }
        return write(new File(dir, name), b.toString());
    }

    public static File rtf(File dir, String name) throws IOException {
        // One font table and two lines split by \par, so a reader should show two separate lines.
        return write(new File(dir, name), "{\\rtf1\\ansi{\\fonttbl\\f0\\fswiss Helvetica;}\\f0 Rich first line.\\par Rich second line.\\par}");
    }

    public static File fb2(File dir, String name) throws IOException {
        // The body nests two levels: Part One holds Chapter 1 and Chapter 2, while Part Two has
        // text of its own. Author and title sit in title-info.
        return write(new File(dir, name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Anna</first-name><last-name>Field</last-name></author>"
                + "<book-title>River Tales</book-title></title-info></description><body>"
                + "<section><title><p>Part One</p></title>"
                + "<section><title><p>Chapter 1</p></title><p>The river was wide.</p></section>"
                + "<section><title><p>Chapter 2</p></title><p>The boat was small.</p></section></section>"
                + "<section><title><p>Part Two</p></title><p>The sea was near.</p></section>"
                + "</body></FictionBook>");
    }

    public static File epub(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // The mimetype entry comes first. container.xml points to OEBPS/content.opf, whose spine
        // lists c1 and then c2, and whose metadata gives the title and creator.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            entry(zip, "mimetype", "application/epub+zip");
            entry(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            entry(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Sky Notes</dc:title><dc:creator>Ben Hill</dc:creator></metadata>"
                    + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            // c1 has an h1 and an h2 heading, and c2 a single h1, so the chapters hold three
            // headings in all.
            entry(zip, "OEBPS/c1.xhtml", "<html><body><h1>Clouds</h1><p>Clouds drift by.</p><h2>Rain</h2><p>Rain falls.</p></body></html>");
            entry(zip, "OEBPS/c2.xhtml", "<html><body><h1>Stars</h1><p>Stars shine at night.</p></body></html>");
        }
        return f;
    }

    public static File pdf(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
                s.beginText();
                s.setFont(PDType1Font.HELVETICA, 12);
                // Starts the text 72 points from the left edge and 700 from the bottom of PDPage's
                // default page size.
                s.newLineAtOffset(72, 700);
                s.showText("Portable words on a page.");
                s.endText();
            }
            // Title and author go into the document information dictionary; LibraryTest expects to
            // see them back as the row's title and author.
            doc.getDocumentInformation().setTitle("Paper Book");
            doc.getDocumentInformation().setAuthor("Cara Stone");
            doc.save(f);
        }
        return f;
    }

    /**
     * Each call closes its entry before returning, so the next putNextEntry starts a fresh one.
     */
    static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Files.write with no options creates the file or truncates an existing one before writing the
     * UTF-8 bytes.
     */
    public static File write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
