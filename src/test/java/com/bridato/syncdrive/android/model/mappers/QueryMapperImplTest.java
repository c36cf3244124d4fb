/*
 * Maps a list screen's ListQueryDto to DV folder-detail parameters through a QueryMapperImpl wired
 * from ModelTestGraph, and checks the result.
 */
package com.bridato.syncdrive.android.model.mappers;

import static org.junit.Assert.assertNull;

import com.bridato.syncdrive.android.model.ModelTestGraph;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.timeline.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The list screens' queries mapped to the DV folder-detail request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueryMapperImplTest {

    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh graph and mapper.
     */
    private final ModelTestGraph graph = new ModelTestGraph();
    private final QueryMapperImpl mapper = new QueryMapperImpl(graph.apiConfigManager, graph.log, graph.converter,
            new PageCountHelper(graph.apiConfigManager), new DateHelper(null, null, graph.converter));

    @Test
    public void repositoryListingMapsWithoutASearchQuery() {
        ListQueryDto query = new ListQueryDto();
        // Only the item type is set; a repository listing carries no search text.
        query.setTypeOfItem("REPOSITORY");

        FolderDetailQueryParameters parameters = mapper.toFolderDetailQueryParameters(query);

        // A repository listing must leave the search query unset rather than empty.
        assertNull(parameters.getSearchQuery());
    }
}
