/*
 * Feeds literal XML documents, built with ModelTestGraph.xml, through the file, folder and
 * playlist parsers that the factories create, and checks the nodes and totals they read. The
 * converter, log and API config come from ModelTestGraph, so no server is involved.
 */
package com.bridato.syncdrive.android.model.transport.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bridato.syncdrive.android.model.ModelTestGraph;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The DV answers the browse and playlist screens rest on: search results into file nodes and
 * their total, playlist totals.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DvXmlParsersTest {

    private final ModelTestGraph graph = new ModelTestGraph();
    /**
     * A single factory serves the search tests, and TypeRecognized shares the same API config.
     */
    private final XmlFileParserFactoryImpl fileParsers = new XmlFileParserFactoryImpl(graph.converter,
            graph.log, graph.apiConfigManager, new TypeRecognized(graph.apiConfigManager));

    @Test
    public void searchResultsGiveTheFilesAndTheTotal() throws Exception {
        // The total comes from the root's totalCount attribute and is not counted from the files:
        // 41 against two file elements. The second file has no contentToken, yet it still parses
        // in its place.
        XmlFileParser parser = fileParsers.createParser(ModelTestGraph.xml("<searchResults totalCount=\"41\">"
                + "<file><name>beach.jpg</name><size>2048</size><contentToken>t1</contentToken></file>"
                + "<file><name>talk.mp4</name><size>4096</size></file></searchResults>"));

        List<FileNode> files = parser.parseFiles();

        assertEquals(41, parser.getTotalCount());
        assertEquals(2, files.size());
        assertEquals("beach.jpg", files.get(0).getTitle());
        assertEquals(2048, files.get(0).getSize());
        assertEquals("t1", files.get(0).getContentToken());
        assertEquals("talk.mp4", files.get(1).getTitle());
    }

    @Test
    public void nodeCollectionKeepsTheFirstFilesName() throws Exception {
        FolderNode root = new XmlFolderParserFactoryImpl(graph.converter, graph.log, graph.apiConfigManager)
                .createParser(ModelTestGraph.xml("<nodeCollection totalCount=\"2\">"
                        + "<file><name>beach.jpg</name></file><file><name>talk.mp4</name></file></nodeCollection>"))
                .parseFolder();

        // Both files come back in document order, and the second name does not overwrite the
        // first.
        assertEquals(2, root.getFiles().size());
        assertEquals("beach.jpg", root.getFiles().get(0).getTitle());
        assertEquals("talk.mp4", root.getFiles().get(1).getTitle());
    }

    @Test
    public void badTimelineDateEndsTheParse() throws Exception {
        // A Timeline-Date system attribute whose text is not a date makes parseFiles throw
        // XmlPullParserException instead of skipping the file.
        try {
            fileParsers.createParser(ModelTestGraph.xml("<searchResults><file><name>a.jpg</name>"
                    + "<systemAttribute name=\"Timeline-Date\">yesterday</systemAttribute></file></searchResults>"))
                    .parseFiles();
            fail("an unreadable timeline date must end the parse");
        } catch (XmlPullParserException expected) {
            // the managers turn this into err_xml
        }
    }

    @Test
    public void playlistTotalIsZeroWhenMissingOrUnreadable() throws Exception {
        XmlPlaylistParserFactoryImpl playlists = new XmlPlaylistParserFactoryImpl(graph.converter, graph.log,
                graph.apiConfigManager, null);

        // The total falls back to 0 both when the attribute is absent and when it is not a number,
        // while "7" reads as 7.
        assertEquals(7, playlists.createParser(ModelTestGraph.xml("<playlist totalCount=\"7\"/>"),
                "owner", null, null, null).parsePlaylist().getTotalCount());
        assertEquals(0, playlists.createParser(ModelTestGraph.xml("<playlist/>"),
                "owner", null, null, null).parsePlaylist().getTotalCount());
        assertEquals(0, playlists.createParser(ModelTestGraph.xml("<playlist totalCount=\"many\"/>"),
                "owner", null, null, null).parsePlaylist().getTotalCount());
    }
}
