/*
 * Checks file and XML helpers. FileUtils.copyFileOrDir copies a folder tree and returns 1, or 0
 * when any file fails. StorageUtil.saveStream returns false when the target cannot be written.
 * XmlParserHelper with LoadingInfoParser reads the loading element's fields, and the whitespace
 * text around that element is passed over.
 */
package com.duanqu.aizhufu.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageAndParsingRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The stream is UTF-8 encoded, to match the text the helpers read.
     */
    static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aFolderIsCopiedWholeAndAFailedFileFailsTheCopy() throws IOException {
        File source = folder.newFolder("bless");
        new File(source, "sub").mkdir();
        Files.write(new File(source, "a.png").toPath(), "a".getBytes());
        Files.write(new File(source, "sub/b.png").toPath(), "bb".getBytes());
        File copy = new File(folder.getRoot(), "copy/collect");
        // A return of 1 means the whole tree was copied, including the nested file sub/b.png.
        assertEquals(1, FileUtils.copyFileOrDir(source.getPath(), copy.getPath()));
        assertEquals("bb", new String(Files.readAllBytes(new File(copy, "sub/b.png").toPath())));

        // a folder where a.png is to be written makes that file's copy fail
        File blocked = folder.newFolder("blocked");
        // A directory already named a.png stands where the copied file must be written, so that
        // file cannot be created.
        new File(blocked, "a.png").mkdir();
        // One failed file makes the whole copy return 0, even though the other file, sub/b.png,
        // could still be written.
        assertEquals(0, FileUtils.copyFileOrDir(source.getPath(), blocked.getPath()));
    }

    @Test
    public void aStreamThatCannotBeStoredIsNotReportedAsSaved() throws IOException {
        new File(StorageUtil.rootDir).mkdirs();
        // A plain file named aizhufu-file occupies the path where a folder is needed. Saving under
        // aizhufu-file/bless therefore cannot create its directory.
        new File(StorageUtil.rootDir, "aizhufu-file").createNewFile();
        assertFalse(StorageUtil.saveStream("aizhufu-file/bless", "1.png", stream("png")));
        StringBuilder longName = new StringBuilder();
        // A 300-character name is longer than common file systems allow for a single name, so this
        // save also fails.
        for (int i = 0; i < 300; i++) {
            longName.append('x');
        }
        assertFalse(StorageUtil.saveStream("aizhufu", longName.toString(), stream("png")));
    }

    @Test
    public void textAroundTheLoadingElementIsPassedOver() {
        LoadingInfoParser parser = new LoadingInfoParser();
        // The newline and spaces between <r> and <loading> form text nodes outside the element.
        // The parser must not let them disturb the fields.
        XmlParserHelper.getInstance().parse(stream("<r>\n <loading><icon_uri>http://h.example/1.png</icon_uri>"
                + "<flag>1</flag></loading>\n</r>"), parser);
        assertEquals("http://h.example/1.png", parser.getInfo().getIconUri());
        assertEquals(1, parser.getInfo().getFlag());
    }
}
