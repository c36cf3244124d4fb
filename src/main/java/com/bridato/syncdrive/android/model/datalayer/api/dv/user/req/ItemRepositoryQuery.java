package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

public class ItemRepositoryQuery {
    private String repoName;

    /**
     * @return the repository name
     */
    public final String getRepoName() {
        return repoName;
    }

    /**
     * @param repoName the repository name to set
     */
    public final void setRepoName(String repoName) {
        this.repoName = repoName;
    }
    
    /**
     * Sets repoName to the path segment that follows "/repository/". It leaves repoName unchanged
     * when that marker is absent or starts the path.
     */
    public final void parsePath(Path path) throws ModelException {
        if(path == null || path.getPath() == null) {
            throw new ModelException("ERR_DL_0002", "Parameters of repository are not correct");
        }
        int startRepoPos;
        String pathOfFolder = path.getPath();
        int firstEntrance = pathOfFolder.indexOf("/repository/");
        if(firstEntrance > 0) {
            startRepoPos = firstEntrance + 12;
            // The value 12 is the length of "/repository/". With no slash after the name, the name
            // runs to the end of the path.
            int endPos = pathOfFolder.indexOf("/", firstEntrance+12);
            if(endPos < 0) {
                endPos = pathOfFolder.length();
            }
            repoName = pathOfFolder.substring(startRepoPos, endPos);
        }
    }
}
