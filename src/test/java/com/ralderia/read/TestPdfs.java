/*
 * Builds, with Apache PDFBox, the PDF files the reader tests open; each is saved to the given
 * file, which is then returned. book adds an outline entry per page and an embedded text file, and
 * text and pages write one page per string. locked re-saves a book with password encryption. All
 * pages come from the private page helper, so text sits at the same positions in every file.
 */
package com.ralderia.read;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;

/** The PDFs the tests open: pages of text, an outline, an attachment, a password copy. */
public class TestPdfs {

	/** pages pages; page i says "Page i+1" and "Chapter i+1 apple" (apple once a page) */
	public static File book(File file, int pages) throws Exception {
		// Each page gets an outline entry "Chapter n" with a fit-page destination, so following it
		// shows the whole page.
		PDDocument doc = new PDDocument();
		PDDocumentOutline outline = new PDDocumentOutline();
		for (int i = 0; i < pages; i++) {
			PDPage page = page(doc, "Page " + (i + 1), "Chapter " + (i + 1) + " apple");
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle("Chapter " + (i + 1));
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(page);
			item.setDestination(dest);
			outline.addLast(item);
		}
		doc.getDocumentCatalog().setDocumentOutline(outline);
		// an attached file
		PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream("attached notes".getBytes("UTF-8")));
		ef.setSubtype("text/plain");
		ef.setSize(14);
		PDComplexFileSpecification fs = new PDComplexFileSpecification();
		fs.setFile("notes.txt");
		fs.setFileUnicode("notes.txt");
		fs.setEmbeddedFile(ef);
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		// The embedded-files name tree holds a single entry, keyed by the file name.
		tree.setNames(Collections.singletonMap("notes.txt", fs));
		PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
		names.setEmbeddedFiles(tree);
		doc.getDocumentCatalog().setNames(names);
		doc.getDocumentInformation().setTitle("Test Book");
		doc.save(file);
		doc.close();
		return file;
	}

	/** one page a text, the text a line at the top of its page */
	public static File text(File file, String... texts) throws Exception {
		// Parent folders are created first, so the file can be saved under a path that does not
		// exist yet.
		file.getParentFile().mkdirs();
		PDDocument doc = new PDDocument();
		for (String text : texts)
			page(doc, text);
		doc.save(file);
		doc.close();
		return file;
	}

	/** pages pages; page i says "Page i+1" */
	public static File pages(File file, int pages) throws Exception {
		// Makes the strings "Page 1" to "Page n", one per page, and hands them to text.
		String[] texts = new String[pages];
		for (int i = 0; i < pages; i++)
			texts[i] = "Page " + (i + 1);
		return text(file, texts);
	}

	/** a new letter-size page with the lines in black 24 pt Helvetica, from (72, 700) down, 40 pt apart */
	private static PDPage page(PDDocument doc, String... lines) throws Exception {
		PDPage page = new PDPage();
		doc.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(doc, page);
		cs.setNonStrokingColor(java.awt.Color.BLACK);
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA, 24);
		// The first line starts 72 pt from the left and 700 pt up. Each further line moves 40 pt
		// down from the one before, so a third line sits at y 620.
		cs.newLineAtOffset(72, 700);
		for (int i = 0; i < lines.length; i++) {
			if (i > 0)
				cs.newLineAtOffset(0, -40);
			cs.showText(lines[i]);
		}
		cs.endText();
		cs.close();
		return page;
	}

	/** a copy of book() that opens only with the user password */
	public static File locked(File file, int pages, String password) throws Exception {
		// The plain book is written first, then loaded back and re-saved encrypted over the same
		// file.
		book(file, pages);
		PDDocument doc = PDDocument.load(file);
		// The owner password is the user password with "owner-" in front. A default
		// AccessPermission grants every permission, so the password is needed only to open the
		// file.
		StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + password, password, new AccessPermission());
		policy.setEncryptionKeyLength(128);
		doc.protect(policy);
		doc.save(file);
		doc.close();
		return file;
	}
}
