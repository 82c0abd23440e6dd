/*
 * Working replacement for the EPUB reader library's Book, which no registry serves here. It keeps
 * only what the app calls and hands the reading on to epublib.
 */
package com.omt.epubreader.domain;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipFile;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.epub.EpubReader;

public class Book {

    private final Vector<String> chaptersData;

    /**
     * Reads the EPUB file at path. Each chapter is kept as its XHTML, in the spine's reading order.
     */
    public Book(String path) throws IOException {
        // epublib never returns from a file that is not a zip archive, so such a file is refused first.
        new ZipFile(path).close();
        InputStream in = new FileInputStream(path);
        try {
            List<SpineReference> spine = new EpubReader().readEpub(in).getSpine().getSpineReferences();
            if (spine.isEmpty()) {
                throw new IOException(path + " has no chapter to read");
            }
            chaptersData = new Vector<String>();
            for (SpineReference reference : spine) {
                Resource chapter = reference.getResource();
                chaptersData.add(new String(chapter.getData(), chapter.getInputEncoding()));
            }
        } finally {
            in.close();
        }
    }

    public Vector getChaptersData() {
        return chaptersData;
    }
}
