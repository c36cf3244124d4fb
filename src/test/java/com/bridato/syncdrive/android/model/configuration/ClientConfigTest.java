/*
 * Checks that a client config XML, once parsed and applied, reaches ApiConfigManager, and that a
 * malformed value stops the parse before anything is applied. JUnit makes a new instance for each
 * test, so each test builds its own graph and starts with nothing applied.
 */
package com.bridato.syncdrive.android.model.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridato.syncdrive.android.model.ModelTestGraph;
import com.bridato.syncdrive.android.model.datalayer.api.sng.resp.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The client config XML, read by XmlConfigParser and applied by SncConfiguration, gives
 * ApiConfigManager its values (the start path's configuration).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ClientConfigTest {

    private final ModelTestGraph graph = new ModelTestGraph();

    /**
     * Wraps the given elements in a config root and parses them with the graph's parser factory,
     * so "<a/>" is read as the whole document <config><a/></config>.
     */
    private Config parse(String body) throws Exception {
        return graph.configParserFactory.createParser(ModelTestGraph.xml("<config>" + body + "</config>"))
                .parseConfig();
    }

    @Test
    public void appliedClientConfigGivesApiConfigManagerItsValues() throws Exception {
        assertFalse(graph.apiConfigManager.isConfigReady());

        graph.snc.applyConfig(parse("<uploadSizeLimitKb>2048</uploadSizeLimitKb>"
                + "<maxDownloadSizeKb>4096</maxDownloadSizeKb>"
                + "<documentExtensions>pdf,doc</documentExtensions>"), ConfigChangedType.CLIENT);

        // Not ready before applyConfig and ready after it with the CLIENT change type; the three
        // values then read back exactly as given.
        assertTrue(graph.apiConfigManager.isConfigReady());
        assertEquals(2048, graph.apiConfigManager.getMaxUploadSizeKb());
        assertEquals(4096, graph.apiConfigManager.getMaxDownloadSizeKb());
        assertEquals("pdf,doc", graph.apiConfigManager.getDocumentExtensions());
    }

    @Test
    public void malformedSizeEndsTheParse() throws Exception {
        try {
            parse("<uploadSizeLimitKb>lots</uploadSizeLimitKb>");
            fail("a non-numeric size must end the parse");
        } catch (XmlPullParserException expected) {
            // no partial config is returned
        }
        // The parse threw before applyConfig could be reached, so the manager is still not ready.
        assertFalse(graph.apiConfigManager.isConfigReady());
    }
}
